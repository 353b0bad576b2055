package com.huawei.dli.restapi.model;

/**
 * Scope of an IAM token.
 */
public class Scope {
    private Project project;

    public void setProject(Project project) {
        this.project = project;
    }
}
