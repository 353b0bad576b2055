/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

import lombok.Getter;

import java.util.Map;

@Getter
public class ShowCatalogResponse {
    private Map<String, String> parameters;
}
