/*
 * Maps table storage format names to an enum with codes 0 to 6. fromName lower-cases with the
 * English locale, so "Parquet" gives PARQUET, and any unmatched name gives UNKNOWN.
 */
package com.huawei.dli.sdk.common;

import java.util.Locale;

public enum StorageType {
  // 数据表类型
  CSV("csv", 0),
  PARQUET("parquet", 1),
  ORC("orc", 2),
  JSON("json", 3),
  CARBON("carbon", 4),
  AVRO("avro", 5),
  UNKNOWN("UNKNOWN", 6),
  ;

  private final int value;
  private final String name;

  StorageType(String name, int value) {
    this.name = name;
    this.value = value;
  }

  public static StorageType fromName(String name) {
    // A null name throws NullPointerException here instead of falling through to UNKNOWN.
    name = name.toLowerCase(Locale.ENGLISH);
    if (name.equals(CSV.name)) {
      return CSV;
    } else if (name.equals(PARQUET.name)) {
      return PARQUET;
    } else if (name.equals(ORC.name)) {
      return ORC;
    } else if (name.equals(JSON.name)) {
      return JSON;
    } else if (name.equals(CARBON.name)) {
      return CARBON;
    } else if (name.equals(AVRO.name)) {
      return AVRO;
    } else {
      return UNKNOWN;
    }
  }

  public int getValue() {
    return this.value;
  }

  public String getName() {
    return this.name;
  }
}
