package com.huawei.dli.restapi.model;

/**
 * Reply of a tsdb creation.
 */
public class CreateTsdbResp extends GlobalResponse {
    private Long tsdbId;

    public Long getTsdbId() {
        return tsdbId;
    }
}
