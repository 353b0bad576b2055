/*
 * Wraps one TsdbInfo with the inherited success flag and message.
 */
package com.huawei.dli.restapi.model;

/**
 * One tsdb instance.
 */
public class GetTsdbByIdResp extends GlobalResponse {
    private TsdbInfo tsdb;

    public TsdbInfo getTsdb() {
        return tsdb;
    }
}
