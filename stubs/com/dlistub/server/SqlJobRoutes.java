/*
 * Stand-in for the DLI cloud service (server side): the SQL job paths.
 */
package com.dlistub.server;

import java.util.Map;

class SqlJobRoutes implements Routes {
    @Override
    public Reply handle(String method, String path, Map<String, String> query, String body, DliStubServer server) {
        return null;
    }
}
