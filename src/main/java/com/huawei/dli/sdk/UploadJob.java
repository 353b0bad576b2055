/*
 * Writes JSON data to an OBS path and then loads it into a table. createWriter returns a
 * JsonObsWriter on uploadDataPath. asyncSubmit then submits a separate SQLJob that runs LOAD DATA
 * from that path, and this job takes that job's id. The statement is the caller's loadSql or, when
 * that is null, one built from tableInfo.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.util.ObsProxy;
import com.huawei.dli.sdk.write.Writer;
import com.huawei.dli.sdk.write.impl.JsonObsWriter;

import java.util.Collections;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

public class UploadJob extends SqlJobBase {

  private final String uploadDataPath;
  private final TableInfo tableInfo;
  private final String loadSql;

  public UploadJob(DLIInfo dliInfo, String uploadDataPath, TableInfo tableInfo) {
    this(dliInfo, uploadDataPath, tableInfo, null);
  }

  public UploadJob(DLIInfo dliInfo, String uploadDataPath, String loadSql) {
    this(dliInfo, uploadDataPath, null, loadSql);
  }

  /**
   * When loadSql is null, tableInfo must be non-null, or genLoadSql throws NullPointerException.
   */
  UploadJob(DLIInfo dliInfo, String uploadDataPath,
      TableInfo tableInfo, String loadSql) {
    super(dliInfo);
    this.uploadDataPath = uploadDataPath;
    this.tableInfo = tableInfo;
    this.loadSql = loadSql;
  }

  public synchronized Writer createWriter() {
    return new JsonObsWriter(getObsProxy(), uploadDataPath);
  }

  @Override
  public void asyncSubmit() throws DLIException {
    super.asyncSubmit();
    SQLJob sqlJob = new SQLJob(dliInfo,
        loadSql == null ? genLoadSql(uploadDataPath, tableInfo) : loadSql);
    sqlJob.setV3DliClient(getV3DliClient());
    if (StringUtils.isNotBlank(getTransactionId())) {
      sqlJob.setTransactionId(getTransactionId());
    }
    // This setting applies to every load, whether the statement was generated or supplied.
    sqlJob.setConf(Collections.singletonList(
        Collections.singletonMap("dli.sql.dynamicPartitionOverwrite.enabled", "true")));
    sqlJob.asyncSubmit();
    this.jobId = sqlJob.getJobId();
  }

  private String genLoadSql(String dataPath, TableInfo tblInfo) {
    final String overwrite = tblInfo.isOverwrite() ? "OVERWRITE" : "";
    String partSpecClause = "";
    if (tblInfo.getPartSpec() != null && !tblInfo.getPartSpec().isEmpty()) {
      StringJoiner sj = new StringJoiner(", ");
      for (Map.Entry<String, String> entry : tblInfo.getPartSpec().entrySet()) {
        sj.add(String.format("%s=%s", quoteIdentifier(entry.getKey()), quoteLiteral(entry.getValue())));
      }
      partSpecClause = String.format("PARTITION (%s)", sj);
    }
    ObsProxy obsProxy = getObsProxy();
    // The path is rebuilt from the bucket and object prefix that ObsProxy extracts from dataPath.
    final String inPath = "obs://" + obsProxy.getBucketName(dataPath) + "/" + obsProxy.getObjectPrefix(dataPath);
    return String.format("LOAD DATA INPATH %s %s INTO TABLE %s.%s %s OPTIONS(data_type 'json')",
        quoteLiteral(inPath), overwrite,
        quoteIdentifier(tblInfo.getDbName()), quoteIdentifier(tblInfo.getTblName()), partSpecClause);
  }

  /**
   * Embedded backticks are doubled, so a`b becomes `a``b`.
   */
  private static String quoteIdentifier(String name) {
    return "`" + String.valueOf(name).replace("`", "``") + "`";
  }

  /**
   * Backslashes are escaped before quotes, otherwise the backslash added to each quote would
   * itself be doubled; it's becomes 'it\'s'.
   */
  private static String quoteLiteral(String value) {
    return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
  }
}
