/*
 * Extends the SDK client with one operation: submitting a SQL job, optionally in a given current
 * database. A rejected response and a REST failure both become DLIException, so callers handle a
 * single exception type.
 */
package com.huawei.dli.migration.mc.meta.utils;

import com.google.common.collect.Lists;
import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.model.ResponseJobInfo;
import com.huawei.dli.restapi.model.SQLJobRequest;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.exception.DLIException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DliSubmitSqlClient extends DLIClient {
    private static final Logger logger = LoggerFactory.getLogger(DliSubmitSqlClient.class);


    public DliSubmitSqlClient(AuthenticationMode authenticationMode, DLIInfo dliInfo) {
        super(authenticationMode, dliInfo);
        // The read timeout comes from PropertyUtils, so PropertyUtils.init must run before
        // construction; otherwise the default of 10 applies.
        super.setReadTimeout(PropertyUtils.getDliClientReadTimeout());
    }

    public ResponseJobInfo submitSparkSql(String sqls, String currentDb) throws DLIException {
        try {
            SQLJobRequest sqlJobRequest = new SQLJobRequest();
            sqlJobRequest.setSql(sqls);
            // A null or blank database is left unset, which is how the one-argument overload
            // submits without one.
            if(StringUtils.isNoneBlank(currentDb)){
                sqlJobRequest.setCurrentdb(currentDb);
            }
            // Every job carries this single Spark setting, under which back-quoted column names in
            // a SELECT are read as regular expressions.
            sqlJobRequest.setConf(Lists.newArrayList("spark.sql.parser.quotedRegexColumnNames=true"));
            ResponseJobInfo responseSQLJobInfo = super.getRestApi().execute(super.getProjectId(), sqlJobRequest,
                    super.getAuthToken());
            if (!responseSQLJobInfo.getIsSuccess()) {
                logger.error(responseSQLJobInfo.getMessage());
                throw new DLIException(responseSQLJobInfo.getMessage());
            }
            logger.info("submit spark sql succeed");
            return responseSQLJobInfo;
        } catch (ApiException e) {
            logger.error("submitSparkSql error", e);
            // The API's status code and response body are kept on the rethrown exception.
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }


    public ResponseJobInfo submitSparkSql(String sqls) throws DLIException {
        return submitSparkSql(sqls,null);
    }
}
