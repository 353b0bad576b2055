/*
 * Converts each Row into a newline-terminated JSON object, buffers the UTF-8 bytes in fixed-size
 * DataBlocks, and sends the buffered blocks through ObsProxy.appendObject to one OBS object per
 * part. write fills the current block and calls flush when a block overflows or a row is larger
 * than a block. flush sends data only when more than one block is buffered. close sends whatever
 * remains and then sets the closed flag, after which write, flush and close all throw.
 * appendObjResult carries the open part's key and next offset from one send to the next, until
 * that part grows past the file limit.
 */
package com.huawei.dli.sdk.write.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Row;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType;
import com.huawei.dli.sdk.util.ObsProxy;
import com.huawei.dli.sdk.write.DataBlock;
import com.huawei.dli.sdk.write.Writer;
import com.taldenex.sdk.core.utils.JsonUtils;
import com.obs.services.model.AppendObjectResult;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the json data writer to obs
 */
public class JsonObsWriter implements Writer {
    private static final Logger log = LoggerFactory.getLogger(JsonObsWriter.class);
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance of these three
     * formats; the ZZ pattern adds a numeric zone offset to time and timestamp values.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
    private static final ThreadLocal<DateFormat> TIMESTAMP_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZZ"));
    private static final ThreadLocal<DateFormat> TIME_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss.SSSZZ"));

    /**
     * default max size of one block's data
     */
    private static final int DATA_BLOCK_SIZE = 8388608;

    /**
     * default max size of one file
     */
    private static final long MAX_SIZE_PER_FILE = 134217728L;

    /**
     * wrapper of obs client
     */
    private final ObsProxy obsProxy;

    /**
     * obs bucket name
     */
    private final String bucketName;

    /**
     * the file prefix
     */
    private final String objectPrefix;

    /**
     * the data to write to obs
     */
    private final ArrayList<DataBlock> dataBlocks = new ArrayList<>();

    /**
     * the data block for writing
     */
    private DataBlock dataBlock = null;

    /**
     * append result, holds the object key and next position of the current file
     */
    private AppendObjectResult appendObjResult;

    /**
     * Set only after close has written successfully.
     */
    private boolean closed = false;

    /**
     * JsonObsWriter
     *
     * @param obsProxy  the obs client
     * @param dataPath  the data prefix
     */
    public JsonObsWriter(ObsProxy obsProxy, String dataPath) {
        this.obsProxy = obsProxy;
        // Bucket and prefix are derived once from dataPath and reused for every part file this
        // writer creates.
        this.bucketName = obsProxy.getBucketName(dataPath);
        this.objectPrefix = obsProxy.getObjectPrefix(dataPath);
    }

    @Override
    public void write(Row row) throws DLIException {
        if (closed) {
            throw new IllegalStateException("The writer state is closed");
        }

        // Conversion happens before any buffering, so a row with an unsupported column type throws
        // without changing the buffered blocks.
        String rowStr = toJsonString(row);
        byte[] rowByteArr = rowStr.getBytes(StandardCharsets.UTF_8);

        // A row larger than a standard block gets its own block of exactly its size. If that block
        // is the only one buffered, flush writes nothing, and the row waits for a later flush or
        // close.
        if (rowByteArr.length > DATA_BLOCK_SIZE) {
            // oversize, single row exceeds data block size
            log.info("Create new data block as row length: {} exceed data block size: {}", rowByteArr.length,
                DATA_BLOCK_SIZE);
            DataBlock dataBlockInfo = new DataBlock(rowByteArr.length);
            dataBlockInfo.appendData(rowByteArr);
            dataBlocks.add(dataBlockInfo);
            flush();
            return;
        }
        // dataBlock is null before the first row and again after every successful writeDataBlocks.
        if (dataBlock == null) {
            log.info("Create new data block as data block not init");
            dataBlock = new DataBlock(DATA_BLOCK_SIZE);
            dataBlocks.add(dataBlock);
        }
        try {
            // DataBlock.appendData throws NegativeArraySizeException when the row does not fit,
            // and this code uses that as the block-full signal. For example, a block holding
            // 8,388,000 bytes cannot take a 1,000-byte row (8,389,000 > 8,388,608). The row then
            // goes into a fresh block; it always fits there because the check above limits it to
            // DATA_BLOCK_SIZE. The list then holds at least two blocks, so the flush call writes
            // them all.
            dataBlock.appendData(rowByteArr);
        } catch (NegativeArraySizeException e) {
            // current data block is full, start a new one
            log.info("Create new data block as current data block is overflows");
            dataBlock = new DataBlock(DATA_BLOCK_SIZE);
            dataBlocks.add(dataBlock);
            dataBlock.appendData(rowByteArr);
            flush();
        }
    }

