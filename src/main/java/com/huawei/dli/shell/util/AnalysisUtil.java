/*
 * Builds what a job submission needs from two classpath resources and a spark-submit style token
 * list. analysisUserInfo reads client.properties into a UserInfo. Missing OBS endpoint and
 * resource path values fall back to UploadUtil defaults. analysisSparkJobInfo starts from the
 * spark-defaults.conf map and scans the tokens for known flags, taking the next token as the
 * value. The tail after --conf, --jars, --files or --py-files goes to helpers that read until the
 * next flag-like token. getFileNameList flattens the app file and the three dependency arrays into
 * one name list.
 */
package com.huawei.dli.shell.util;

import com.huawei.dli.sdk.common.SparkJobInfo;
import com.huawei.dli.shell.entity.UserInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AnalysisUtil {
    //Default configuration file path scenario: its URL, a folder on the classpath or a jar
    private static String getDefaultSparkFile() {
        // The leading slash resolves the name from the classpath root. The URL string may be a
        // file: or jar: form, and analysisUserInfo reopens it with new URL.
        URL url = AnalysisUtil.class.getResource("/client.properties");
        if (url != null) {
            return url.toString();
        }
        return null;
    }

    /**
     * Keys missing from the file leave the matching UserInfo fields null, except obsEndPoint and
     * obsPath, which fall back to the UploadUtil defaults.
     */
    public static UserInfo analysisUserInfo() throws IOException {
        String filePath = getDefaultSparkFile();
        if (filePath == null) {
            throw new FileNotFoundException("client.properties is not on the classpath");
        }
        Properties props = new Properties();
        // Properties.load on a raw stream decodes as ISO 8859-1, unlike the UTF-8 reader used for
        // spark-defaults.conf. The finally block closes the stream even when loading fails.
        InputStream stream = new URL(filePath).openStream();
        try {
            props.load(stream);
        } finally {
            stream.close();
        }

        UserInfo userInfo = new UserInfo();

        userInfo.setAk(props.getProperty("ak"));
        userInfo.setSk(props.getProperty("sk"));
        userInfo.setRegion(props.getProperty("region"));
        userInfo.setObsEndPoint(props.getProperty("obsEndPoint", UploadUtil.DEFAULT_OBS_ENDPOINT));
        userInfo.setProjectId(props.getProperty("projectId"));
        userInfo.setObsPath(props.getProperty("obsPath", UploadUtil.DEFAULT_OBS_RESOURCE_PATH));
                //localFilePath
        userInfo.setLocalFilePath(props.getProperty("localFilePath"));
        //bucketName
        userInfo.setBucketName(props.getProperty("bucketName"));

        userInfo.setDliEndPoint(props.getProperty("dliEndPoint"));

        return userInfo;
    }

    /**
     * Each index is tested against every flag, and the value is always the next token, so a
     * repeated flag keeps its last value. For example, [--class, a.B, --num-executors, 4] sets
     * className a.B and numExecutors 4. Integer flags go through Integer.parseInt, so a
     * non-numeric value throws NumberFormatException.
     */
    public static SparkJobInfo analysisSparkJobInfo(List<String> list) throws IOException {
        SparkJobInfo sparkJobInfo = new SparkJobInfo();
        // Defaults are loaded first so that --conf entries overwrite same-named keys. A missing
        // spark-defaults.conf makes the whole parse throw FileNotFoundException.
        Map<String, String> defaultMap = analysisDefaultsConfInfo();
        sparkJobInfo.setConf(defaultMap);

        for (int i = 0; i < list.size(); i++) {
            if ("--class".equals(list.get(i))) {
                sparkJobInfo.setClassName(list.get(i + 1));
            }
            if ("--name".equals(list.get(i))) {
                sparkJobInfo.setName(list.get(i + 1));
            }
            if ("--queue".equals(list.get(i))) {
                sparkJobInfo.setClusterName(list.get(i + 1));
            }
            if ("--num-executors".equals(list.get(i))) {
                sparkJobInfo.setNumExecutors(Integer.parseInt(list.get(i + 1)));
            }
            if ("--driver-cores".equals(list.get(i))) {
                sparkJobInfo.setDriverCores(Integer.parseInt(list.get(i + 1)));
            }
            if ("--driver-memory".equals(list.get(i))) {
                sparkJobInfo.setDriverMemory(list.get(i + 1));
            }
            if ("--executor-memory".equals(list.get(i))) {
                sparkJobInfo.setExecutorMemory(list.get(i + 1));
            }
            if ("--executor-cores".equals(list.get(i))) {
                sparkJobInfo.setExecutorCores(Integer.parseInt(list.get(i + 1)));
            }
            if ("--conf".equals(list.get(i))) {
                // The sublist is a view of everything after the flag. analysisConf consumes only
                // its leading key=value tokens and writes them into defaultMap.
                sparkJobInfo.setConf(analysisConf(list.subList(i + 1, list.size()), defaultMap));
            }
            // A repeated --jars, --files or --py-files replaces the earlier array rather than
            // adding to it.
            if ("--jars".equals(list.get(i))){
                List<String> jarsList = analysisJars(list.subList(i + 1, list.size()));
                sparkJobInfo.setJars(jarsList.toArray(new String[jarsList.size()]));
            }
            if ("--files".equals(list.get(i))) {
                List<String> filesList = analysisFiles(list.subList(i + 1, list.size()));
                sparkJobInfo.setFiles(filesList.toArray(new String[filesList.size()]));
            }
            if ("--py-files".equals(list.get(i))) {
                List<String> pyFilesList = analysisPyFiles(list.subList(i + 1, list.size()));
                sparkJobInfo.setPyFiles(pyFilesList.toArray(new String[pyFilesList.size()]));
            }
        }
        return sparkJobInfo;
    }

    /**
     * Reads tokens in order until one contains "--" anywhere or has no '='. Each token before that
     * is put into defaultMap, and that same map is returned. For example, [spark.a=1, x=y=z,
     * --jars] adds spark.a→1 and x→y=z, then stops. A token "k=" adds k with an empty value.
     */
    public static Map<String, String> analysisConf(List<String> list, Map<String, String> defaultMap) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).contains("--")) {
                break;
            } else {
                if (!list.get(i).contains("=")){
                    break;
                }
                // split only at the first '=' so values may contain '=' or be empty
                String[] split = list.get(i).split("=", 2);
                defaultMap.put(split[0], split[1]);
            }
        }
        return defaultMap;
    }

    /**
     * Collects tokens until the first one that contains "--" anywhere. An empty tail, or a flag
     * straight after --jars, gives an empty list.
     */
    public static List<String> analysisJars(List<String> list) {
        List<String> jarsList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).contains("--")) {
                break;
            } else {
                jarsList.add(list.get(i));
            }
        }
        return jarsList;
    }

    /**
     * Same stop rule as analysisJars, used for --files.
     */
    public static List<String> analysisFiles(List<String> list) {
        List<String> filesList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).contains("--")) {
                break;
            } else {
                filesList.add(list.get(i));
            }
        }
        return filesList;
    }

    /**
     * Same stop rule as analysisJars, used for --py-files.
     */
    public static List<String> analysisPyFiles(List<String> list) {
        List<String> pyFilesList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).contains("--")) {
                break;
            } else {
                pyFilesList.add(list.get(i));
            }
        }
        return pyFilesList;
    }

    /**
     * Copies the list into an array of the same length and order.
     */
    public static String[] jarInfo (List<String> list) {
        return list.toArray(new String[list.size()]);
    }

    /**
     * The order is app file, then jars, files and pyFiles. A null app file and null or empty
     * arrays are skipped, and duplicates are kept. UploadUtil.getUploadFiles orders them jars,
     * pyFiles, files instead.
     */
    public static List<String> getFileNameList(SparkJobInfo sparkJobInfo) {
        List<String> list = new ArrayList<>();
        if (sparkJobInfo.getFile() != null) {
            list.add(sparkJobInfo.getFile());
        }

        if (sparkJobInfo.getJars() != null && sparkJobInfo.getJars().length > 0) {
            ArrayList<String> listJar = new ArrayList<>(Arrays.asList(sparkJobInfo.getJars()));
            list.addAll(listJar);
        }

        if (sparkJobInfo.getFiles() != null && sparkJobInfo.getFiles().length > 0) {
            ArrayList<String> listFile = new ArrayList<>(Arrays.asList(sparkJobInfo.getFiles()));
            list.addAll(listFile);
        }

        if (sparkJobInfo.getPyFiles() != null && sparkJobInfo.getPyFiles().length > 0) {
            ArrayList<String> listPyFile = new ArrayList<>(Arrays.asList(sparkJobInfo.getPyFiles()));
            list.addAll(listPyFile);
        }
        return list;
    }

    /**
     * Throws FileNotFoundException when spark-defaults.conf is not on the classpath.
     */
    public static Map<String, String> analysisDefaultsConfInfo() throws IOException {
        URL url = AnalysisUtil.class.getResource("/spark-defaults.conf");
        if (url == null) {
            throw new FileNotFoundException("spark-defaults.conf is not on the classpath");
        }
        // Read through a UTF-8 reader so non-ASCII values survive. The finally block closes it
        // even if parsing fails.
        InputStreamReader inputStreamReader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8);
        Properties properties = new Properties();
        try {
            properties.load(inputStreamReader);
        } finally {
            inputStreamReader.close();
        }

        // Only String keys with String values are copied, since stringPropertyNames skips the
        // others. The result is a new map that analysisConf later writes --conf entries into.
        Map<String, String> map = new HashMap<>();
        Set<String> names = properties.stringPropertyNames();
        for (String name : names){
            map.put(name, properties.getProperty(name));
        }
        return map;
    }

    /**
     * Parse multiple parameters
     */
    public static String[] parseMultiArgs(String args) {
        // Parts are not trimmed: "a, b" gives [a, " b"]. String.split drops trailing empty
        // strings, so "a,b," gives [a, b], while "a,,b" keeps an empty middle entry.
        return args.split(",");
    }
}
