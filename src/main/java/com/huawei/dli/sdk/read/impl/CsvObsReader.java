/*
 * Reads CSV objects from OBS one after another and turns each record into a Row typed by the
 * result schema. The constructor fixes the parser settings and sets the function ReaderBase uses
 * to turn each object's stream into a record iterator. read moves to the next object when the
 * current one runs out, takes a record with reconnect retries and converts each field by its
 * column type, with a sentinel string standing for null.
 */
package com.huawei.dli.sdk.read.impl;

import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Row;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType;
import com.huawei.dli.sdk.util.DateFormatUtils;
import com.huawei.dli.sdk.util.ObsProxy;
import com.taldenex.sdk.core.utils.JsonUtils;
import com.obs.services.model.ObsObject;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.ResultIterator;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.UnescapedQuoteHandling;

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
     * Set as the parser's null value and checked by isNull, which keeps null fields apart from
     * fields given the empty value below.
     */
    private static final String NULL_VALUE_FOR_CSV = "\u00A0\b\uFEFF";

    public CsvObsReader(ObsProxy obsProxy, List<ObsObject> objects, List<Column> resultSchema) {
        super(obsProxy, resultSchema, objects);
        CsvParserSettings parserSettings = new CsvParserSettings();
        // Comma-separated, double-quoted fields, with a backslash escaping a quote inside a quoted
        // field.
        parserSettings.getFormat().setDelimiter(',');
        parserSettings.getFormat().setQuote('\"');
        parserSettings.getFormat().setQuoteEscape('\\');
        // Treat backslash as escape for quote
        parserSettings.getFormat().setComment('\0');
        // Only a newline ends a record, and leading and trailing spaces stay part of the value.
        parserSettings.getFormat().setLineSeparator("\n");
        parserSettings.setIgnoreLeadingWhitespaces(false);
        parserSettings.setIgnoreTrailingWhitespaces(false);
        parserSettings.setReadInputOnSeparateThread(false);
        // Blank lines are skipped, so they never reach the column count check in updateRow.
        parserSettings.setSkipEmptyLines(true);
        // Avoid null value error
        parserSettings.setNullValue(NULL_VALUE_FOR_CSV);
        // Supply empty value.
        parserSettings.setEmptyValue("");

        // Avoid throw exception when content length larger than 4096 chars.
        parserSettings.setMaxCharsPerColumn(-1);

        // Disable error throw following by unquote content, by default, parser will throw when quoted content is not
        // the suffix of the line
        parserSettings.setUnescapedQuoteHandling(UnescapedQuoteHandling.STOP_AT_DELIMITER);

        // ReaderBase applies this to each object's stream; each call builds a new parser over the
        // same settings and decodes UTF-8.
        toIterFunc = inputStream -> new CsvParser(parserSettings)
            .iterate(inputStream, StandardCharsets.UTF_8)
            .iterator();
    }

    @Override
    public Row read() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The reader state is closed");
        }

        // When the current object is exhausted, move on to the next one, passing over objects that
        // hold no rows. Null is returned once no object remains.
        while (iterator != null && !iterator.hasNext() && nextIterIdx < totalIter) {
            // readRecordsPerIter still holds the count for the object just finished, since
            // getNextIterator resets it.
            log.info("Read {} records from pre iterator", readRecordsPerIter);
            iterator = getNextIterator();
        }

        if (iterator != null && iterator.hasNext()) {
            String[] values = readWithRetry();
            Row row = new Row(resultSchema);
            updateRow(values, row);
            return row;
        } else {
            return null;
        }
    }

    private String[] readWithRetry() throws DLIException {
        // Up to five attempts; each failure reopens the current object and skips the records
        // already returned from it. readRecordsPerIter grows only after a successful next, so
        // after 3 records a failing 4th read reopens, skips 3 and retries the 4th.
        for (int i = 0; i < MAX_RECONNECT_NUM; i++) {
            try {
                String[] values = iterator.next();
                readRecordsPerIter++;
                return values;
            } catch (Exception e) {
                log.warn("Get record failed, may be connection closed by obs, so reconnect it!!!", e);
                reconnectAndSkipHandled();
            }
        }
        throw new DLIException("Failed to read value with retry");
    }

    private void updateRow(String[] values, Row row) throws DLIException {
        // Every record needs exactly one value per column; a 3-column schema with the line a,b
        // gives 2 values, which are logged before the throw.
        if (values.length != row.getSchema().size()) {
            String msg = String.format("Data value size: %s not match column size: %s", values.length,
                row.getSchema().size());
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

    private void updateCol(Row row, int i, DataType dataType, String data) throws DLIException {
        // Text that does not parse for its type, such as abc for INT, throws an unchecked
        // exception from the conversion rather than a DLIException.
        DataType.TypeName typeName = DataType.TypeName.fromName(dataType.getName());
        switch (typeName) {
            case VOID:
                row.setObject(i, null, DataType.TypeName.VOID);
                break;
            case BOOLEAN:
                // Boolean.valueOf gives true only for true in any letter case; any other text is
                // false.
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
                // BigDecimal keeps the scale written in the text, so 1.50 keeps two decimals.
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
                // The field holds Base64 text; invalid Base64 throws IllegalArgumentException.
                row.setBinary(i, isNull(data) ? null : Base64.getDecoder().decode(data));
                break;
            case ARRAY:
                // ARRAY, MAP and STRUCT fields hold JSON text, parsed to a List or a Map.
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
        // True while any object is still unopened, even if it holds no records, so read can then
        // return null; ProducerTask in CachedResultSet skips such nulls.
        return (iterator != null && iterator.hasNext()) || nextIterIdx < totalIter;
    }
}
