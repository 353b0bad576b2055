package com.huawei.dli.restapi.model;

/**
 * Identity and scope of an IAM token request.
 */
public class Auth {
    private Identity identity;
    private Scope scope;

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }
}
