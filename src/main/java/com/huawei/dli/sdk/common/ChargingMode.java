package com.huawei.dli.sdk.common;

import com.huawei.dli.sdk.exception.DLIException;

/**
 * ChargingMode enumeration.
 *
 *
 */
public enum ChargingMode {
    /**
     * Billing by scanned data volume.
     */
    CHARGING_MODE_SQL("CHARGING_MODE_SQL", 0),
    /**
     * Billing by CU running duration.
     */
    CHARGING_MODE_CU("CHARGING_MODE_CU", 1),
    /**
     * Billing before CU running starts.
     */
    CHARGING_MODE_CU_PREPAID("CHARGING_MODE_CU_PREPAID", 2);

    private final int value;
    private final String name;

    ChargingMode(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName(){
        return name;
    }

    public int getValue() {
        return value;
    }

    /**
     * To match the enumeration according to the accepted value.
     * @param value The int value to be matched.
     * @return return ChargingMode object.
     * @throws DLIException if no enumeration matches the value, throw an exception.
     */
    public static ChargingMode fromValue(int value) throws DLIException {
        // Matching is on the numeric code, not the ordinal. Each constant has its own branch, so a
        // new constant needs a new branch here or its code will throw.
        if (ChargingMode.CHARGING_MODE_CU.getValue() == value) {
            return ChargingMode.CHARGING_MODE_CU;
        }
        if (ChargingMode.CHARGING_MODE_SQL.getValue() == value) {
            return ChargingMode.CHARGING_MODE_SQL;
        }
        if (ChargingMode.CHARGING_MODE_CU_PREPAID.getValue() == value) {
            return ChargingMode.CHARGING_MODE_CU_PREPAID;
        }
        // Any code other than 0, 1 or 2 ends here, including negative values.
        throw new DLIException("ChargingMode value: " + value + " does not exist.");

    }
}
