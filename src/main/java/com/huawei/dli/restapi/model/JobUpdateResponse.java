package com.huawei.dli.restapi.model;

/**
 * Reply of a Flink job update.
 */
public class JobUpdateResponse extends GlobalResponse {
}
