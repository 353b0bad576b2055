/*
 * Lists the BI and tooling clients the code can tell apart, each tied to a key string, and maps
 * such a key back to its constant.
 */
package com.huawei.dli.kyuubi.jdbc.mode;

import java.util.Arrays;

public enum EnumBIType {
  FINE_BI("fine"),
  GRAFANA("grafana"),
  SUPERSET("superset"),
  TABLEAU("tableau"),
  DBT("dbt"),
  YONG_HONG("yongHong"),
  POWER_BI("power"),
  METABSE("metabase");

  private String type;

  /**
   * Scans every constant, ignoring case, and returns the first whose key equals the argument. An
   * unknown or null key yields null.
   */
  public static EnumBIType of(String type) {
    return Arrays.stream(values())
        .filter(biType -> biType.getType().equalsIgnoreCase(type))
        .findFirst()
        .orElse(null);
  }

  EnumBIType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }
}
