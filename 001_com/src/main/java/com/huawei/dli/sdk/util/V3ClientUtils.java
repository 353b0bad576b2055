/*
 * Builds DLI and LakeFormation clients from one DLIInfo, both sharing the same credential and HTTP
 * proxy handling. Each client is given a single endpoint taken from DLIInfo, and the two private
 * helpers supply the credentials and proxy settings.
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
    /**
     * A new client is built on each call; nothing is cached between calls.
     */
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
        // A security token is added only when it is non-null and non-empty, so plain AK/SK
        // credentials carry no token.
        if (dliInfo.getSecurityToken() != null && !dliInfo.getSecurityToken().isEmpty()) {
            credentials.withSecurityToken(dliInfo.getSecurityToken());
        }
        return credentials;
    }

    private static HttpConfig getHttpConfig(DLIInfo dliInfo) {
        HttpConfig httpConfig = HttpConfig.getDefaultHttpConfig();
        // Proxy settings apply only when the host is non-blank after trimming. Port, user and
        // password are then passed through as they are, even if null.
        if (dliInfo.getProxyHost() != null && !dliInfo.getProxyHost().trim().isEmpty()) {
            httpConfig.withProxyHost(dliInfo.getProxyHost())
                    .withProxyPort(dliInfo.getProxyPort())
                    .withProxyUsername(dliInfo.getProxyUser())
                    .withProxyPassword(dliInfo.getProxyPwd());
        }
        return httpConfig;
    }
}
