/* Stand-in for the vendor's v3 LakeFormation client model (com.taldenex.sdk.lakeformation.v1): called members only. */
package com.taldenex.sdk.lakeformation.v1.model;

import lombok.Getter;

@Getter
public class PagedInfo {
    private String nextMarker;
    private Integer currentCount;
}
