/*
 * Read-only view of a module built from the ModuleResourceInfo model. Its name, type and resource
 * names are read once in the constructor and exposed through getters.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.restapi.model.ModuleResourceInfo;

import java.util.List;

/**
 * A module resource: a named set of packages.
 */
public class ModuleResource {
    private final String moduleName;

    private final String moduleType;

    private final List<String> resources;

    public ModuleResource(ModuleResourceInfo info) {
        this.moduleName = info.getModuleName();
        this.moduleType = info.getModuleType();
        // Stored without a copy, so getResources returns this same list reference.
        this.resources = info.getResources();
    }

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
