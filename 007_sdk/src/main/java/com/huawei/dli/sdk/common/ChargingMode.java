/*
 * Lists three charging modes, each pairing its name with an integer code from 0 to 2, and maps a
 * code back to its mode.
 */
package com.huawei.dli.sdk.common;

public enum ChargingMode {
    CHARGING_MODE_SQL("CHARGING_MODE_SQL", 0),
    CHARGING_MODE_CU("CHARGING_MODE_CU", 1),
    CHARGING_MODE_CU_PREPAID("CHARGING_MODE_CU_PREPAID", 2);
    /**计费模式名称*/
    private final String name;
    /**计费模式值*/
    private final int value;

    ChargingMode(String name, int value){
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }


    /**
     * Compares the code against each constant in turn. For example, fromValue(2) gives
     * CHARGING_MODE_CU_PREPAID, while a code outside 0 to 2, such as 3 or -1, gives null, so
     * callers must check the result.
     */
    public static ChargingMode fromValue(int value) {
        if (CHARGING_MODE_CU.getValue() == value){
            return CHARGING_MODE_CU;
        } else if(CHARGING_MODE_SQL.getValue() == value) {
            return CHARGING_MODE_SQL;
        } else if(CHARGING_MODE_CU_PREPAID.getValue() == value) {
            return CHARGING_MODE_CU_PREPAID;
        }
        return null;
    }
}
