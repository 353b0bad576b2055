package com.huawei.dli.restapi.model;

/**
 * Body of an IAM token request.
 */
public class TokenAuthInfo {
    private Auth auth;

    public void setAuth(Auth auth) {
        this.auth = auth;
    }
}
