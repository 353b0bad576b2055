package com.huawei.dli.restapi.model;

/**
 * Body of an IAM token reply (the token itself is in the X-Subject-Token header).
 */
public class TokenAuthResponse {
    private Token token;

    public Token getToken() {
        return token;
    }

    /**
     * The issued token; its expiry as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (UTC).
     */
    public static class Token {
        private String expiresAt;

        public String getExpiresAt() {
            return expiresAt;
        }
    }
}
