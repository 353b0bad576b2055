/*
 * Holds the tool's settings in one static Properties object shared by all callers, read from
 * conf/client.properties two directories above the running jar or class folder. init loads the
 * file. Every getter reads that object on each call and applies its own default or conversion, so
 * a getter used before init, or after a load failure, sees missing keys. The public string
 * constants are the property keys, and rootPath and confFilePath also locate the log
 * configuration.
 */
package com.huawei.dli.migration.mc.meta.utils;

import com.google.common.collect.Lists;
import com.huawei.dli.migration.mc.meta.DataMigrationApp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 属性读取类
 */
public class PropertyUtils {
    private static final Logger logger = LoggerFactory.getLogger(PropertyUtils.class);

    /**
     * Filled only by init and never cleared, so a second init adds to or overwrites keys already
     * loaded.
     */
    private static final Properties PROPERTIES = new Properties();
    /**
     * Used when recordsPerTask is missing or empty.
     */
    private static final int DEFAULT_RECORDS_PER_TASK = 100000;
    private static final String DEFAULT_DATETIME_MAPPING_TYPE = "STRING";


    public static final String TOOL_SYMBOL_NAME = "meta";
    public static final String CLIENT_PROPERTY_FILE_NAME = "client.properties";
    public static final String LOG4J_PROPERTY_FILE_NAME = "log4j2.xml";
    public static final String CONF_PROPERTY_FILE_NAME = "conf";

    public static final String MC_ACCESS_ID = "mcAccessId";
    public static final String MC_ACCESS_KEY = "mcAccessKey";
    public static final String MC_ENDPOINT = "mcEndpoint";
    public static final String MC_TUNNEL_ENDPOINT = "mcTunnelEndpoint";
    // 本文件ddl等输出路径
    public static final String MC_OUTPUT_PATH = "mcOutputPath";
    // 是否启用id&key
    public static final String MC_ACCESSIDKEY_ENABLE = "mcAccessIdKeyEnable";
    // 每个任务的数据量
    public static final String MC_RECORDS_PER_TASK = "recordsPerTask";
    // 数据类型映射方式：例如datetime到类型
    public static final String MC_DATETIME_MAPPING_TYPE = "datetimeMappingType";


    public static final String DLI_AK = "ak";
    public static final String DLI_SK = "sk";
    public static final String DLI_REGIONNAME = "region";
    public static final String DLI_PROJECTID = "projectId";
    public static final String QUEUE_NAME = "queueName";
    // optional DLI service endpoint (host:port), replaces the one derived from the region
    public static final String DLI_END_POINT = "dliEndPoint";
    // dli Client读取超时
    public static final String DLI_SQL_SUBMIT_TIMEOUT = "dliSqlSubmitTimeout";

    public static final String DLI_DATASOURCE_AUTH = "dataSourceAuth";

    public static final String DLI_COMPRESSION_STYLE = "compressionStyle";

    // 外表指定datasource, 默认false
    public static final String OUT_TABLE_DATASOURCE = "outTableDatasource";

    // 表注释中的非法字符替换成该值
    public static final String TABLE_COMMENT_REPLACER = "tableCommentReplacer";
    /**
     * Holds a comma-separated list, read by getTableCommentReplacerChars.
     */
    public static final String TABLE_COMMENT_REPLACER_CHARS = "tableCommentReplacerChars";
    // 迁移数据表失败是否跳过
    public static final String TABLE_FAILED_SKIP = "tableFailedSkip";
    // 中文表跳过
    public static final String CHINESE_TABLE_SKIP = "chineseTableSkip";
    // 仅执行中文表
    public static final String JUST_EXECUTE_CHINESE_TABLE = "justExecuteChineseTable";
    //    仅执行view
    public static final String JUST_EXECUTE_VIEW = "justExecuteView";


    public static void init() {
        // A missing or unreadable file is only logged and nothing is thrown to the caller. Later
        // getters then fall back to their defaults or return null.
        try (InputStream stream = new FileInputStream(clientFilePath());) {
            PROPERTIES.load(stream);
        } catch (Exception e) {
            logger.error("load property file error", e);
        }
    }

    public static String get(String key) {
        return PROPERTIES.getProperty(key);
    }

    public static String getMCAK() {
        return PROPERTIES.getProperty(MC_ACCESS_ID);
    }

    public static String getMCSK() {
        return PROPERTIES.getProperty(MC_ACCESS_KEY);
    }

    public static String getMCEndpoint() {

        return PROPERTIES.getProperty(MC_ENDPOINT);
    }

    public static String getMCTunnelEndpoint() {

        return PROPERTIES.getProperty(MC_TUNNEL_ENDPOINT);
    }

    public static String getMCOutputPath() {
        return PROPERTIES.getProperty(MC_OUTPUT_PATH);
    }


    public static boolean getMCAccessIdKeyEnable() {
        String enableStr = PROPERTIES.getProperty(MC_ACCESSIDKEY_ENABLE);
        // BooleanUtils accepts true, on or yes in any case; anything else, including a missing
        // key, gives false.
        return BooleanUtils.toBoolean(enableStr);
    }


    /**
     * 配置获取绝对的输出路径
     */
    public static String getAbsMCOutputPath() {
        // For a root of /opt/tool/ and an mcOutputPath of output, this gives
        // /opt/tool/output/meta.
        return rootPath() + getMCOutputPath() + "/" + TOOL_SYMBOL_NAME;
    }


    public static int getRecordsPerTask() {
        String recordsPerTask = PROPERTIES.getProperty(MC_RECORDS_PER_TASK);
        // A value that is present but not an integer, such as 10k, makes parseInt throw
        // NumberFormatException.
        return StringUtils.isEmpty(recordsPerTask) ? DEFAULT_RECORDS_PER_TASK : Integer.parseInt(recordsPerTask);
    }

