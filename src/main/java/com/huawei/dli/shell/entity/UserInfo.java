package com.huawei.dli.shell.entity;

import com.huawei.dli.sdk.authentication.AuthenticationMode;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The user's settings from client.properties, plus the files of the job being submitted: fileName lists every file
 * the job names, uploadFiles those the -s mode leaves to upload.
 */
@Getter
@Setter
public class UserInfo {
    private String ak;
    private String sk;
    private String projectId;
    private String region;
    private String dliEndPoint;
    private String obsEndPoint;
    private String obsPath;
    private String localFilePath;
    private String bucketName;
    private List<String> fileName;
    private List<String> uploadFiles;
    private UploadResSkipMode uploadResSkipMode;

    /**
     * client.properties gives an access/secret key pair and no token settings, so requests are signed with AK/SK.
     */
    public AuthenticationMode getMode() {
        return AuthenticationMode.AKSK;
    }

    /**
     * The OBS folder the files are uploaded to, as DLI takes it for a resource: obs://bucketName/obsPath.
     */
    public String getResourcePath() {
        return "obs://" + bucketName + "/" + obsPath;
    }

    @Override
    public String toString() {
        return "UserInfo{ak=" + ak + ", sk=" + (sk == null ? null : "******") + ", projectId=" + projectId
            + ", region=" + region + ", dliEndPoint=" + dliEndPoint + ", obsEndPoint=" + obsEndPoint + ", obsPath="
            + obsPath + ", localFilePath=" + localFilePath + ", bucketName=" + bucketName + ", fileName=" + fileName
            + ", uploadFiles=" + uploadFiles + ", uploadResSkipMode=" + uploadResSkipMode + "}";
    }

    /**
     * Which local files -s/--skip-upload-resources leaves out of the upload.
     */
    public enum UploadResSkipMode {
        SKIP_ALL("all"),
        SKIP_APP("app"),
        SKIP_DEPS("deps"),
        NONE("none");

        private final String name;

        UploadResSkipMode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public static UploadResSkipMode fromName(String name) {
            for (UploadResSkipMode mode : values()) {
                if (mode.name.equals(name)) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("Unknown skip-upload-resources value: " + name + " (all, app or deps)");
        }
    }
}
