/*
 * Named, typed column with an optional description and a partition flag, used both as a struct
 * field and as an entry of a result schema.
 */
package com.huawei.dli.sdk.meta.types;

public class Column {
    private final String name;
    private final DataType type;
    private final String description;
    /**
     * The only mutable field, changed after construction through setPartitionColumn.
     */
    private boolean isPartitionColumn;

    public Column(String name, DataType type) {
        // Delegates with a null description, which in turn gives a false partition flag.
        this(name, type, null);
    }

    public Column(String name, DataType type, String description) {
        this(name, type, description, false);
    }

    public Column(String name, DataType type, String description, boolean isPartitionColumn) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.isPartitionColumn = isPartitionColumn;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPartitionColumn() {
        return isPartitionColumn;
    }

    public void setPartitionColumn(boolean partitionColumn) {
        isPartitionColumn = partitionColumn;
    }
}
