/*
 * Two job submission modes, asynchronous and synchronous, each carrying its lowercase text name.
 */
package com.huawei.dli.sdk.common;

public enum JobSubmitMode {
    ASYNC("async"),SYNC("sync");
    private final String name;

    JobSubmitMode(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
