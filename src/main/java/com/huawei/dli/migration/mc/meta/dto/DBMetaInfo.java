/*
 * Database-level metadata that holds its tables grouped by operate type. Callers can walk the
 * tables as one flat sequence, or filtered by one or more types. Fields are set by build from the
 * nested builder after the parent copies the common fields. A null table map yields empty
 * iterators instead of failing.
 */
package com.huawei.dli.migration.mc.meta.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class DBMetaInfo extends DBMetaInfoCommon implements Iterable<DBTableMetaInfo> {
    private String projectId;
    private String owner;
    private Map<EnumDMOperateType, List<DBTableMetaInfo>> tables;


    public static Builder build() {
        return new Builder();
    }

    @Override
    public Iterator<DBTableMetaInfo> iterator() {
        // Flattens every list into a new list before iterating, so the order follows the map's
        // value order and later changes to the map are not seen.
        return tables == null ? new ArrayList<DBTableMetaInfo>().iterator() : tables.values()
                .stream().flatMap(Collection::stream).collect(Collectors.toList()).iterator();
    }

    public Iterator<DBTableMetaInfo> iterator(EnumDMOperateType operateType) {
        return tables == null ? new ArrayList<DBTableMetaInfo>().iterator() : new TableDBIterator(operateType, tables);
    }

    public Iterator<DBTableMetaInfo> iterator(List<EnumDMOperateType> operateTypes) {
        return tables == null ? new ArrayList<DBTableMetaInfo>().iterator() : new TableDBIterator(operateTypes, tables);
    }

    private static class TableDBIterator implements Iterator<DBTableMetaInfo> {
        private Iterator<DBTableMetaInfo> tables;

        private TableDBIterator(EnumDMOperateType operateType, Map<EnumDMOperateType, List<DBTableMetaInfo>> tables) {
            // Iterates the stored list itself, not a copy; an absent key gives an empty iterator.
            List<DBTableMetaInfo> childTables = (tables != null && tables.containsKey(operateType)) ? tables.get(operateType) : new ArrayList<DBTableMetaInfo>();
            this.tables = childTables.iterator();
        }

        /**
         * Copies the lists of the requested types, in the given order, into one new list. A type
         * listed twice yields its tables twice, and a null or empty type list yields nothing.
         * Example: [NEWTABLE, ALL] with NEWTABLE→[t1] and ALL→[t2, t3] iterates t1, t2, t3.
         */
        private TableDBIterator(List<EnumDMOperateType> operateTypes, Map<EnumDMOperateType, List<DBTableMetaInfo>> tables) {
            List<DBTableMetaInfo> childTables = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(operateTypes)) {
                for (EnumDMOperateType operateType : operateTypes) {
                    if (tables.containsKey(operateType)) {
                        childTables.addAll(tables.get(operateType));
                    }
                }
            }
            this.tables = childTables.iterator();
        }

        @Override
        public boolean hasNext() {
            return tables.hasNext();
        }

        /**
         * remove is not overridden, so Iterator's default throws UnsupportedOperationException.
         */
        @Override
        public DBTableMetaInfo next() {
            return tables.next();
        }
    }

    @Override
    public DBMetaInfo build(DBMetaInfoCommon.Builder builder) {
        super.build(builder);
        if (builder instanceof Builder) {
            Builder selfBuilder = (Builder) builder;
            this.projectId = selfBuilder.projectId;
            this.owner = selfBuilder.owner;
            // The builder's map reference is shared, not copied.
            this.tables = selfBuilder.tables;
        }
        return this;
    }

    public static class Builder extends DBMetaInfoCommon.Builder {
        private String projectId;
        private String owner;
        private Map<EnumDMOperateType, List<DBTableMetaInfo>> tables;

        public Builder projectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder tables(Map<EnumDMOperateType, List<DBTableMetaInfo>> tables) {
            this.tables = tables;
            return this;
        }
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Map<EnumDMOperateType, List<DBTableMetaInfo>> getTables() {
        return tables;
    }

    public void setTables(Map<EnumDMOperateType, List<DBTableMetaInfo>> tables) {
        this.tables = tables;
    }
}
