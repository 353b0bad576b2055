package com.huawei.dli;

import com.dlistub.server.DliStubServer;
import com.huawei.dli.sdk.common.DLIInfo;

import java.io.IOException;
import java.nio.file.Path;

/** The tests' set-up of the DLI stand-in: started on a free port, its OBS results under obsRoot, trusted here. */
public final class DliStandIn {
    public static DliStubServer start(Path obsRoot, String ak, String sk, String projectId) throws IOException {
        System.setProperty("obs.stub.root", obsRoot.toString());
        System.setProperty("javax.net.ssl.trustStore", DliStubServer.keystorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", DliStubServer.KEYSTORE_PASSWORD);
        return DliStubServer.start(0, ak, sk, projectId);
    }

    /** A client's settings for the stand-in (region1). */
    public static DLIInfo info(DliStubServer server, String ak, String sk, String projectId) {
        DLIInfo info = new DLIInfo("region1", ak, sk, projectId);
        info.setServerEndPoint("127.0.0.1:" + server.getPort());
        return info;
    }
}
