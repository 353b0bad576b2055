/*
 * Column metadata built through a builder. build lets the parent copy the common fields, rewrites
 * double quotes in the comment, then copies the column type and partition flag.
 */
package com.huawei.dli.migration.mc.meta.dto;

import com.huawei.dli.migration.mc.meta.utils.PropertyUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DBColumnInfo extends DBMetaInfoCommon {
    private String type;
    private boolean isPartitionColumn;

    public static Builder build() {
        return new Builder();
    }

    @Override
    public DBColumnInfo build(DBMetaInfoCommon.Builder builder) {
        super.build(builder);

        // 去掉表注释得双引号
        if ((CollectionUtils.isEmpty(PropertyUtils.getTableCommentReplacerChars()) || !PropertyUtils.getTableCommentReplacerChars().contains("\""))
                && StringUtils.isNotBlank(this.getComment())) {
            // Runs after super.build, and only for a non-blank comment when the configured
            // replacer-character list is empty or lacks a double quote.
            this.setComment(replaceQuotation(this.getComment()));
        }
        // A plain DBMetaInfoCommon.Builder leaves type null and the partition flag false.
        if (builder instanceof Builder) {
            Builder selfBuilder = (Builder) builder;
            this.type = selfBuilder.type;
            this.isPartitionColumn = selfBuilder.isPartitionColumn;
        }
        return this;
    }

    /**
     * 将注释中的双引号替换掉
     */
    protected String replaceQuotation(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // Uses the configured replacer, or a backtick when none is set, as a regex replacement
        // string, so a $ or \ in it is special. With the default, say "hi" becomes say `hi`.
        return value.replaceAll("\"", StringUtils.defaultString(PropertyUtils.getTableCommentReplacer(), "`"));
    }

    public static class Builder extends DBMetaInfoCommon.Builder {
        private String type;
        private boolean isPartitionColumn;

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder isPartitionColumn(boolean isPartitionColumn) {
            this.isPartitionColumn = isPartitionColumn;
            return this;
        }
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getIsPartitionColumn() {
        return isPartitionColumn;
    }

    public void setIsPartitionColumn(boolean partitionColumn) {
        isPartitionColumn = partitionColumn;
    }
}
