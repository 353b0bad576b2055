/*
 * Top-level container that pairs a project id with a list of database metadata and iterates over
 * those databases. Values arrive through the builder and build.
 */
package com.huawei.dli.migration.mc.meta.dto;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DBMetaInfos implements Iterable<DBMetaInfo>{
    private String projectId;
    private List<DBMetaInfo> dbs;

    @Override
    public Iterator<DBMetaInfo> iterator() {
        // A null list iterates as empty, so for-each loops need no null check.
        return dbs == null ? Collections.emptyIterator() : dbs.iterator();
    }

    public static Builder build() {
        return new Builder();
    }

    /**
     * There is no parent builder here, so build copies only the two fields; the list reference is
     * shared with the builder.
     */
    public DBMetaInfos build(Builder builder) {
        this.projectId = builder.projectId;
        this.dbs = builder.dbs;
        return this;
    }

    public static class Builder {
        private String projectId;
        private List<DBMetaInfo> dbs;

        public Builder projectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder dbs(List<DBMetaInfo> dbs) {
            this.dbs = dbs;
            return this;
        }
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public List<DBMetaInfo> getDbs() {
        return dbs;
    }

    public void setDbs(List<DBMetaInfo> dbs) {
        this.dbs = dbs;
    }
}