    /**
     * The loop index i is the schema position and is passed unchanged to the Row getters, so
     * skipping partition columns removes them from the JSON without shifting the other columns.
     */
    private String toJsonString(Row row) {
        JsonObject jsonObj = new JsonObject();
        List<Column> schema = row.getSchema();
        for (int i = 0; i < schema.size(); i++) {
            if (schema.get(i).isPartitionColumn()) {
                continue;
            }
            String colName = schema.get(i).getName();
            DataType dataType = schema.get(i).getType();
            DataType.TypeName typeName = DataType.TypeName.fromName(dataType.getName());
            switch (typeName) {
                case BOOLEAN:
                    jsonObj.addProperty(colName, row.getBoolean(i));
                    break;
                case TINYINT:
                    jsonObj.addProperty(colName, row.getTinyint(i));
                    break;
                case SMALLINT:
                    jsonObj.addProperty(colName, row.getSmallint(i));
                    break;
                case INT:
                    jsonObj.addProperty(colName, row.getInt(i));
                    break;
                case BIGINT:
                    jsonObj.addProperty(colName, row.getBigint(i));
                    break;
                case FLOAT:
                    jsonObj.addProperty(colName, row.getFloat(i));
                    break;
                case REAL:
                    jsonObj.addProperty(colName, row.getReal(i));
                    break;
                case DOUBLE:
                    jsonObj.addProperty(colName, row.getDouble(i));
                    break;
                case DECIMAL:
                    jsonObj.addProperty(colName, row.getDecimal(i));
                    break;
                case STRING:
                    jsonObj.addProperty(colName, row.getString(i));
                    break;
                case DATE:
                    Date dateValue = row.getDate(i);
                    // For date, time, timestamp and binary values, a null value is passed as a
                    // null string, which Gson's addProperty stores as JSON null.
                    jsonObj.addProperty(colName, dateValue == null ? null :  DATE_FORMAT.get().format(dateValue));
                    break;
                case TIME:
                    Time timeValue = row.getTime(i);
                    jsonObj.addProperty(colName, timeValue == null ? null :  TIME_FORMAT.get().format(timeValue));
                    break;
                case TIMESTAMP:
                    Timestamp timestampValue = row.getTimestamp(i);
                    jsonObj.addProperty(colName, timestampValue == null ? null :  TIMESTAMP_FORMAT.get().format(timestampValue));
                    break;
                case BINARY:
                    byte[] binaryValue = row.getBinary(i);
                    jsonObj.addProperty(colName, binaryValue == null ? null :  Base64.getEncoder().encodeToString(binaryValue));
                    break;
                case ARRAY:
                case MAP:
                case STRUCT:
                    // Nested values are serialized with JsonUtils and parsed back, so they are
                    // embedded as JSON structures rather than as quoted strings.
                    JsonElement elem = JsonParser.parseString(JsonUtils.toJSON(row.getRecord().get(i)));
                    jsonObj.add(colName, elem);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported data type: " + dataType.getName());
            }
        }
        // JsonObject prints compact single-line JSON, so the trailing newline gives one record per
        // line.
        return jsonObj + "\n";
    }

    @Override
    public void flush() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The writer state is closed");
        }
        // More than one buffered block means a block has overflowed or an oversized row was added.
        // A single partly filled block is kept in memory instead.
        if (dataBlocks.size() > 1) {
            writeDataBlocks();
        } else {
            log.info("No need to flush data as not full");
        }
    }

    @Override
    public void close() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The writer state is closed");
        }
        // Unlike flush, this writes even one partly filled block. If writing throws, closed stays
        // false and close can be called again.
        writeDataBlocks();
        closed = true;
    }

    private void writeDataBlocks() throws DLIException {
        if (dataBlocks.isEmpty()) {
            log.info("There is not data blocks to write");
        } else {
            // There is no open part at the first write or after the previous part passed
            // MAX_SIZE_PER_FILE, so a new key of the form prefix/part-<random UUID>.json is used.
            if (this.appendObjResult == null) {    // create new object
                String objKey = objectPrefix + String.format("/part-%s.json", UUID.randomUUID());
                log.info("Flush {} data blocks to {}", dataBlocks.size(), objKey);
                this.appendObjResult = checkAppended(obsProxy.appendObject(bucketName, objKey, dataBlocks));
            } else { // append
                log.info("Append {} data blocks to {}", dataBlocks.size(), this.appendObjResult.getObjectKey());
                // Continues the existing part at the offset returned by the previous append.
                this.appendObjResult = checkAppended(obsProxy.appendObject(bucketName,
                    this.appendObjResult.getObjectKey(), this.appendObjResult.getNextPosition(), this.dataBlocks));
                // current file size has reached the excepted value, reset the appendObjResult
                if (this.appendObjResult.getNextPosition() > MAX_SIZE_PER_FILE) {
                    log.info("Current file size has reached the excepted value");
                    // The check runs only after appending, so a part can exceed the limit by up to
                    // one batch. For example, a part at 125 MiB that receives 8 MiB reaches 133
                    // MiB and is then closed off, and the next write starts a new part.
                    this.appendObjResult = null;
                }
            }

            // reset data blocks
            this.dataBlock = null;
            // This point is reached only after a successful append. A failure in checkAppended
            // leaves the blocks and the current dataBlock untouched.
            this.dataBlocks.clear();
        }
    }

    /**
     * Null means the append retries ran out. Throwing keeps the blocks buffered and the current
     * object unchanged, so a later flush or close tries again.
     */
    private static AppendObjectResult checkAppended(AppendObjectResult result) throws DLIException {
        if (result == null) {
            throw new DLIException("Failed to append data blocks to obs after retries");
        }
        return result;
    }
}
