/*
 * Abstract base of the column data types, each able to give its SQL-form name, plus the enum of
 * type kinds that the parser maps raw type words onto. PrimitiveType stores the enum constant's
 * name in the shared name field, while ArrayType builds its name from its element type.
 */
package com.huawei.dli.sdk.meta.types;

import java.util.Locale;

public abstract class DataType {
    /**
     * Set by PrimitiveType to the enum constant name, such as "DECIMAL"; ArrayType does not assign
     * it.
     */
    protected String name;

    /**
     * Name of the type in SQL form, e.g. {@code array<int>}.
     *
     * @return the type name
     */
    public abstract String getName();

    public enum TypeName {
        BOOLEAN,
        TINYINT,
        SMALLINT,
        INT,
        BIGINT,
        FLOAT,
        REAL,
        DOUBLE,
        DECIMAL,
        DATE,
        TIME,
        TIMESTAMP,
        STRING,
        CHAR,
        VARCHAR,
        BINARY,
        ARRAY,
        MAP,
        STRUCT,
        VOID;

        /**
         * Case-insensitive mapping from a type word to its kind. Aliases such as long or integer
         * share one kind, and parameterized kinds match by prefix, so decimal and decimal(10,2)
         * both give DECIMAL.
         */
        public static TypeName fromName(String name) {
            // Locale.ROOT keeps lower-casing independent of the default locale; a null name fails
            // here with NullPointerException.
            name = name.toLowerCase(Locale.ROOT);
            if (name.equals("boolean")) {
                return BOOLEAN;
            } else if (name.equals("tinyint") || name.equals("byte")) {
                return TINYINT;
            } else if (name.equals("smallint") || name.equals("short")) {
                return SMALLINT;
            } else if (name.equals("int") || name.equals("integer")) {
                return INT;
            } else if (name.equals("bigint") || name.equals("long")) {
                return BIGINT;
            } else if (name.equals("float")) {
                return FLOAT;
            } else if (name.equals("real")) {
                return REAL;
            } else if (name.equals("double")) {
                return DOUBLE;
            } else if (name.startsWith("decimal")) {
                return DECIMAL;
            } else if (name.equals("date")) {
                return DATE;
            } else if (name.equals("time")) {
                return TIME;
            } else if (name.equals("timestamp")) {
                return TIMESTAMP;
            } else if (name.equals("string")) {
                return STRING;
            } else if (name.startsWith("char")) {
                return CHAR;
            } else if (name.startsWith("varchar")) {
                return VARCHAR;
            } else if (name.equals("binary") || name.equals("varbinary")) {
                return BINARY;
            } else if (name.startsWith("array")) {
                return ARRAY;
            } else if (name.startsWith("map")) {
                return MAP;
            } else if (name.startsWith("struct") || name.startsWith("row")) {
                return STRUCT;
            } else if (name.equals("void") || name.equals("null")) {
                return VOID;
            } else {
                // Any word not matched above, for example uuid, is rejected.
                throw new IllegalArgumentException("Unsupported data type: " + name);
            }
        }
    }
}
