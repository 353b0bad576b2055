/*
 * Serves both to describe a database to create, through setters for name, description and
 * enterprise project id, and to read one back from a listing, where owner, table count and
 * resource id have only getters.
 */
package com.huawei.dli.restapi.model;

/**
 * A database, as created and as listed.
 */
public class DatabaseInfo {
    private String databaseName;
    private String description;
    private String owner;
    /**
     * Primitive int: stays 0 when never filled, so an empty database and a missing count look the
     * same.
     */
    private int tableNumber;
    private String enterpriseProjectId;
    private String resourceId;

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public int getTableNumber() {
        return tableNumber;
    }

    public String getEnterpriseProjectId() {
        return enterpriseProjectId;
    }

    public void setEnterpriseProjectId(String enterpriseProjectId) {
        this.enterpriseProjectId = enterpriseProjectId;
    }

    public String getResourceId() {
        return resourceId;
    }
}
