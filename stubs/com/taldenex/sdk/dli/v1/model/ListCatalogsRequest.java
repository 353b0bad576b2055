/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

import lombok.Getter;

@Getter
public class ListCatalogsRequest {
    private Integer offset;
    private Integer limit;

    public ListCatalogsRequest withOffset(Integer offset) {
        this.offset = offset;
        return this;
    }

    public ListCatalogsRequest withLimit(Integer limit) {
        this.limit = limit;
        return this;
    }
}
