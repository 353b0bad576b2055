/*
 * Wraps the database list with the success flag and message inherited from GlobalResponse.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * The databases of a project.
 */
public class DatabaseResult extends GlobalResponse {
    private List<DatabaseInfo> databases;

    public List<DatabaseInfo> getDatabases() {
        return databases;
    }
}
