/*
 * Holds one row of values by column position, with typed getters and setters that check the target
 * column before touching the value list. The list starts with one null per column. Each typed
 * accessor calls validIndexAndDataType first, so it proceeds only when the index is below the
 * schema size and the column's declared type name equals the accessor's type. getRecord and
 * setRecord expose or replace the whole list without that check.
 */
package com.huawei.dli.sdk.meta;

import static com.huawei.dli.sdk.meta.types.DataType.TypeName.BIGINT;
import static com.huawei.dli.sdk.meta.types.DataType.TypeName.BINARY;
import static com.huawei.dli.sdk.meta.types.DataType.TypeName.BOOLEAN;
import static com.huawei.dli.sdk.meta.types.DataType.TypeName.DATE;
import static com.huawei.dli.sdk.meta.types.DataType.TypeName.DECIMAL;
import static com.huawei.dli.sdk.meta.types.DataType.TypeName.DOUBLE;
import static com.huawei.dli.sdk.meta.types.DataType.TypeName.FLOAT;
import static com.huawei.dli.sdk.meta.types.DataType.TypeName.REAL;
import static com.huawei.dli.sdk.meta.types.DataType.TypeName.SMALLINT;
import static com.huawei.dli.sdk.meta.types.DataType.TypeName.STRING;
import static com.huawei.dli.sdk.meta.types.DataType.TypeName.TIMESTAMP;
import static com.huawei.dli.sdk.meta.types.DataType.TypeName.TINYINT;

import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType.TypeName;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class Row {
    private final List<Column> schema;
    /**
     * Not final because setRecord swaps in a new list, after which its length need not match
     * schema.
     */
    private List<Object> record;

    public Row(List<Column> schema) {
        this.schema = schema;
        this.record = new ArrayList<>();
        // record.set only works on an existing position, so without one null per column a fresh
        // Row could not be written. Columns never set read back as null.
        for(int i=0; i<schema.size(); i++){
            record.add(null);
        }
    }

    /**
     * Only typeName is checked against the column, not the value's Java class, so a value of the
     * wrong class is stored and fails later at the cast in the matching typed getter.
     */
    public void setObject(int index, Object value, TypeName typeName){
        validIndexAndDataType(index, typeName);
        record.set(index, value);
    }

    public void setBoolean(int index, Boolean value) {
        validIndexAndDataType(index, BOOLEAN);
        record.set(index, value);
    }

    public Boolean getBoolean(int index) {
        validIndexAndDataType(index, BOOLEAN);
        return (Boolean) record.get(index);
    }

    public void setTinyint(int index, Byte value) {
        validIndexAndDataType(index, TINYINT);
        record.set(index, value);
    }

    public Byte getTinyint(int index) {
        validIndexAndDataType(index, TINYINT);
        return (Byte) record.get(index);
    }

    public void setSmallint(int index, Short value) {
        validIndexAndDataType(index, SMALLINT);
        record.set(index, value);
    }

    public Short getSmallint(int index) {
        validIndexAndDataType(index, SMALLINT);
        return (Short) record.get(index);
    }

    public void setInt(int index, Integer value) {
        validIndexAndDataType(index, TypeName.INT);
        record.set(index, value);
    }

    public Integer getInt(int index) {
        validIndexAndDataType(index, TypeName.INT);
        return (Integer) record.get(index);
    }

    public void setBigint(int index, Long value) {
        validIndexAndDataType(index, BIGINT);
        record.set(index, value);
    }

    public Long getBigint(int index) {
        validIndexAndDataType(index, BIGINT);
        return (Long) record.get(index);
    }

    public void setFloat(int index, Float value) {
        validIndexAndDataType(index, FLOAT);
        record.set(index, value);
    }

    public Float getFloat(int index) {
        validIndexAndDataType(index, FLOAT);
        return (Float) record.get(index);
    }

    /**
     * REAL and FLOAT both hold a Float but are distinct type names, so calling getFloat on a REAL
     * column throws Incorrect data type.
     */
    public void setReal(int index, Float value) {
        validIndexAndDataType(index, REAL);
        record.set(index, value);
    }

    public Float getReal(int index) {
        validIndexAndDataType(index, REAL);
        return (Float) record.get(index);
    }

    public void setDouble(int index, Double value) {
        validIndexAndDataType(index, DOUBLE);
        record.set(index, value);
    }

    public Double getDouble(int index) {
        validIndexAndDataType(index, DOUBLE);
        return (Double) record.get(index);
    }

    public void setDate(int index, Date value) {
        validIndexAndDataType(index, DATE);
        record.set(index, value);
    }

    public void setDate(int index, java.util.Date value) {
        validIndexAndDataType(index, DATE);
        // Converts to java.sql.Date so DATE columns hold that class; unlike the other overload, a
        // null value throws NullPointerException here.
        record.set(index, new Date(value.getTime()));
    }

    public Date getDate(int index) {
        validIndexAndDataType(index, TypeName.DATE);
        // java.sql.Date extends java.util.Date, so a stored java.sql.Date also takes this branch
        // and comes back as a fresh copy. A plain java.util.Date placed via setObject or setRecord
        // is converted rather than failing the cast; a null entry skips the branch and returns
        // null.
        if(record.get(index) instanceof java.util.Date){
            return new Date(((java.util.Date) record.get(index)).getTime());
        }
        return (Date) record.get(index);
    }

    public void setTime(int index, Time value) {
        validIndexAndDataType(index, TypeName.TIME);
        record.set(index, value);
    }

    public Time getTime(int index) {
        validIndexAndDataType(index, TypeName.TIME);
        return (Time) record.get(index);
    }

    public void setTimestamp(int index, Timestamp value) {
        validIndexAndDataType(index, TIMESTAMP);
        record.set(index, value);
    }

    public Timestamp getTimestamp(int index) {
        validIndexAndDataType(index, TIMESTAMP);
        return (Timestamp) record.get(index);
    }

    public void setString(int index, String value) {
        validIndexAndDataType(index, STRING);
        record.set(index, value);
    }

    public String getString(int index) {
        validIndexAndDataType(index, STRING);
        return (String) record.get(index);
    }

    public void setDecimal(int index, BigDecimal value) {
        validIndexAndDataType(index, DECIMAL);
        record.set(index, value);
    }

    public BigDecimal getDecimal(int index) {
        validIndexAndDataType(index, DECIMAL);
        return (BigDecimal) record.get(index);
    }

    public void setBinary(int index, byte[] value) {
        validIndexAndDataType(index, BINARY);
        record.set(index, value);
    }

    public byte[] getBinary(int index) {
        validIndexAndDataType(index, BINARY);
        return (byte[]) record.get(index);
    }


    private void validIndexAndDataType(int index, TypeName typeName){
        // Only the upper bound is tested: with 3 columns, index 3 throws Index exceed.
        if(index >= schema.size()){
            throw new IllegalArgumentException("Index exceed");
        }
        // The column's type name is mapped through TypeName.fromName and compared by identity, so
        // getBigint on a column that maps to INT throws even though the value could widen.
        if(TypeName.fromName(schema.get(index).getType().getName()) != typeName){
            throw new IllegalArgumentException("Incorrect data type");
        }
    }

    public List<Column> getSchema() {
        return schema;
    }

    /**
     * Returns the live list, so changes made through it bypass the index and type checks.
     */
    public List<Object> getRecord() {
        return record;
    }

    public void setRecord(List<Object> record){
        this.record = record;
    }

}
