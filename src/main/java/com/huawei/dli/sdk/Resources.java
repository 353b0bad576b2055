/*
 * Groups the package, module and group resource arrays of a project with the client that listed
 * them. All four are fixed at construction.
 */
package com.huawei.dli.sdk;

/**
 * All resources of the project: packages, modules and groups.
 */
public class Resources {
    private final PackageResource[] packageResources;

    private final ModuleResource[] moduleResources;

    private final GroupResource[] groupResources;

    private final DLIClient client;

    public Resources(PackageResource[] packageResources, ModuleResource[] moduleResources,
        GroupResource[] groupResources, DLIClient client) {
        this.packageResources = packageResources;
        this.moduleResources = moduleResources;
        this.groupResources = groupResources;
        this.client = client;
    }

    /**
     * Returns the array itself, not a copy, so writing to its elements changes what this object
     * holds.
     */
    public PackageResource[] getPackageResources() {
        return packageResources;
    }

    public ModuleResource[] getModuleResources() {
        return moduleResources;
    }

    public GroupResource[] getGroupResources() {
        return groupResources;
    }

    public DLIClient getClient() {
        return client;
    }
}
