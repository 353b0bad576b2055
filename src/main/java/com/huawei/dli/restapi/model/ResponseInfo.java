package com.huawei.dli.restapi.model;

/**
 * Reply of a create, delete or cancel call.
 */
public class ResponseInfo extends GlobalResponse {
}
