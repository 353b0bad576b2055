/*
 * Checks after an upload whether every name in the UserInfo upload list is present. One method
 * looks for OBS objects under the bucket and obsPath, the other for DLI package resource names.
 */
package com.huawei.dli.shell.util;

import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.PackageResource;
import com.huawei.dli.sdk.Resources;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.shell.entity.UserInfo;
import com.obs.services.ObsClient;
import com.obs.services.model.ObjectMetadata;

import java.util.ArrayList;
import java.util.List;

public class JudgeUtil {
    /**
     * Counts names whose object reports a content length above zero and returns true only when
     * every name was counted. A zero-byte object therefore counts as absent, and an empty list
     * returns true.
     */
    public static boolean obsUploadJudge(UserInfo userInfo, ObsClient obsClient) {
        List<String> fileNames = userInfo.getUploadFiles();
        int frequency = 0;
        for (String fileName:fileNames) {
            // The key obsPath/fileName is the same one UploadUtil.obsUploadFile writes.
            ObjectMetadata metadata = obsClient.getObjectMetadata(userInfo.getBucketName(), userInfo.getObsPath() + "/" + fileName);

            if (metadata.getContentLength() > 0) {
                frequency ++;
            }
        }
        if (frequency == fileNames.size()) {
            return true;
        }
        return false;
    }

    /**
     * True when every uploaded name appears among the DLI package resource names. An empty list
     * returns true. A DLIException is printed and yields false.
     */
    public static boolean dliUploadJudge(UserInfo userInfo, DLIClient dliClient) {
        List<String> fileNames = userInfo.getUploadFiles();
        List<String> dliResourceList = new ArrayList<>();
        try {
            Resources resources = dliClient.listAllResources();
            PackageResource[] packageResources = resources.getPackageResources();
            // Resource names are gathered once. Each uploaded name is then looked up in that list,
            // and the first absent one returns false.
            for (PackageResource packageResource : packageResources) {
                dliResourceList.add(packageResource.getResourceName());
            }
            int frequency = 0;
            for (String fileName : fileNames) {
                if (!dliResourceList.contains(fileName)) {
                    return false;
                }
                frequency ++;
            }
            if (frequency == fileNames.size()) {
                return true;
            }
        } catch (DLIException e) {
            e.printStackTrace();
        }
        return false;
    }
}
