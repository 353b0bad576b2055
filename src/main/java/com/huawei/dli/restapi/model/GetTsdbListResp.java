/*
 * Adds a count and a page of TsdbInfo entries to the inherited success flag and message.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * A page of tsdb instances.
 */
public class GetTsdbListResp extends GlobalResponse {
    /**
     * Boxed: a missing count is null, and unboxing it throws.
     */
    private Integer count;
    private List<TsdbInfo> tsdbs;

    public Integer getCount() {
        return count;
    }

    public List<TsdbInfo> getTsdbs() {
        return tsdbs;
    }
}
