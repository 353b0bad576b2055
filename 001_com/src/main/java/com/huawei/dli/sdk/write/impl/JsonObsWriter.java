/*
 * Serializes rows into newline-separated JSON objects and appends them to an object in OBS. write
 * turns each row into UTF-8 bytes and packs them into fixed-size in-memory blocks queued in
 * dataBlocks. flush and close hand that queue to writeDataBlocks, which streams every queued block
 * in one append call. The append result is kept so later writes continue the same object until it
 * passes the per-file size cap, after which a new part file with a random name is started. Once
 * close has run, write, flush and close all throw IllegalStateException.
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
import com.huawei.dli.sdk.write.IterableInputStream;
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
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写OBS，序列化为 json
 */
public class JsonObsWriter implements Writer {
    private static final Logger log = LoggerFactory.getLogger(JsonObsWriter.class);
    /**
     * Each thread gets its own SimpleDateFormat because that class is not thread-safe; the ZZ
     * pattern prints a zone offset such as +0800.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
    private static final ThreadLocal<DateFormat> TIMESTAMP_FORMAT =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZZ"));
    private static final ThreadLocal<DateFormat> TIME_FORMAT =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss.SSSZZ"));

    /**
     * Each regular block holds 8 MiB (8 * 1024 * 1024 bytes); a row larger than this gets a block
     * of exactly its own length instead.
     */
    private static final int DATA_BLOCK_SIZE = 8388608;
    /**
     * This 128 MiB cap per part file is checked only after an append, so a file can end up larger
     * than the cap by one flush's worth of data.
     */
    private static final long MAX_SIZE_PER_FILE = 134217728L;
    private final ObsProxy obsProxy;
    private final String bucketName;
    private final String objectPrefix;
    // 待写入 OBS 的数据块
    private final ArrayList<DataBlock> dataBlocks = new ArrayList<>();
    // 当前正在使用的 DataBlock
    private DataBlock dataBlock = null;
    /**
     * Holds the key and next write offset of the object being appended to; null means the next
     * write creates a new part file.
     */
    private AppendObjectResult appendObjResult;
    private boolean closed = false;

    /**
     * The bucket and key prefix are both derived from dataPath by the proxy, once, at
     * construction.
     */
    public JsonObsWriter(ObsProxy obsProxy, String dataPath) {
        this.obsProxy = obsProxy;
        this.bucketName = obsProxy.getBucketName(dataPath);
        this.objectPrefix = obsProxy.getObjectPrefix(dataPath);
    }

    @Override
    public void write(Row row) throws DLIException {
        if (closed) {
            throw new IllegalStateException("The writer state is closed");
        }
        String rowStr = toJsonString(row);
        byte[] rowByteArr = rowStr.getBytes(StandardCharsets.UTF_8);
        // An oversized row goes into its own block sized to fit it, queued after any existing
        // blocks; the flush that follows writes only if two or more blocks are then queued.
        if (rowByteArr.length > DATA_BLOCK_SIZE) {
            log.info(
                "Create new data block as row length: {} exceed data block size: {}",
                rowByteArr.length,
                DATA_BLOCK_SIZE);
            // 将当前行单独写成一个DataBlock
            DataBlock dataBlockInfo = new DataBlock(rowByteArr.length);
            dataBlockInfo.appendData(rowByteArr);
            dataBlocks.add(dataBlockInfo);
            flush();
            return;
        }
        // The first row after a write starts a fresh block, because writeDataBlocks resets
        // dataBlock to null.
        if (dataBlock == null) {
            log.info("Create new data block as data block not init");
            dataBlock = new DataBlock(DATA_BLOCK_SIZE);
            dataBlocks.add(dataBlock);
        }
        try {
            dataBlock.appendData(rowByteArr);
        } catch (NegativeArraySizeException e) {
            log.info("Create new data block as current data block is overflows");
            dataBlock = new DataBlock(DATA_BLOCK_SIZE);
            dataBlocks.add(dataBlock);
            dataBlock.appendData(rowByteArr);
            flush();
        }
    }

    private String toJsonString(Row row) {
        JsonObject jsonObj = new JsonObject();
        List<Column> schema = row.getSchema();
        // partition 列不写入 json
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
                    Date dtV = row.getDate(i);
                    // A null date, time or timestamp is passed as a null string, which Gson stores
                    // as a JSON null.
                    jsonObj.addProperty(colName, dtV == null ? null : DATE_FORMAT.get().format(dtV));
                    break;
                case TIME:
                    Time tV = row.getTime(i);
                    jsonObj.addProperty(colName, tV == null ? null : TIME_FORMAT.get().format(tV));
                    break;
                case TIMESTAMP:
                    Timestamp tsV = row.getTimestamp(i);
                    jsonObj.addProperty(
                        colName, tsV == null ? null : TIMESTAMP_FORMAT.get().format(tsV));
                    break;
                case BINARY:
                    byte[] binaryV = row.getBinary(i);
                    // Binary values are written as standard Base64 text, or as JSON null when
                    // absent.
                    jsonObj.addProperty(
                        colName, binaryV == null ? null : Base64.getEncoder().encodeToString(binaryV));
                    break;
                case ARRAY:
                case MAP:
                case STRUCT:
                    // 取该行值列表中 index 为 i 的元素，转 json 放上去
                    JsonElement elem = JsonParser.parseString(JsonUtils.toJSON(row.getRecord().get(i)));
                    jsonObj.add(colName, elem);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported data type: " + dataType.getName());
            }
        }
        // Gson's compact toString plus a newline gives one JSON object per line.
        return jsonObj + "\n";
    }

    @Override
    public void flush() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The writer state is closed");
        }
        // Only a queue of two or more blocks is written; a single, possibly partly filled block
        // waits for more rows or for close.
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
        // Unlike flush, close writes whatever is queued, even one partial block, before marking
        // the writer closed.
        writeDataBlocks();
        closed = true;
    }

    private void writeDataBlocks() {
        if (dataBlocks.isEmpty()) {
            log.info("There is not data blocks to write");
            return;
        }
        Iterator<DataBlock> iterator = dataBlocks.iterator();
        // The stream is built from each queued block's data and length in queue order, and it is
        // closed when the append finishes or fails.
        try (IterableInputStream<DataBlock> inputStream =
                 new IterableInputStream<>(iterator, DataBlock::getData, DataBlock::getLength)) {
            if (appendObjResult == null) {
                // 首次追加，创建文件
                String objKey = objectPrefix + String.format("/part-%s.json", UUID.randomUUID());
                log.info("Flush {} data blocks to {}", dataBlocks.size(), objKey);
                appendObjResult =
                    obsProxy.appendObject(this.bucketName, objKey, inputStream);
            } else {
                // 向已有文件追加，objectKey 使用上一次结果返回的值
                log.info(
                    "Append {} data blocks to {}", dataBlocks.size(), appendObjResult.getObjectKey());
                appendObjResult =
                    obsProxy.appendObject(
                        this.bucketName,
                        appendObjResult.getObjectKey(),
                        appendObjResult.getNextPosition(),
                        inputStream);
                // For example, appending 16 MiB of blocks to an object already at 120 MiB leaves
                // the next position at 136 MiB, which is over the cap, so the next write starts a
                // new file.
                if (appendObjResult.getNextPosition() > MAX_SIZE_PER_FILE) {
                    log.info("Current file size has reached the excepted value");
                    appendObjResult = null;
                }
            }
            // The queue is reset only after appendObject returns; if it throws, the blocks stay
            // queued.
            this.dataBlock = null;
            this.dataBlocks.clear();
        }
    }
}
