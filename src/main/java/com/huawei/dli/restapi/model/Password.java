package com.huawei.dli.restapi.model;

/**
 * Password identity of an IAM token request.
 */
public class Password {
    private User user;

    public void setUser(User user) {
        this.user = user;
    }
}
