package com.huawei.dli.sdk.authentication;

/**
 * How requests to DLI are authenticated: signed with an access/secret key pair, or carrying an IAM
 * token.
 */
public enum AuthenticationMode {
    AKSK,
    TOKEN
}
