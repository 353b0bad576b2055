package com.huawei.dli.sdk.meta;

/**
 * A table named by its database and table name.
 */
public class TableIdentifier {

  private final String databaseName;
  private final String tableName;

  public TableIdentifier(String databaseName, String tableName) {
    this.databaseName = databaseName;
    this.tableName = tableName;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getTableName() {
    return tableName;
  }
}
