/* Stand-in for the vendor's v3 LakeFormation client model (com.taldenex.sdk.lakeformation.v1): called members only. */
package com.taldenex.sdk.lakeformation.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Getter;

import java.util.Date;
import java.util.List;

@Getter
public class ListTablesResponse {
    private List<Table> tables;
    private PagedInfo pageInfo;

    @Getter
    public static class Table {
        private String tableName;
        private TableTypeEnum tableType;
        private Date createTime;
        private Date lastAccessTime;
        private StorageDescriptor storageDescriptor;
        private List<Column> partitionKeys;
    }

    /** The table type as the service names it (MANAGED_TABLE, EXTERNAL_TABLE, VIRTUAL_VIEW, ...). */
    public static final class TableTypeEnum {
        private final String value;

        private TableTypeEnum(String value) {
            this.value = value;
        }

        @JsonCreator
        public static TableTypeEnum fromValue(String value) {
            return value == null ? null : new TableTypeEnum(value);
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    @Getter
    public static class StorageDescriptor {
        private List<Column> columns;
    }

    @Getter
    public static class Column {
        private String columnName;
        private String columnType;
        private String comment;
    }
}
