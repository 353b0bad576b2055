/*
 * Reads rows from a sequence of CSV objects stored in OBS and turns each line into a typed Row
 * that follows the result schema. The constructor fixes the parser settings and supplies a
 * function that wraps each object's stream in a CsvParser iterator. read moves from one object to
 * the next when the current iterator runs dry, fetches a record with retries, and converts each
 * cell through updateCol by its column type. A fixed marker string separates null cells from empty
 * strings through parsing and conversion.
 */
package com.huawei.dli.sdk.read.impl;

import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Row;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType;
import com.huawei.dli.sdk.meta.types.DataType.TypeName;
import com.huawei.dli.sdk.util.DateFormatUtils;
import com.huawei.dli.sdk.util.ObsProxy;
import com.taldenex.sdk.core.utils.JsonUtils;
import com.obs.services.model.ObsObject;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.ResultIterator;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.UnescapedQuoteHandling;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvObsReader extends ReaderBase<ResultIterator<String[], ParsingContext>> {
    private static final Logger log = LoggerFactory.getLogger(CsvObsReader.class);

    /**
     * Null cells come out of the parser as this marker, and isNull compares against it. Parsing
     * alone therefore cannot turn text such as "null" into a Java null.
     */
    private static final String NULL_VALUE_FOR_CSV = "\u00A0\b\uFEFF";

    public CsvObsReader(ObsProxy obsProxy, List<ObsObject> objects, List<Column> resultSchema) {
        super(obsProxy, resultSchema, objects);

        CsvParserSettings parserSettings = new CsvParserSettings();
        parserSettings.getFormat().setDelimiter(',');
        parserSettings.getFormat().setQuote('\"');
        // A backslash escapes a quote inside a quoted value, so "a\"b" reads as a"b.
        parserSettings.getFormat().setQuoteEscape('\\');
        parserSettings.getFormat().setComment('\0'); // disable comment processing
        parserSettings.getFormat().setLineSeparator("\n");
        // Leading and trailing whitespace is kept, so " x " stays three characters long.
        parserSettings.setIgnoreLeadingWhitespaces(false);
        parserSettings.setIgnoreTrailingWhitespaces(false);

        // Input is read on the calling thread, so stream failures surface from iterator.next()
        // inside readWithRetry, where they are retried.
        parserSettings.setReadInputOnSeparateThread(false);

        // Blank lines produce no record, so they never reach the column count check in updateRow.
        parserSettings.setSkipEmptyLines(true);
        // special marker for null, so that values 'null' and 'NULL' stay as original
        parserSettings.setNullValue(NULL_VALUE_FOR_CSV);
        // An unquoted empty field becomes the null marker and a quoted one becomes an empty
        // string: in the line a,,"" the second cell is null and the third is "".
        parserSettings.setEmptyValue("");
        // -1 removes the per-column length limit, so very long values are not cut off or rejected.
        parserSettings.setMaxCharsPerColumn(-1);
        // A stray quote inside a quoted value does not end the parse; the value runs on to the
        // next delimiter.
        parserSettings.setUnescapedQuoteHandling(UnescapedQuoteHandling.STOP_AT_DELIMITER);
        // The settings are shared, but each stream gets its own parser. Every object is parsed
        // from its own start, with UTF-8 decoding.
        toIterFunc = (InputStream inputStream) -> new CsvParser(parserSettings)
                .iterate(inputStream, StandardCharsets.UTF_8).iterator();
    }

    @Override
    public Row read() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The reader state is closed");
        }
        // When the current object is exhausted, this logs its record count and opens the next
        // object's iterator, passing over objects that hold no rows.
        while (iterator != null && !iterator.hasNext() && nextIterIdx < totalIter) {
            log.info("Read {} records from pre iterator", readRecordsPerIter);
            iterator = getNextIterator();
        }
        // Returning null marks the end of data. It also happens when hasNext reported true but
        // every remaining object held no rows.
        if (iterator == null || !iterator.hasNext()) {
            return null;
        }
        String[] values = readWithRetry(); // get next value from csv file
        Row row = new Row(resultSchema); // data value to row
        updateRow(values, row);
        return row;
    }

    /**
     * Up to 5 attempts are made. After each failed attempt reconnectAndSkipHandled runs before the
     * next one. readRecordsPerIter counts only successful reads, and 5 failures in a row raise
     * DLIException.
     */
    private String[] readWithRetry() throws DLIException {
        int times = 0;
        while (times < 5) {
            try {
                String[] values = iterator.next();
                readRecordsPerIter++;
                return values;
            } catch (Exception e) {
                log.warn("Get record failed, may be connection closed by obs, so reconnect it!!!", e);
                reconnectAndSkipHandled();
                times++;
            }
        }
        throw new DLIException("Failed to read value with retry");
    }

    private void updateRow(String[] values, Row row) throws DLIException {
        // Every line must have exactly as many cells as the schema has columns. On a mismatch each
        // parsed cell is logged before the exception, so a row that split wrongly on an embedded
        // comma can be inspected.
        if (values.length != row.getSchema().size()) {
            String msg = String.format(
                "Data value size: %s not match column size: %s", values.length, row.getSchema().size());
            log.error("{}, and data after parse details:", msg);
            for (String data : values) {
                log.error("\t{}", data);
            }
            throw new DLIException(msg);
        }
        List<Column> columns = row.getSchema();
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            updateCol(row, i, column.getType(), values[i]);
        }
    }

    /**
     * A null marker becomes null for every type. Other text is parsed by the column type, so "12"
     * in an INT column gives Integer 12, while "1.5" there throws NumberFormatException. BINARY
     * cells are Base64 text, and ARRAY, MAP and STRUCT cells are JSON stored straight into the
     * record as a List or Map.
     */
    private void updateCol(Row row, int i, DataType dataType, String data) throws DLIException {
        TypeName typeName = TypeName.fromName(dataType.getName());
        switch (typeName) {
            case VOID:
                // VOID columns ignore the cell text and always store null.
                row.setObject(i, null, TypeName.VOID);
                break;
            case BOOLEAN:
                row.setBoolean(i, isNull(data) ? null : Boolean.valueOf(data));
                break;
            case TINYINT:
                row.setTinyint(i, isNull(data) ? null : Byte.valueOf(data));
                break;
            case SMALLINT:
                row.setSmallint(i, isNull(data) ? null : Short.valueOf(data));
                break;
            case INT:
                row.setInt(i, isNull(data) ? null : Integer.valueOf(data));
                break;
            case BIGINT:
                row.setBigint(i, isNull(data) ? null : Long.valueOf(data));
                break;
            case FLOAT:
                row.setFloat(i, isNull(data) ? null : Float.valueOf(data));
                break;
            case REAL:
                row.setReal(i, isNull(data) ? null : Float.valueOf(data));
                break;
            case DOUBLE:
                row.setDouble(i, isNull(data) ? null : Double.valueOf(data));
                break;
            case DECIMAL:
                row.setDecimal(i, isNull(data) ? null : new BigDecimal(data));
                break;
            case STRING:
                row.setString(i, isNull(data) ? null : data);
                break;
            case DATE:
                row.setDate(i, isNull(data) ? null : DateFormatUtils.getDate(data, null, null));
                break;
            case TIME:
                row.setTime(i, isNull(data) ? null : DateFormatUtils.getTime(data, null, null));
                break;
            case TIMESTAMP:
                row.setTimestamp(i, isNull(data) ? null : DateFormatUtils.getTimestamp(data, null, null));
                break;
            case BINARY:
                row.setBinary(i, isNull(data) ? null : Base64.getDecoder().decode(data));
                break;
            case ARRAY:
                row.getRecord().set(i, isNull(data) ? null : JsonUtils.toObject(data, List.class));
                break;
            case MAP:
            case STRUCT:
                row.getRecord().set(i, isNull(data) ? null : JsonUtils.toObject(data, Map.class));
                break;
            default:
                throw new IllegalArgumentException("Unsupported data type: " + dataType.getName());
        }
    }

    private boolean isNull(String data) {
        return data == null || data.equals(NULL_VALUE_FOR_CSV);
    }

    @Override
    public boolean hasNext() throws DLIException {
        // True while the current object has records or more objects wait to be opened. Remaining
        // objects may still be empty, so read can return null even after this returned true.
        return (iterator != null && iterator.hasNext()) || (nextIterIdx < totalIter);
    }
}
