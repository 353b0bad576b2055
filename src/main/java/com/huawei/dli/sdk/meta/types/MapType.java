/*
 * Holds a map's key and value types, both fixed when it is built, and derives its name from their
 * names in getName.
 */
package com.huawei.dli.sdk.meta.types;

public class MapType extends DataType {
    private final DataType keyType;
    private final DataType valueType;

    @Override
    public String getName() {
        // Renders both types inside map<>, for example map<string,int>.
        return String.format("map<%s,%s>", keyType.getName(), valueType.getName());
    }

    public MapType(DataType keyType, DataType valueType) {
        this.keyType = keyType;
        this.valueType = valueType;
    }
}
