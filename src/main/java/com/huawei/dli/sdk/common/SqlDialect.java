/*
 * Names the supported SQL dialects; getValue gives the text form and fromName parses it
 * case-insensitively.
 */
package com.huawei.dli.sdk.common;

import java.util.Locale;

public enum SqlDialect {
  SPARK("spark"),
  HIVE("hive"),
  HETU_ENGINE("hetuEngine");

  private final String value;

  SqlDialect(String value) {
    this.value = value;
  }

  public static SqlDialect fromName(String name) {
    // Lower-casing makes "hetuEngine" match the "hetuengine" case, and unknown names throw
    // IllegalArgumentException.
    name = name.toLowerCase(Locale.ROOT);
    switch (name) {
      case "spark":
        return SPARK;
      case "hive":
        return HIVE;
      case "hetuengine":
        return HETU_ENGINE;
      default:
        throw new IllegalArgumentException("Unsupported dialect: " + name);
    }
  }

  public String getValue() {
    return value;
  }
}
