/*
 * Holds one text rewrite rule read from XML by Jackson and applies it through the EnumConvertMode
 * chosen by its mode code. pattern and replacement are read as CDATA, so regex characters need no
 * XML escaping. convert runs the mode's rewrite matchTimes times in a row, each pass working on
 * the previous pass's output.
 */
package com.huawei.dli.migration.mc.sql.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import org.apache.commons.lang3.StringUtils;

public class ConvertRule {

    @JacksonXmlProperty(localName = "id")
    private String id;

    @JacksonXmlProperty(localName = "module")
    private String module;

    /**
     * A regular expression; in mode 3 it must match the whole value.
     */
    @JacksonXmlProperty(localName = "pattern")
    @JacksonXmlCData
    private String pattern;

    /**
     * In the regex modes, group references such as $1 are expanded by String.replaceAll; REPLACE
     * inserts the text literally.
     */
    @JacksonXmlProperty(localName = "replacement")
    @JacksonXmlCData
    private String replacement;

    /**
     * Code 1, 2 or 3 of EnumConvertMode; null or any other value falls back to REPLACE_REGEX.
     */
    @JacksonXmlProperty(localName = "mode")
    private Integer mode;

    /**
     * Literal text for REPLACE, a regular expression for MATCH_REPLACE.
     */
    @JacksonXmlProperty(localName = "target")
    private String target;

    @JacksonXmlProperty(localName = "isComment")
    private boolean isComment;

    @JacksonXmlProperty(localName = "matchTimes")
    private Integer matchTimes;

    /**
     * Applies this rule to the value matchTimes times (at least once).
     */
    public String convert(String origin) {
        if (StringUtils.isEmpty(origin)) {
            return origin;
        }
        // Repeating matters where a replacement forms a new match, as one replaceAll does not
        // rescan its own output: pattern "aa" with replacement "a" turns "aaaa" into "aa" on pass
        // one and "a" on pass two.
        int matches = matchTimes == null || matchTimes < 1 ? 1 : matchTimes;
        String result = origin;
        for (int i = 0; i < matches; ++i) {
            result = EnumConvertMode.of(mode, EnumConvertMode.REPLACE_REGEX).convert(result, this);
        }
        return result;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean getIsComment() {
        return isComment;
    }

    public void setIsComment(boolean isComment) {
        this.isComment = isComment;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public Integer getMatchTimes() {
        return matchTimes;
    }

    public void setMatchTimes(Integer matchTimes) {
        this.matchTimes = matchTimes;
    }
}
