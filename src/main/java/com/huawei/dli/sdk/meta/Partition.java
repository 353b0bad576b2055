/*
 * Lombok-built read-only record of one partition's name, times, location and counts, linked to its
 * Table; toString omits the table and the row, file and size counts.
 */
package com.huawei.dli.sdk.meta;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class Partition {
  private Table table;

  private String partitionName;
  private long createTime;
  private long lastAccessTime;
  private String location;

  private long numRows;
  private long numFiles;
  private long totalSize;

  @Override
  public String toString() {
    return "Partition{" +
        "partitionName='" + partitionName + '\'' +
        ", createTime=" + createTime +
        ", lastAccessTime=" + lastAccessTime +
        ", location='" + location + '\'' +
        '}';
  }
}
