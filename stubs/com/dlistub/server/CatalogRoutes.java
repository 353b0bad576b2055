/*
 * Stand-in for the DLI cloud service (server side): the catalog and LakeFormation paths.
 */
package com.dlistub.server;

import java.util.Map;

class CatalogRoutes implements Routes {
    @Override
    public Reply handle(String method, String path, Map<String, String> query, String body, DliStubServer server) {
        return null;
    }
}
