/* Stand-in for the vendor's v3 SDK core (com.taldenex.sdk.core): AK/SK credentials of a project. */
package com.taldenex.sdk.core.auth;

import lombok.Getter;

@Getter
public class BasicCredentials {
    private String projectId;
    private String ak;
    private String sk;
    private String securityToken;

    public BasicCredentials withProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    public BasicCredentials withAk(String ak) {
        this.ak = ak;
        return this;
    }

    public BasicCredentials withSk(String sk) {
        this.sk = sk;
        return this;
    }

    public BasicCredentials withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }
}
