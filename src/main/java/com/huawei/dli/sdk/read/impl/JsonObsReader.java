/*
 * Reads JSON Lines objects from OBS one object after another, treating each line as a JSON object
 * and filling a Row by matching its keys to the schema's column names. The stream-to-iterator
 * function from ReaderBase yields lines. read and hasNext both run inside a retry loop that, on
 * any failure, reopens the current object and skips rows already returned. A column whose key is
 * missing or holds JSON null gets null.
 */
package com.huawei.dli.sdk.read.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Row;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType;
import com.huawei.dli.sdk.util.DateFormatUtils;
import com.huawei.dli.sdk.util.ObsProxy;
import com.obs.services.model.ObsObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonObsReader extends ReaderBase<LineIterator> {
    private static final Logger log = LoggerFactory.getLogger(JsonObsReader.class);

    /**
     * Converts nested arrays and objects into plain Java List and Map values.
     */
    private static final Gson GSON = new Gson();

    public JsonObsReader(ObsProxy obsProxy, List<ObsObject> objects, List<Column> resultSchema) {
        super(obsProxy, resultSchema, objects);
        // Each object's stream becomes a UTF-8 line iterator, so each line must hold one JSON
        // value.
        toIterFunc = inputStream -> IOUtils.lineIterator(inputStream, StandardCharsets.UTF_8);
    }

    @Override
    public Row read() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The reader state is closed");
        }

        // Any exception, including one from a malformed line, leads to a reconnect. Since
        // readRecordsPerIter grows only after updateRow succeeds, a bad line is read again on each
        // of the five attempts, and the read then fails with the retry error.
        for (int i = 0; i < MAX_RECONNECT_NUM; i++) {
            try {
                // Objects with no lines are passed over. An empty object list leaves no iterator.
                while (iterator != null && !iterator.hasNext() && nextIterIdx < totalIter) {
                    log.info("Read {} records from pre iterator", readRecordsPerIter);
                    iterator = getNextIterator();
                }

                if (iterator != null && iterator.hasNext()) {
                    String line = iterator.next();
                    Row row = new Row(resultSchema);
                    updateRow(line, row);
                    // Counted only after the row is built, so a reconnect skips exactly the rows
                    // already returned.
                    readRecordsPerIter++;
                    return row;
                }

                // No object is left to read.
                return null;
            } catch (Exception e) {
                log.warn("Get record failed, may be connection closed by obs, so reconnect it!!!", e);
                reconnectAndSkipHandled();
            }
        }

        throw new DLIException("Failed to read value with retry");
    }

    private void updateRow(String jsonStr, Row row) throws DLIException {
        // A line that is not a JSON object throws here.
        JsonObject jsonObject = JsonParser.parseString(jsonStr).getAsJsonObject();
        List<Column> columns = row.getSchema();
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            String colNameInFile = column.getName();
            JsonElement jsonElement = null;
            // Keys match column names exactly; keys with no matching column are ignored.
            if (jsonObject.has(colNameInFile)) {
                jsonElement = jsonObject.get(colNameInFile);
            } else {
                log.debug("Missing data for column: {}", column.getName());
            }
            updateCol(row, i, column.getType(), jsonElement);
        }
    }

    private void updateCol(Row row, int i, DataType dataType, JsonElement element) throws DLIException {
        DataType.TypeName typeName = DataType.TypeName.fromName(dataType.getName());
        switch (typeName) {
            case VOID:
                row.setObject(i, null, DataType.TypeName.VOID);
                break;
            case BOOLEAN:
                row.setBoolean(i, isNull(element) ? null : element.getAsBoolean());
                break;
            case TINYINT:
                row.setTinyint(i, isNull(element) ? null : element.getAsByte());
                break;
            case SMALLINT:
                row.setSmallint(i, isNull(element) ? null : element.getAsShort());
                break;
            case INT:
                // Gson's primitive getters also parse quoted text, so "5" fills an INT column,
                // while text that is not a number throws.
                row.setInt(i, isNull(element) ? null : element.getAsInt());
                break;
            case BIGINT:
                row.setBigint(i, isNull(element) ? null : element.getAsLong());
                break;
            case FLOAT:
                row.setFloat(i, isNull(element) ? null : element.getAsFloat());
                break;
            case REAL:
                row.setReal(i, isNull(element) ? null : element.getAsFloat());
                break;
            case DOUBLE:
                row.setDouble(i, isNull(element) ? null : element.getAsDouble());
                break;
            case DECIMAL:
                row.setDecimal(i, isNull(element) ? null : element.getAsBigDecimal());
                break;
            case STRING:
                row.setString(i, isNull(element) ? null : element.getAsString());
                break;
            case DATE:
                // Temporal columns take the value's text and parse it with DateFormatUtils.
                row.setDate(i, isNull(element) ? null : DateFormatUtils.getDate(element.getAsString(), null, null));
                break;
            case TIME:
                row.setTime(i, isNull(element) ? null : DateFormatUtils.getTime(element.getAsString(), null, null));
                break;
            case TIMESTAMP:
                row.setTimestamp(i,
                    isNull(element) ? null : DateFormatUtils.getTimestamp(element.getAsString(), null, null));
                break;
            case BINARY:
                row.setBinary(i, isNull(element) ? null : Base64.getDecoder().decode(element.getAsString()));
                break;
            case ARRAY:
                // Must be a JSON array; Gson turns its numbers into Double by default.
                row.getRecord().set(i, isNull(element) ? null : GSON.fromJson(element.getAsJsonArray(), List.class));
                break;
            case MAP:
            case STRUCT:
                // Must be a JSON object, converted to a Map with string keys.
                row.getRecord().set(i, isNull(element) ? null : GSON.fromJson(element.getAsJsonObject(), Map.class));
                break;
            default:
                throw new IllegalArgumentException("Unsupported data type: " + dataType.getName());
        }
    }

    private boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    @Override
    public boolean hasNext() throws DLIException {
        // On a line iterator, hasNext reads ahead, so it can fail on a dropped connection; each
        // failure reopens the object and skips handled rows before asking again.
        for (int i = 0; i < MAX_RECONNECT_NUM; i++) {
            try {
                return (iterator != null && iterator.hasNext()) || nextIterIdx < totalIter;
            } catch (Exception e) {
                log.warn("Get record failed, may be connection closed by obs, so reconnect it!!!", e);
                reconnectAndSkipHandled();
            }
        }
        throw new IllegalStateException("Should not reach this");
    }
}
