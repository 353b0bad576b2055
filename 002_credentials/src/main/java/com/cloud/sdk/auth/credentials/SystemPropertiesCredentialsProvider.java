/*
 * Builds credentials from the JVM system properties accessKeyId and secretKey, trimming both and
 * throwing ClientException when either is missing or empty.
 */
package com.cloud.sdk.auth.credentials;

import com.cloud.sdk.ClientException;
import com.cloud.sdk.util.StringUtils;

public class SystemPropertiesCredentialsProvider implements CredentialsProvider {

    @Override
    public Credentials getCredentials() {

        // 读取系统参数
        String accessKeyId = StringUtils.trim(System.getProperty("accessKeyId"));

        String secretKey = StringUtils.trim(System.getProperty("secretKey"));

        // If either value is null or empty, the call fails, so BasicCredentials is never built
        // with only one of the two values.
        if (StringUtils.isNullOrEmpty(accessKeyId) || StringUtils.isNullOrEmpty(secretKey)) {
            throw new ClientException("Unable to load credentials from Java system properties "
                                      + "(accessKeyId and secretKey)");
        }

        return new BasicCredentials(accessKeyId, secretKey);
    }

    /**
     * Nothing is cached, so there is nothing to refresh; each getCredentials call reads the
     * properties again.
     */
    @Override
    public void refresh() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
