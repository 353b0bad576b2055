package com.huawei.dli.beeline;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Rows that are printed while the result set is still being read, so that a long result is never held
 * in memory whole. {@link IncrementalRowsWithNormalization} reads them batch by batch.
 */
abstract class IncrementalRows extends Rows {
    IncrementalRows(BeeLine beeLine, ResultSet rs) throws SQLException {
        super(beeLine, rs);
    }
}
