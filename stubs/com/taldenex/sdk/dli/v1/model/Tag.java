/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

public class Tag {
    private String key;
    private String value;

    public Tag withKey(String key) {
        this.key = key;
        return this;
    }

    public Tag withValue(String value) {
        this.value = value;
        return this;
    }
}
