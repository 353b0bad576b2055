package com.huawei.dli.beeline;

import com.google.common.base.Optional;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

/**
 * See {@link IncrementalRows} for motivation for using this class.
 * <p>
 * This class contains the core logic for {@link IncrementalRows}, with the key
 * property that all calls to {@code BeeLine.getColumnWidth} will be made
 * immediately, rather than on an as-needed basis.
 * </p>
 */
public class IncrementalRowsWithNormalization extends IncrementalRows {
    /**
     * Rows fetched per buffered batch, taken from the session options.
     */
    private final int incrementalBufferRows;
    private BufferedRows buffer;

    IncrementalRowsWithNormalization(BeeLine beeLine, ResultSet rs)
            throws SQLException, UnsupportedEncodingException {
        super(beeLine, rs);

        this.incrementalBufferRows = beeLine.getOpts().getIncrementalBufferRows();

        // Widths are normalized as soon as the buffer is built, so all column-width calls happen
        // here rather than while printing.
        this.buffer = new BufferedRows(beeLine, rs, Optional.of(incrementalBufferRows));
        this.buffer.normalizeWidths();
    }

    @Override
    public boolean hasNext() {
        // A drained buffer is refilled with the next batch of the result set, its header row skipped.
        if (!buffer.hasNext()) {
            try {
                buffer = new BufferedRows(beeLine, rs, Optional.of(incrementalBufferRows));
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            buffer.next();
            buffer.normalizeWidths();
        }
        return buffer.hasNext();
    }

    @Override
    public Object next() {
        // Throws per the Iterator contract instead of asking the buffer past its end.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return buffer.next();
    }
}
