/*
 * Immutable record of a database's name, description, owner and table count, together with the
 * client that produced it. Only the enterprise project id and the resource id can change, through
 * their setters, and both stay null until set.
 */
package com.huawei.dli.sdk;

/**
 * A database of the project, as listed by DLIClient.
 */
public class Database {
    private final String databaseName;

    private final String description;

    private final String owner;

    /**
     * Table count exactly as given to the constructor; nothing here recomputes it.
     */
    private final int tableNumber;

    /**
     * Kept so callers can make further requests for this database's project; getClient returns the
     * same instance.
     */
    private final DLIClient client;

    private String enterpriseProjectId;

    private String resourceId;

    public Database(String databaseName, String description, String owner, int tableNumber, DLIClient client) {
        this.databaseName = databaseName;
        this.description = description;
        this.owner = owner;
        this.tableNumber = tableNumber;
        this.client = client;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    public int getTableNumber() {
        return tableNumber;
    }

    public DLIClient getClient() {
        return client;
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

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
}
