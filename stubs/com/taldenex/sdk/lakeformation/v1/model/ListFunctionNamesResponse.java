/* Stand-in for the vendor's v3 LakeFormation client model (com.taldenex.sdk.lakeformation.v1): called members only. */
package com.taldenex.sdk.lakeformation.v1.model;

import lombok.Getter;

import java.util.List;

/** The answer is a bare JSON array of names. */
@Getter
public class ListFunctionNamesResponse {
    private List<String> body;
}
