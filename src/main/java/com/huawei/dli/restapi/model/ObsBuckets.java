package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * OBS buckets to authorise DLI to use.
 */
public class ObsBuckets {
    private List<String> obsBuckets;

    public void setObsBuckets(List<String> obsBuckets) {
        this.obsBuckets = obsBuckets;
    }
}
