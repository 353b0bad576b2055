/*
 * Holds a function name and an optional database; toString joins them with a dot, so a
 * one-argument instance prints as null.name.
 */
package com.huawei.dli.sdk.meta;

public class FunctionIdentifier {

  private String databaseName;
  private String functionName;

  public FunctionIdentifier(String functionName) {
    this(null, functionName);
  }

  @Override
  public String toString() {
    return this.databaseName + "." + this.functionName;
  }

  public FunctionIdentifier(String databaseName, String functionName) {
    this.databaseName = databaseName;
    this.functionName = functionName;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getFunctionName() {
    return functionName;
  }
}
