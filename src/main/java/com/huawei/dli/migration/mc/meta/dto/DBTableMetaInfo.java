/*
 * Table or view metadata. On top of the parent's common fields it holds the database name,
 * columns, partition column names, operate type, an external flag, view text and a virtual-view
 * flag. From the column list it derives the partition columns, an ordered name-to-type map and a
 * name-to-comment map. build fills the fields from the nested builder after the parent copies its
 * own.
 */
package com.huawei.dli.migration.mc.meta.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DBTableMetaInfo extends DBMetaInfoCommon {
    /**
     * Names only. The derived methods read each column's partition flag instead, and this class
     * does not keep the two in step.
     */
    private List<String> partitionColumns;
    private List<DBColumnInfo> columns;
    private String dbName;
    private EnumDMOperateType operateType;
    private boolean isExternalTable;
    private String viewText;
    private boolean isVirtualView;

    public static Builder build() {
        return new Builder();
    }

    @Override
    public DBTableMetaInfo build(DBMetaInfoCommon.Builder builder) {
        super.build(builder);
        // Any other builder leaves these fields null or false.
        if (builder instanceof Builder) {
            Builder selfBuilder = (Builder) builder;
            this.partitionColumns = selfBuilder.partitionColumns;
            this.columns = selfBuilder.columns;
            this.operateType = selfBuilder.operateType;
            this.dbName = selfBuilder.dbName;
            this.isExternalTable = selfBuilder.isExternalTable;
            this.viewText = selfBuilder.viewText;
            this.isVirtualView = selfBuilder.isVirtualView;
        }
        return this;
    }

    /**
     * Picks partition columns by the per-column flag and keeps column order; a null or empty list
     * gives a new empty list.
     */
    public List<DBColumnInfo> getPartitionColumnTypes() {
        if (CollectionUtils.isEmpty(this.columns)) {
            return new ArrayList<>();
        }
        return this.columns.stream().filter(DBColumnInfo::getIsPartitionColumn).collect(Collectors.toList());

    }

    /**
     * A LinkedHashMap keeps column order, and a repeated name keeps its first slot but takes the
     * last type. Example: id:int and dt:string, with dt flagged as partition, give {id=int} for
     * false and {id=int, dt=string} for true.
     */
    public Map<String, String> getColumnTypes(boolean isIncludePartitionColumn) {
        Map<String, String> linkResult = new LinkedHashMap<>();

        if (this.columns != null) {
            this.columns.stream()
                    .filter(p -> isIncludePartitionColumn || !p.getIsPartitionColumn())
                    .forEach(p -> {
                        linkResult.put(p.getName(), p.getType());
                    });
        }
        return linkResult;
    }

    /**
     * Keeps only non-blank comments, in no set order. Two commented columns with the same name
     * make Collectors.toMap throw IllegalStateException.
     */
    public Map<String, String> getColumnComments() {

        if (this.columns != null) {
            return this.columns.stream()
                    .filter(p -> StringUtils.isNoneBlank(p.getComment()))
                    .collect(Collectors.toMap(
                            DBColumnInfo::getName,
                            DBColumnInfo::getComment
                    ));
        }
        // Null columns give a fresh empty map.
        return new HashMap<>();
    }

    public static class Builder extends DBMetaInfoCommon.Builder {
        private List<String> partitionColumns;
        private List<DBColumnInfo> columns;
        private EnumDMOperateType operateType;
        private String dbName;
        private boolean isExternalTable;
        private String viewText;
        private boolean isVirtualView;

        public Builder partitionColumns(List<String> partitionColumns) {
            this.partitionColumns = partitionColumns;
            return this;
        }

        public Builder columns(List<DBColumnInfo> columns) {
            this.columns = columns;
            return this;
        }

        public Builder operateType(EnumDMOperateType operateType) {
            this.operateType = operateType;
            return this;
        }

        public Builder dbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        /**
         * Sets isExternalTable despite the shorter name.
         */
        public Builder externalTB(boolean isExternalTable) {
            this.isExternalTable = isExternalTable;
            return this;
        }

        public Builder viewText(String viewText) {
            this.viewText = viewText;
            return this;
        }

        public Builder isVirtualView(boolean isVirtualView) {
            this.isVirtualView = isVirtualView;
            return this;
        }

    }


    public List<String> getPartitionColumns() {
        return partitionColumns;
    }

    public void setPartitionColumns(List<String> partitionColumns) {
        this.partitionColumns = partitionColumns;
    }

    public List<DBColumnInfo> getColumns() {
        return columns;
    }

    public void setColumns(List<DBColumnInfo> columns) {
        this.columns = columns;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }


    public EnumDMOperateType getOperateType() {
        return operateType;
    }

    public void setOperateType(EnumDMOperateType operateType) {
        this.operateType = operateType;
    }

    public boolean isExternalTable() {
        return isExternalTable;
    }

    public void setExternalTable(boolean externalTable) {
        isExternalTable = externalTable;
    }

    public String getViewText() {
        return viewText;
    }

    public void setViewText(String viewText) {
        this.viewText = viewText;
    }

    public boolean isVirtualView() {
        return isVirtualView;
    }

    public void setIsVirtualView(boolean isVirtualView) {
        this.isVirtualView = isVirtualView;
    }
}