    public static String getDatetimeMappingType() {
        String format = PROPERTIES.getProperty(MC_DATETIME_MAPPING_TYPE);
        // Upper-cased, so a setting like timestamp is returned as TIMESTAMP.
        return StringUtils.isEmpty(format) ? DEFAULT_DATETIME_MAPPING_TYPE : format.toUpperCase();
    }

    public static boolean isOutTableDatasource() {
        String grammar = PROPERTIES.getProperty(OUT_TABLE_DATASOURCE);
        return BooleanUtils.toBoolean(grammar);
    }

    public static boolean isTableFailedSkip() {
        String skip = PROPERTIES.getProperty(TABLE_FAILED_SKIP);
        // Missing or empty means false; other values follow BooleanUtils' true, on or yes rule, as
        // in the three flags below.
        if (StringUtils.isEmpty(skip)) {
            return false;
        } else {
            return BooleanUtils.toBoolean(skip);
        }
    }
    public static boolean isChineseTableSkip() {
        String skip = PROPERTIES.getProperty(CHINESE_TABLE_SKIP);
        if (StringUtils.isEmpty(skip)) {
            return false;
        } else {
            return BooleanUtils.toBoolean(skip);
        }
    }
    public static boolean isJustExecuteChineseTable() {
        String just = PROPERTIES.getProperty(JUST_EXECUTE_CHINESE_TABLE);
        if (StringUtils.isEmpty(just)) {
            return false;
        } else {
            return BooleanUtils.toBoolean(just);
        }
    }
    public static boolean isJustViewTable() {
        String just = PROPERTIES.getProperty(JUST_EXECUTE_VIEW);
        if (StringUtils.isEmpty(just)) {
            return false;
        } else {
            return BooleanUtils.toBoolean(just);
        }
    }
    public static String getTableCommentReplacer() {
        return PROPERTIES.getProperty(TABLE_COMMENT_REPLACER);
    }
    public static List<String> getTableCommentReplacerChars() {
        String chars = PROPERTIES.getProperty(TABLE_COMMENT_REPLACER_CHARS);
        if (StringUtils.isEmpty(chars)) {
            // Returns a new empty list rather than null, so callers can iterate without a null
            // check.
            return Lists.newArrayList();
        } else {
            // Split on commas with no trimming, so a,b gives [a, b] while a, b keeps the leading
            // space in the second entry. String.split drops trailing empty items.
            return Lists.newArrayList(chars.split(","));
        }
    }




    public static String getDLIAK() {
        return PROPERTIES.getProperty(DLI_AK);
    }

    public static String getDLISK() {
        return PROPERTIES.getProperty(DLI_SK);
    }

    public static String getDLIRegionName() {
        return PROPERTIES.getProperty(DLI_REGIONNAME);
    }

    public static String getDLIProjectId() {
        return PROPERTIES.getProperty(DLI_PROJECTID);
    }

    public static String getDLIEndPoint() {
        return PROPERTIES.getProperty(DLI_END_POINT);
    }

    public static String getQueueNames() {
        return PROPERTIES.getProperty(QUEUE_NAME);
    }

    public static int getDliClientReadTimeout() {
        String readTimeout = PROPERTIES.getProperty(DLI_SQL_SUBMIT_TIMEOUT);
        // isNumeric accepts digits only, so 30 gives 30 while -5, 2.5 or 30s fall back to 10. A
        // digit string too large for an int still makes parseInt throw.
        return StringUtils.isEmpty(readTimeout) || !StringUtils.isNumeric(readTimeout) ?
                10 : Integer.parseInt(readTimeout);
    }

    public static String getDataSourceAuth() {
        return PROPERTIES.getProperty(DLI_DATASOURCE_AUTH);
    }

    public static String getCompressionStyle() {
        return PROPERTIES.getProperty(DLI_COMPRESSION_STYLE);
    }


    /**
     * 获取log4j配置文件路径
     */
    public static String logConfFilePath() {
        return confFilePath(LOG4J_PROPERTY_FILE_NAME);
    }

    public static String clientFilePath() {
        return confFilePath(CLIENT_PROPERTY_FILE_NAME);
    }

    public static String confFilePath(String confFile) {
        // With a root of /opt/tool/ this yields /opt/tool/conf/client.properties for the client
        // file.
        return rootPath() +
                CONF_PROPERTY_FILE_NAME + "/" + confFile;
    }

    /**
     * 获取程序根目录（代码所在位置的上两级目录）
     */
    public static String rootPath() {
        // This is the jar or classes directory as a decoded URI path, so a space or a non-ASCII
        // character in a folder name is kept as it is.
        String path = URI.create(DataMigrationApp.class.getProtectionDomain().getCodeSource().getLocation().toString()).getPath();
        // A classes-directory location ends in a slash; removing it makes the two lastIndexOf
        // steps count whole path segments.
        if (StringUtils.endsWith(path, "/")) {
            path = StringUtils.substring(path, 0, path.length() - 1);
        }
        int lastOneIndex = StringUtils.lastIndexOf(path, "/");
        // The search starts just before the last slash, so it finds the slash before that one. For
        // /opt/tool/lib/app.jar the slashes before app.jar and lib are found, giving /opt/tool/. A
        // classes folder /opt/tool/target/classes/ also gives /opt/tool/.
        int lastTwoIndex = StringUtils.lastIndexOf(path, "/", lastOneIndex - 1);
        return StringUtils.substring(path, 0, lastTwoIndex) + "/";
    }

    private PropertyUtils() {
    }

}
