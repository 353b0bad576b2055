/*
 * Holds the name, comment and times shared by metadata objects, filled from a Builder by calling
 * build on an existing instance. A caller chains the Builder setters, then passes the Builder to
 * build, which copies every field across and returns the same instance.
 */
package com.huawei.dli.migration.mc.meta.dto;

import java.util.Date;

/**
 * Fields common to database, table and column metadata; subclasses copy their own fields from their own Builder
 * subtype in an overriding build.
 */
public class DBMetaInfoCommon {
    private String name;
    private String comment;
    /**
     * createTime and updateTime have no accessors in this class. They are set only through build.
     */
    private Date createTime;
    private Date updateTime;

    /**
     * Overwrites all four fields, including any name or comment set earlier with setName or
     * setComment. An unset Builder field copies as null. Returns this so the call can be chained.
     */
    public DBMetaInfoCommon build(Builder builder) {
        this.name = builder.name;
        this.comment = builder.comment;
        this.createTime = builder.createTime;
        this.updateTime = builder.updateTime;
        return this;
    }

    /**
     * Each setter returns the same Builder for chaining. Its private fields are readable by build
     * because the class is nested.
     */
    public static class Builder {
        private String name;
        private String comment;
        private Date createTime;
        private Date updateTime;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder createTime(Date createTime) {
            this.createTime = createTime;
            return this;
        }

        public Builder updateTime(Date updateTime) {
            this.updateTime = updateTime;
            return this;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
