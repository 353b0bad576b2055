/*
 * Models a struct type as an ordered list of columns; its name is built from each column's name
 * plus its type's getName, so nested types render within it.
 */
package com.huawei.dli.sdk.meta.types;

import java.util.List;
import java.util.stream.Collectors;

public class StructType extends DataType {
    private final List<Column> fields;

    @Override
    public String getName() {
        // Joins fields as name:type, for example struct<a:int,b:array<string>>. An empty list
        // gives struct<>.
        return fields.stream()
                .map(field -> String.format("%s:%s", field.getName(), field.getType().getName()))
                .collect(Collectors.joining(",", "struct<", ">"));
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show up in
     * getName and getFields.
     */
    public StructType(List<Column> fields) {
        this.fields = fields;
    }

    public List<Column> getFields() {
        return fields;
    }
}
