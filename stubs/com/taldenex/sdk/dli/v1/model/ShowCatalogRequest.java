/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

import lombok.Getter;

@Getter
public class ShowCatalogRequest {
    private String catalogName;

    public ShowCatalogRequest withCatalogName(String catalogName) {
        this.catalogName = catalogName;
        return this;
    }
}
