package com.huawei.dli.beeline;

import com.google.common.base.Optional;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the header row and then up to limit rows of the result set before they are printed.
 */
class BufferedRows extends Rows {
    private final List<Row> list = new ArrayList<>();
    private final Iterator<Row> iterator;

    BufferedRows(BeeLine beeLine, ResultSet rs, Optional<Integer> limit) throws SQLException {
        super(beeLine, rs);
        list.add(new Row(true));
        int max = limit.get();
        while (list.size() - 1 < max && rs.next()) {
            list.add(new Row(false));
        }
        iterator = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        return iterator.next();
    }

    /**
     * Gives every row the width of the widest value of each column.
     */
    void normalizeWidths() {
        int[] max = new int[list.get(0).sizes.length];
        for (Row row : list) {
            for (int i = 0; i < max.length; i++) {
                max[i] = Math.max(max[i], row.sizes[i]);
            }
        }
        for (Row row : list) {
            System.arraycopy(max, 0, row.sizes, 0, max.length);
        }
    }
}
