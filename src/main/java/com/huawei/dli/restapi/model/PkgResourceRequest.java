/*
 * Collects the OBS paths of packages to register plus their kind, module, group and description;
 * the caller fills it through setters and nothing here reads the values back.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * Packages to register as resources, from their OBS paths.
 */
public class PkgResourceRequest {
    private String kind;
    private List<String> paths;
    private String module;
    private String description;
    private String group;
    /**
     * isAsync is a boxed Boolean: leaving it unset keeps null, which is distinct from false.
     */
    private Boolean isAsync;

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setIsAsync(Boolean isAsync) {
        this.isAsync = isAsync;
    }
}
