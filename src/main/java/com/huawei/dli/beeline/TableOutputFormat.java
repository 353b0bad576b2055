package com.huawei.dli.beeline;

import org.apache.commons.lang3.StringUtils;

import java.io.PrintStream;

/**
 * Prints rows as a text table: a border line above and below the header row and after the last row.
 */
class TableOutputFormat implements OutputFormat {
    private final PrintStream out;

    TableOutputFormat(PrintStream out) {
        this.out = out;
    }

    /**
     * Returns the number of rows printed, the header not counted.
     */
    @Override
    public int print(Rows rows) {
        int count = 0;
        String border = null;
        while (rows.hasNext()) {
            Rows.Row row = (Rows.Row) rows.next();
            if (border == null) {
                border = border(row);
                out.println(border);
                out.println(line(row));
                out.println(border);
            } else {
                out.println(line(row));
                count++;
            }
        }
        if (border != null) {
            out.println(border);
        }
        return count;
    }

    private static String border(Rows.Row row) {
        StringBuilder sb = new StringBuilder("+");
        for (int size : row.sizes) {
            sb.append(StringUtils.repeat('-', size + 2)).append('+');
        }
        return sb.toString();
    }

    private static String line(Rows.Row row) {
        StringBuilder sb = new StringBuilder("|");
        for (int i = 0; i < row.values.length; i++) {
            sb.append(' ').append(StringUtils.rightPad(row.values[i], row.sizes[i])).append(" |");
        }
        return sb.toString();
    }
}
