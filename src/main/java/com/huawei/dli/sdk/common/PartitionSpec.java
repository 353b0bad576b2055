package com.huawei.dli.sdk.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Partition column values in order, for example dt=2024-01-01/hr=1.
 */
public class PartitionSpec {
  private final Map<String, String> kv = new LinkedHashMap<>();

  /**
   * Takes pairs split by "/" or ",", such as a partition name "dt=2024-01-01/hr=1" or
   * "dt='2024-01-01',hr='1'". Quotes around a value are dropped.
   */
  public PartitionSpec(String spec) {
    for (String pair : spec.split("[/,]")) {
      String[] kAndV = pair.split("=", 2);
      if (kAndV.length != 2 || kAndV[0].trim().isEmpty()) {
        throw new IllegalArgumentException("Invalid partition spec: " + spec);
      }
      kv.put(kAndV[0].trim(), kAndV[1].trim().replaceAll("^'(.*)'$", "$1"));
    }
  }

  /**
   * The SQL form used inside PARTITION(...), for example dt='2024-01-01',hr='1'.
   */
  @Override
  public String toString() {
    return toString(true, false);
  }

  /**
   * @param quote wrap each value in single quotes
   * @param useSlash join the pairs with "/" (the partition name form) instead of ","
   */
  public String toString(boolean quote, boolean useSlash) {
    StringJoiner joiner = new StringJoiner(useSlash ? "/" : ",");
    for (Map.Entry<String, String> entry : kv.entrySet()) {
      String value = quote ? "'" + entry.getValue().replace("\\", "\\\\").replace("'", "\\'") + "'"
          : entry.getValue();
      joiner.add(entry.getKey() + "=" + value);
    }
    return joiner.toString();
  }
}
