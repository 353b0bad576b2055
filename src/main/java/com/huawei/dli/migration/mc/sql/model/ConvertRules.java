/*
 * Holds the ordered rule list of a "rules" XML root, with the items under "array", and chains
 * them: each rule gets the previous rule's output, and the rules that changed the text are
 * reported back to the caller.
 */
package com.huawei.dli.migration.mc.sql.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@JacksonXmlRootElement(
    localName = "rules"
)
public class ConvertRules implements Iterable<ConvertRule> {
    @JacksonXmlProperty(localName = "array")
    private List<ConvertRule> rules = new ArrayList<>();

    @Override
    public Iterator<ConvertRule> iterator() {
        // A null list, e.g. after setRule(null), iterates as empty.
        return rules == null ? new ArrayList<ConvertRule>().iterator() : rules.iterator();
    }

    /**
     * Applies all rules in order; every rule that changed the value is added to validRules.
     */
    public String convert(String originValue, List<ConvertRule> validRules) {
        if (StringUtils.isEmpty(originValue)) {
            return originValue;
        }
        String value = originValue;
        // Tabs become spaces only when the value starts or ends with one: "\tselect\t1" becomes "
        // select 1", while "a\tb" is left as is.
        if (value.startsWith("\t") || value.endsWith("\t")) {
            value = value.replaceAll("\t", " ");
        }
        for (ConvertRule rule : rules) {
            String newValue = rule.convert(value);
            // validRules is the caller's list and must accept add; a rule is listed whenever its
            // output differs from its input.
            if (newValue.length() != value.length() || !newValue.equals(value)) {
                validRules.add(rule);
            }
            value = newValue;
        }
        return value;
    }

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(rules);
    }

    public List<ConvertRule> getRules() {
        return rules;
    }

    public void setRule(List<ConvertRule> rules) {
        this.rules = rules;
    }
}
