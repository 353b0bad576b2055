/*
 * Holds a name, password and Domain as mutable fields, each set through its own setter with no
 * validation.
 */
package com.huawei.dli.restapi.model;

/**
 * User of an IAM token request.
 */
public class User {
    private String name;
    private String password;
    private Domain domain;

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }
}
