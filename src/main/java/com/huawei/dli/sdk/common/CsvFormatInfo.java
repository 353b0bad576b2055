package com.huawei.dli.sdk.common;

import lombok.Builder;
import lombok.Getter;

/**
 * CSV options of an OBS table. A null or empty option is left out of the table definition.
 */
@Builder
@Getter
public class CsvFormatInfo {
  private final boolean withColumnHeader;
  private final String delimiter;
  private final String quoteChar;
  private final String escapeChar;
  private final String dateFormat;
  private final String timestampFormat;
}
