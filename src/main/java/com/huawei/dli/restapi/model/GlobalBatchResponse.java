package com.huawei.dli.restapi.model;

/**
 * Reply for one job of a batch request (run, stop, delete).
 */
public class GlobalBatchResponse extends GlobalResponse {
}
