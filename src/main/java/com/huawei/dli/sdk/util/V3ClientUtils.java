/*
 * Builds clients for the DliClient and LakeFormationClient services from one DLIInfo, each with a
 * single endpoint taken from it. Both builders share the same credential and HTTP config helpers,
 * so project id, keys, optional token and optional proxy apply identically to the two clients.
 * Every call builds a new client.
 */
package com.huawei.dli.sdk.util;

import com.huawei.dli.sdk.common.DLIInfo;
import com.taldenex.sdk.core.auth.BasicCredentials;
import com.taldenex.sdk.core.http.HttpConfig;
import com.taldenex.sdk.dli.v1.DliClient;
import com.taldenex.sdk.lakeformation.v1.LakeFormationClient;

import java.util.ArrayList;
import java.util.List;

public class V3ClientUtils {

    public static DliClient getDliClient(DLIInfo dliInfo) {
        List<String> dliEPs = new ArrayList<>();
        dliEPs.add(dliInfo.getDliEndpoint());
        return DliClient.newBuilder()
                .withCredential(getBasicCredentials(dliInfo))
                .withEndpoints(dliEPs)
                .withHttpConfig(getHttpConfig(dliInfo))
                .build();
    }

    public static LakeFormationClient getLfClient(DLIInfo dliInfo) {
        List<String> lfEPs = new ArrayList<>();
        lfEPs.add(dliInfo.getLfEndpoint());
        return LakeFormationClient.newBuilder()
                .withCredential(getBasicCredentials(dliInfo))
                .withEndpoints(lfEPs)
                .withHttpConfig(getHttpConfig(dliInfo))
                .build();
    }

    private static BasicCredentials getBasicCredentials(DLIInfo dliInfo) {
        BasicCredentials credentials = new BasicCredentials()
                .withProjectId(dliInfo.getProjectId())
                .withAk(dliInfo.getAccessKey())
                .withSk(dliInfo.getSecretKey());
        // A null or empty token leaves the credentials with only the access and secret keys.
        if (dliInfo.getSecurityToken() != null && !dliInfo.getSecurityToken().isEmpty()) {
            credentials.withSecurityToken(dliInfo.getSecurityToken());
        }
        return credentials;
    }

    private static HttpConfig getHttpConfig(DLIInfo dliInfo) {
        HttpConfig httpConfig = HttpConfig.getDefaultHttpConfig();
        // The proxy is set only when the host is non-blank; port, user and password are then
        // passed as given, even if null.
        if (dliInfo.getProxyHost() != null && !dliInfo.getProxyHost().trim().isEmpty()) {
            httpConfig.withProxyHost(dliInfo.getProxyHost())
                    .withProxyPort(dliInfo.getProxyPort())
                    .withProxyUsername(dliInfo.getProxyUser())
                    .withProxyPassword(dliInfo.getProxyPwd());
        }
        return httpConfig;
    }

}
