/*
 * Picks which resource names to upload according to the skip mode. It sends them either to OBS,
 * one putObject per name from the local directory, or to DLI, one uploadResources call per
 * resource kind. The two constants are package-visible defaults that AnalysisUtil applies when
 * client.properties omits obsEndPoint or obsPath.
 */
package com.huawei.dli.shell.util;

import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.common.SparkJobInfo;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.shell.entity.UserInfo;
import com.obs.services.ObsClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(UploadUtil.class);
    final static String DEFAULT_OBS_ENDPOINT = "obs.myhuaweicloud.com";
    final static String DEFAULT_OBS_RESOURCE_PATH = "dli-spark-submit-resources";

    /**
     * Each name is read from localFilePath/name and stored under obsPath/name in the bucket, the
     * key JudgeUtil.obsUploadJudge later checks.
     */
    public static void obsUploadFile(UserInfo userInfo, ObsClient obsClient) {
        for (String fileName : userInfo.getUploadFiles()) {
            LOGGER.info("Upload file : " + fileName);
            obsClient.putObject(userInfo.getBucketName(), userInfo.getObsPath() + "/" + fileName,
                    new File(userInfo.getLocalFilePath() + "/" + fileName));
        }
    }

    /**
     * The order is app file, jars, pyFiles, files. SKIP_APP leaves out the app file, SKIP_DEPS
     * leaves out the three arrays, and any other mode keeps both. For example, app.jar with jars
     * [a.jar] under SKIP_APP gives [a.jar].
     */
    public static List<String> getUploadFiles(UserInfo.UploadResSkipMode skipMode, SparkJobInfo sparkJobInfo) {
        List<String> uploadFiles = new ArrayList<>();
        // skip app
        if (!skipMode.equals(UserInfo.UploadResSkipMode.SKIP_APP)) {
            uploadFiles.add(sparkJobInfo.getFile());
        }

        // skip deps
        if (!skipMode.equals(UserInfo.UploadResSkipMode.SKIP_DEPS)) {
            if (sparkJobInfo.getJars() != null && sparkJobInfo.getJars().length > 0) {
                Collections.addAll(uploadFiles, sparkJobInfo.getJars());
            }

            if (sparkJobInfo.getPyFiles() != null && sparkJobInfo.getPyFiles().length > 0) {
                Collections.addAll(uploadFiles, sparkJobInfo.getPyFiles());
            }

            if (sparkJobInfo.getFiles() != null && sparkJobInfo.getFiles().length > 0) {
                Collections.addAll(uploadFiles, sparkJobInfo.getFiles());
            }
        }
        return uploadFiles;
    }

    public static void dliUploadFile(UserInfo userInfo, DLIClient dliClient, SparkJobInfo sparkJobInfo)
            throws DLIException {
        //skip app
        if (!userInfo.getUploadResSkipMode().equals(UserInfo.UploadResSkipMode.SKIP_APP)) {
            // The kind comes from a substring test with ".jar" checked first, so x.jar.py uploads
            // as a jar. An app name containing neither is not uploaded.
            if (sparkJobInfo.getFile().contains(".jar")) {
                LOGGER.info("Upload Java app file : " + sparkJobInfo.getFile());
                // Each path is resourcePath/name, and every call here passes an empty string as
                // the third argument.
                dliClient.uploadResources("jar", new String[]{userInfo.getResourcePath() + "/" + sparkJobInfo.getFile()}, "");
            } else if (sparkJobInfo.getFile().contains(".py")) {
                LOGGER.info("Upload Python app file : " + sparkJobInfo.getFile());
                dliClient.uploadResources("pyFile", new String[]{userInfo.getResourcePath() + "/" +
                        sparkJobInfo.getFile()}, "");
            }
        }

        //skip deps
        if (!userInfo.getUploadResSkipMode().equals(UserInfo.UploadResSkipMode.SKIP_DEPS)) {
            //jars upload
            if (sparkJobInfo.getJars() != null && sparkJobInfo.getJars().length > 0) {
                // All jars go in one uploadResources call. A DLIException from any call ends the
                // method, so kinds later in the order jars, files, pyFiles are not uploaded.
                List<String> jarList = new ArrayList<>();
                for (String jar : sparkJobInfo.getJars()) {
                    LOGGER.info("Upload jars file : " + jar);
                    jarList.add(userInfo.getResourcePath() + "/" + jar);
                }
                String[] jarStrings = jarList.toArray(new String[jarList.size()]);
                dliClient.uploadResources("jar", jarStrings, "");
            }
            //files upload
            if (sparkJobInfo.getFiles() != null && sparkJobInfo.getFiles().length > 0) {
                List<String> fileList = new ArrayList<>();
                for (String file : sparkJobInfo.getFiles()) {
                    LOGGER.info("Upload  file : " + file);
                    fileList.add(userInfo.getResourcePath() + "/" + file);
                }
                String[] fileStrings = fileList.toArray(new String[fileList.size()]);
                dliClient.uploadResources("file", fileStrings, "");
            }
            //pyFiles upload
            if (sparkJobInfo.getPyFiles() != null && sparkJobInfo.getPyFiles().length > 0) {
                List<String> pyFileList = new ArrayList<>();
                for (String pyFile : sparkJobInfo.getPyFiles()) {
                    LOGGER.info("Upload  pyFile : " + pyFile);
                    pyFileList.add(userInfo.getResourcePath() + "/" + pyFile);
                }
                String[] pyFileStrings = pyFileList.toArray(new String[pyFileList.size()]);
                dliClient.uploadResources("pyFile", pyFileStrings, "");
            }
        }
    }
}
