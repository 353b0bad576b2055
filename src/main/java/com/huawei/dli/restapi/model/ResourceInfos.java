/*
 * Groups a project's resources into three lists, packages, modules and groups, each with its own
 * element type; a list never set stays null.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * The resources of a project.
 */
public class ResourceInfos {
    private List<PkgResourceInfo> resources;
    private List<ModuleResourceInfo> modules;
    private List<GroupResourceInfo> groups;

    public List<PkgResourceInfo> getResources() {
        return resources;
    }

    public List<ModuleResourceInfo> getModules() {
        return modules;
    }

    public List<GroupResourceInfo> getGroups() {
        return groups;
    }
}
