package com.huawei.dli.beeline;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * The rows of a result set as printed: the first row holds the column labels, the others the values as
 * strings ("NULL" for null). Each row carries the column widths it is printed with.
 */
abstract class Rows implements Iterator<Object> {
    final BeeLine beeLine;
    final ResultSet rs;
    final ResultSetMetaData rsMeta;

    Rows(BeeLine beeLine, ResultSet rs) throws SQLException {
        this.beeLine = beeLine;
        this.rs = rs;
        this.rsMeta = rs.getMetaData();
    }

    class Row {
        final String[] values;
        final int[] sizes;

        /**
         * The header row, or else the row at the cursor of the result set.
         */
        Row(boolean header) throws SQLException {
            int count = rsMeta.getColumnCount();
            values = new String[count];
            sizes = new int[count];
            for (int i = 0; i < count; i++) {
                String value = header ? rsMeta.getColumnLabel(i + 1) : rs.getString(i + 1);
                values[i] = value == null ? "NULL" : value;
                sizes[i] = values[i].length();
            }
        }
    }
}
