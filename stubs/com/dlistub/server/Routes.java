/*
 * Stand-in for the DLI cloud service (server side): one group of REST paths of the stand-in server.
 * Register a class with DliStubServer.register(Routes).
 */
package com.dlistub.server;

import java.util.Map;

public interface Routes {
    /**
     * Answers one request, or returns null when no path of this group matches.
     *
     * @param method the HTTP method (upper case)
     * @param path the decoded request path, e.g. /v1.0/{project_id}/jobs/submit-job
     * @param query the decoded query parameters (values of a repeated name joined with ",")
     * @param body the request body as UTF-8 text ("" when there is none)
     */
    Reply handle(String method, String path, Map<String, String> query, String body, DliStubServer server)
        throws Exception;
}
