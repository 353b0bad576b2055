/*
 * Loads one classpath resource into a Properties object once, at construction, and answers every
 * later lookup from that object. Load failures are logged, not thrown, so a caller sees a missing
 * file, an unreadable file and an absent key all as a null or default value.
 */
package com.huawei.dli.migration.mc.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a properties file from the classpath folder (e.g. conf/client.properties with conf/ on the
 * classpath). A missing file leaves every key unset.
 */
public class ClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfig.class);

    private final Properties props = new Properties();

    public ClientConfig(String fileName) {
        // The leading slash makes the name absolute from the classpath root rather than relative
        // to this class's package.
        try (InputStream stream = ClientConfig.class.getResourceAsStream("/" + fileName)) {
            if (stream == null) {
                LOGGER.error("{} not found on the classpath", fileName);
                return;
            }
            // Reading through a UTF-8 reader lets values hold non-Latin text, which
            // Properties.load(InputStream) would decode as ISO-8859-1.
            props.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.error("load {} failed", fileName, e);
        }
    }

    public String getValue(String key) {
        return props.getProperty(key);
    }

    public String getValue(String key, String defaultValue) {
        // The default applies only when the key is absent, not when it is set to an empty value.
        return props.getProperty(key, defaultValue);
    }
}
