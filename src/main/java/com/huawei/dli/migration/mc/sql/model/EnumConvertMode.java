/*
 * Defines the three ways a ConvertRule rewrites text, each tied to the integer code kept in the
 * rule's mode field. of maps a code to its constant, and each convert first validates the rule
 * through check and then rewrites the value.
 */
package com.huawei.dli.migration.mc.sql.model;

import com.huawei.dli.migration.mc.meta.utils.Checks;

import java.util.Arrays;
import java.util.regex.Pattern;

public enum EnumConvertMode {

    /**
     * replace with regex
     */
    REPLACE_REGEX(1) {
        @Override
        public String convert(String originValue, ConvertRule rule) {
            check(rule);
            // Every match of pattern anywhere in the value is replaced.
            return originValue.replaceAll(rule.getPattern(), rule.getReplacement());
        }
    },

    /**
     * replace target with new value
     */
    REPLACE(2) {
        @Override
        public String convert(String originValue, ConvertRule rule) {
            check(rule);
            // Replaces every literal occurrence of target; pattern plays no part here.
            return originValue.replace(rule.getTarget(), rule.getReplacement());
        }
    },

    /**
     * if the whole value matches the pattern, replace the target regex with the replacement
     */
    MATCH_REPLACE(3) {
        @Override
        public String convert(String originValue, ConvertRule rule) {
            check(rule);
            Checks.checkNull(rule.getTarget(), "the replace target of combineAndSplit rule can't be empty, please config in xml file");
            // Pattern.matches needs the whole value to match, e.g. pattern "select.*" on "select x
            // from t"; only then is every match of target replaced.
            if (Pattern.matches(rule.getPattern(), originValue)) {
                return originValue.replaceAll(rule.getTarget(), rule.getReplacement());
            }
            return originValue;
        }
    };
    private Integer mode;

    /**
     * get convert mode with mode value, or defaultValue if none matches
     */
    public static EnumConvertMode of(Integer mode, EnumConvertMode defaultValue) {
        if (mode == null) {
            return defaultValue;
        }
        // A code outside 1 to 3 finds no constant and yields defaultValue.
        EnumConvertMode result = Arrays.asList(EnumConvertMode.values()).stream().filter(p -> p.getMode().equals(mode)).findFirst().orElse(null);
        return result == null ? defaultValue : result;
    }

    /**
     * convert with rule
     */
    public abstract String convert(String originValue, ConvertRule rule);

    /**
     * rule validation
     */
    public void check(ConvertRule rule) {
        // The rule's own mode field is compared with 2, so a rule with null mode, which runs as
        // REPLACE_REGEX, still has its pattern checked.
        if (!REPLACE.mode.equals(rule.getMode())) {
            Checks.check(rule.getPattern(), "the pattern of combineAndSplit rule can't be empty, please config in xml file");
        }
        // Only a null replacement fails here; an empty one passes and deletes the matched text.
        Checks.check(rule.getReplacement() != null, "the replace of combineAndSplit rule can't be null, please config in xml file");
    }

    EnumConvertMode(int mode) {
        this.mode = mode;
    }

    public Integer getMode() {
        return mode;
    }
}
