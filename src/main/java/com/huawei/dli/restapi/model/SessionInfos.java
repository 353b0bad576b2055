package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * Spark batch jobs of a cluster.
 */
public class SessionInfos {
    private List<SessionInfo> sessions;

    public List<SessionInfo> getSessions() {
        return sessions;
    }
}
