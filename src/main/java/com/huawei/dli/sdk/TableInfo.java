package com.huawei.dli.sdk;

import java.util.Map;

/**
 * The table an upload is loaded into: database, table, static partition values and whether the
 * load overwrites.
 */
public class TableInfo {

  private final String dbName;
  private final String tblName;
  private final Map<String, String> partSpec;
  private final boolean overwrite;

  public TableInfo(String dbName, String tblName, Map<String, String> partSpec, boolean overwrite) {
    this.dbName = dbName;
    this.tblName = tblName;
    this.partSpec = partSpec;
    this.overwrite = overwrite;
  }

  public String getDbName() {
    return dbName;
  }

  public String getTblName() {
    return tblName;
  }

  public Map<String, String> getPartSpec() {
    return partSpec;
  }

  public boolean isOverwrite() {
    return overwrite;
  }
}
