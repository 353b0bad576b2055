/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

import lombok.Getter;

import java.util.List;

@Getter
public class ListCatalogsResponse {
    private Boolean isSuccess;
    private Long totalCount;
    private List<Catalog> catalogs;
}
