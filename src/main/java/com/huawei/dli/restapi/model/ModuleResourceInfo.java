/*
 * Names one module, its type and the names of the resources it groups; the class exposes getters
 * only.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * A module resource: a named set of packages.
 */
public class ModuleResourceInfo {
    private String moduleName;
    private String moduleType;
    private List<String> resources;

    public String getModuleName() {
        return moduleName;
    }

    public String getModuleType() {
        return moduleType;
    }

    public List<String> getResources() {
        return resources;
    }
}
