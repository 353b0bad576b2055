/*
 * Stand-in for the DLI cloud service (server side): one answer of the stand-in server
 * (HTTP status, a body written as JSON with Jackson, extra headers).
 */
package com.dlistub.server;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {
    private final int status;
    private final Object body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Reply(int status, Object body) {
        this.status = status;
        this.body = body;
    }

    /** 200 with the body as JSON (a Map, a List, a bean; null gives an empty body). */
    public static Reply ok(Object body) {
        return new Reply(200, body);
    }

    /** An error answer {"error_code": code, "error_msg": msg}, with is_success false and message for the SDK. */
    public static Reply error(int status, String code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error_code", code);
        m.put("error_msg", msg);
        m.put("is_success", false);
        m.put("message", msg);
        return new Reply(status, m);
    }

    /** Adds a response header; returns this. */
    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public int getStatus() {
        return status;
    }

    public Object getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
