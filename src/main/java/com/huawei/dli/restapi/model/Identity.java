/*
 * Pairs the list of identity method names with the password part of a token request; Auth holds it
 * through setIdentity.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * How the user proves its identity ("password").
 */
public class Identity {
    private List<String> methods;
    private Password password;

    public void setMethods(List<String> methods) {
        this.methods = methods;
    }

    public void setPassword(Password password) {
        this.password = password;
    }
}
