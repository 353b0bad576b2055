/*
 * Parses table type text, upper-cased with the English locale, into EXTERNAL, MANAGED or VIEW,
 * with codes 0 to 3. Each also accepts a longer alias, so "managed_table" gives MANAGED, and
 * anything else gives UNKNOWN.
 */
package com.huawei.dli.sdk.common;

import java.util.Locale;

public enum TableType {
  EXTERNAL("EXTERNAL", 0),
  MANAGED("MANAGED", 1),
  VIEW("VIEW", 2),
  UNKNOWN("UNKNOWN", 3),
  ;

  private final int value;
  private final String name;

  TableType(String name, int value) {
    this.name = name;
    this.value = value;
  }

  public static TableType fromName(String name) {
    name = name.toUpperCase(Locale.ENGLISH);
    if (name.equals(EXTERNAL.name) || name.equals("EXTERNAL_TABLE")) {
      return EXTERNAL;
    } else if (name.equals(MANAGED.name) || name.equals("MANAGED_TABLE")) {
      return MANAGED;
    } else if (name.equals(VIEW.name) || name.equals("VIRTUAL_VIEW")) {
      return VIEW;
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
