/*
 * Turns rows into CSV or JSON lines, buffers their UTF-8 bytes in memory blocks and writes those
 * blocks to OBS with the append-object API. write fills the current block and starts a new one
 * when it overflows. flush uploads only once more than one block exists, and close uploads
 * whatever is left and then closes the client. Uploads append to one object until its size passes
 * MAX_SIZE_PER_FILE; the next upload after that starts a new object under objectPrefix. write,
 * flush and close are synchronized, so the block list and the append state change under one lock.
 */
package com.huawei.dli.sdk;

import com.google.gson.JsonObject;
import com.huawei.dli.sdk.common.Column;
import com.huawei.dli.sdk.common.DataBlock;
import com.huawei.dli.sdk.common.DataType;
import com.huawei.dli.sdk.common.Row;
import com.huawei.dli.sdk.common.utils.IterableInputStream;
import com.huawei.dli.sdk.common.utils.ObsClientUtils;
import com.huawei.dli.sdk.exception.DLIException;
import com.obs.services.ObsClient;
import com.obs.services.model.AppendObjectRequest;
import com.obs.services.model.AppendObjectResult;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ObsWriter used for writing data into OBS
 */


public class ObsWriter extends Writer {
    private static final Logger logger = LoggerFactory.getLogger(ObsWriter.class);

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter; the timestamp
     * pattern is the one ObsReader parses.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new  SimpleDateFormat("yyyy-MM-dd"));
    private static final ThreadLocal<DateFormat> TIMESTAMP_FORMAT = ThreadLocal.withInitial(() -> new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZZ"));

    /**
     * Inclusive bounds enforced by setDataBlockSize.
     */
    private static final int MIN_DATA_BLOCK_SIZE = 8 * 1024 * 1024;
    private static final int MAX_DATA_BLOCK_SIZE = 128 * 1024 * 1024;
    // once an object grows beyond this size, the next write starts a new object
    private static final long MAX_SIZE_PER_FILE = 128 * 1024 * 1024L;

    private final UploadJob uploadJob;
    private final ObsClientUtils obsClientUtils;
    private final String bucketName;
    private final String objectPrefix;
    private final TunnelJob.FileFormat fileFormat;

    /**
     * Blocks waiting for the next upload, in list order; the upload stream reads them one after
     * another.
     */
    private final ArrayList<DataBlock> dataBlocks = new ArrayList<>();
    /**
     * The request and result of the last append. When both are non-null, the next upload continues
     * the same object at the returned next position.
     */
    private AppendObjectRequest appendObjReq;
    private AppendObjectResult appendObjResult;
    /**
     * The block that write is filling now; null before the first row and after each upload.
     */
    private DataBlock dataBlock = null;
    /**
     * Capacity of each regular block, 32 MB unless setDataBlockSize changes it.
     */
    private int dataBlockSize = 32 * 1024 * 1024;

    private boolean closed = false;

    public ObsWriter(UploadJob uploadJob, String endpoint, String ak, String sk, String bucketName, String objectPrefix, TunnelJob.FileFormat fileFormat) {
        this.uploadJob = uploadJob;
        this.obsClientUtils = new ObsClientUtils(endpoint, ak, sk);
        this.bucketName = bucketName;
        this.objectPrefix = objectPrefix;
        this.fileFormat = fileFormat;
    }

    @Override
    public synchronized void write(Row row) throws DLIException {
        if (closed) {
            throw new IllegalStateException("The writer state is closed");
        }

        String rowStr;
        // Any format other than CSV is written as JSON, one object per line.
        if (fileFormat == TunnelJob.FileFormat.CSV) {
            rowStr = toCsvString(row);
        } else {
            rowStr = toJsonString(row);
        }

        byte[] rowByteArr = rowStr.getBytes(StandardCharsets.UTF_8);

        // A row longer than a whole block gets its own block of exactly its length, which is added
        // to the list; the block being filled is left as it is.
        if (rowByteArr.length > dataBlockSize) {
            logger.info("create new data block as row length: {} exceed data block size: {}",
                    rowByteArr.length, dataBlockSize);
            DataBlock dataBlock = new DataBlock(rowByteArr.length);
            dataBlock.appendData(rowByteArr);
            dataBlocks.add(dataBlock);
            return;
        }

        // The first row after construction or after an upload opens a new block.
        if (this.dataBlock == null) {
            logger.info("create new data block as data block not init");
            this.dataBlock = new DataBlock(dataBlockSize);
            dataBlocks.add(this.dataBlock);
        }
        try {
            this.dataBlock.appendData(rowByteArr);
        } catch (NegativeArraySizeException e) {
            logger.info("create new data block as current data block is overflows");
            this.dataBlock = new DataBlock(dataBlockSize);
            dataBlocks.add(this.dataBlock);
            this.dataBlock.appendData(rowByteArr);
        }
    }


    /**
     * Builds one CSV line and leaves out static partition columns. STRING values are quoted after
     * getColStrValue escapes them, and a null STRING is written as the unquoted marker ObsReader
     * treats as null by default. A null of any other type leaves the field empty. Example: id INT
     * 7 and name STRING a"b give 7,"a\"b" and a newline.
     */
    private String toCsvString(Row row) {
        StringBuilder strBuilder = new StringBuilder();

        boolean needAddLn = true;

        List<Column> columns = row.getSchema().getColumns();
        int size = columns.size();
        for (int i = 0; i < size; i++) {
            if (uploadJob.staticPartCols.contains(columns.get(i).getColumnName())) {
                continue;
            }

            DataType dataType = columns.get(i).getType();
            Object data = row.getCols().get(i);

            String colStr = getColStrValue(dataType, data);
            if (colStr != null) {
                if (dataType == DataType.STRING) {
                    strBuilder.append("\"").append(colStr).append("\"");
                } else {
                    strBuilder.append(colStr);
                }
            }

            if (colStr == null && dataType == DataType.STRING) {
                strBuilder.append("\b\u00A0\uFEFF");
            }

            if (i != size - 1){
                strBuilder.append(",");
            } else {
                strBuilder.append("\n");
                needAddLn = false;
            }
        }

        // Example: id INT 7, name STRING x and a static partition column p first give 7,"x", and
        // that is trimmed to 7,"x" plus a newline.
        if (needAddLn && strBuilder.toString().endsWith(",")) {
            // last column was skipped as a static partition column: remove last ','
            String str = strBuilder.toString();
            str = str.substring(0, str.length() - 1);
            return str + "\n";
        }

        return strBuilder.toString();
    }

    /**
     * Builds one JSON line keyed by column name, again without static partition columns. Gson's
     * typed addProperty keeps numbers, booleans and strings in their JSON types, while DATE and
     * TIMESTAMP become the same formatted text as in CSV.
     */
    private String toJsonString(Row row) throws DLIException {
        JsonObject jsonObj = new JsonObject();
        List<Column> columns = row.getSchema().getColumns();
        for (int i = 0; i < columns.size(); i++) {
            if (uploadJob.staticPartCols.contains(columns.get(i).getColumnName())) {
                continue;
            }

            String colName = columns.get(i).getColumnName();
            DataType dataType = columns.get(i).getType();

            switch (dataType) {
                case BOOLEAN:
                    jsonObj.addProperty(colName, row.getBoolean(i));
                    break;
                case TINYINT:
                    jsonObj.addProperty(colName, row.getTinyint(i));
                    break;
                case SMALLINT:
                case SHORT:
                    jsonObj.addProperty(colName, row.getShort(i));
                    break;
                case INT:
                    jsonObj.addProperty(colName, row.getInt(i));
                    break;
                case BIGINT:
                    jsonObj.addProperty(colName, row.getBigInteger(i));
                    break;
                case LONG:
                    jsonObj.addProperty(colName, row.getLong(i));
                    break;
                case FLOAT:
                    jsonObj.addProperty(colName, row.getFloat(i));
                    break;
                case DOUBLE:
                    jsonObj.addProperty(colName, row.getDouble(i));
                    break;
                case DECIMAL:
                    jsonObj.addProperty(colName, row.getBigDecimal(i));
                    break;
                case STRING:
                    jsonObj.addProperty(colName, row.getString(i));
                    break;
                case DATE:
                case TIMESTAMP:
                    jsonObj.addProperty(colName, getColStrValue(dataType, row.getCols().get(i)));
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported data type: " + dataType.getName());
            }
        }

        return jsonObj.toString() + "\n";
    }

    private String getColStrValue(DataType dataType, Object data) {
        switch (dataType) {
            case BOOLEAN:
            case TINYINT:
            case SMALLINT:
            case SHORT:
            case INT:
            case BIGINT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
                return data == null ? null : String.valueOf(data);
            case STRING:
                // Doubles each backslash first and only then puts a backslash before each double
                // quote, so the escapes added for quotes are not doubled; this matches the '\\'
                // quote escape ObsReader parses with. Example: a"b\c becomes a\"b\\c.
                return data == null ? null : ((String)data).replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
            case DATE:
                return data == null ? null : DATE_FORMAT.get().format((Date)data);
            case TIMESTAMP:
                return data == null ? null : TIMESTAMP_FORMAT.get().format((Timestamp)data);
            default:
                throw new IllegalArgumentException("Unsupported data type: " + dataType.getName());
        }
    }

    @Override
    public synchronized void flush() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The writer state is closed");
        }

        // A single block is the one still being filled, so flush waits until a second block
        // exists. All buffered blocks, including the partly filled current one, then go out in one
        // upload. Example: with 32 MB blocks the first overflow makes two blocks, so the next
        // flush sends both.
        if (dataBlocks.size() > 1) {
            writeDataBlocks();
        } else {
            logger.info("no need to flush data as not full");
        }
    }

    @Override
    public synchronized void close() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The writer state is closed");
        }

        // Uploads the remaining data even when there is only one block. closed is set only after
        // the upload and the client close return, so a failing upload leaves the writer open.
        writeDataBlocks();
        obsClientUtils.closeObsClient();
        closed = true;
    }

    private void writeDataBlocks() {
        if (dataBlocks.isEmpty()) {
            logger.info("there is not data blocks to write");
            return;
        }

        ObsClient obsClient = obsClientUtils.getObsClient();
        final Iterator<DataBlock> iterator = dataBlocks.iterator();
        InputStream inputStream = new IterableInputStream<>(iterator,
                DataBlock::getData,
                DataBlock::getLength);

        if (appendObjReq != null && appendObjResult != null) {
            logger.info("append {} data blocks to {}", dataBlocks.size(), appendObjReq.getObjectKey());
            // Continues at the offset the previous append returned.
            appendObjReq.setPosition(appendObjResult.getNextPosition());
            appendObjReq.setInput(inputStream);
            appendObjResult = obsClient.appendObject(appendObjReq);

            // The limit is checked after appending, so an object can grow past MAX_SIZE_PER_FILE
            // by up to one upload. Example: uploads of 64, 64 and 32 MB reach 128 MB, which is not
            // above the limit, and then 160 MB, which is, so the fourth upload starts a new
            // object.
            if (appendObjResult.getNextPosition() > MAX_SIZE_PER_FILE) {
                logger.info("current file size has reached the excepted value");
                appendObjReq = null;
                appendObjResult = null;
            }
        } else {
            // create object
            String objKey = objectPrefix + String.format("/part-%s.%s", UUID.randomUUID().toString(), fileFormat.getName());

            logger.info("flush {} data blocks to {}", dataBlocks.size(), objKey);
            appendObjReq = new AppendObjectRequest();
            appendObjReq.setBucketName(bucketName);
            appendObjReq.setObjectKey(objKey);
            appendObjReq.setInput(inputStream);

            appendObjResult = obsClient.appendObject(appendObjReq);
        }
        // Clearing both resets the buffering, so the next write starts a new block.
        dataBlock = null;
        dataBlocks.clear();
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }


    void setDataBlockSize(int dataBlockSize) {
        // Accepts 8 MB to 128 MB inclusive; the new size applies only to blocks created after this
        // call.
        if (dataBlockSize < MIN_DATA_BLOCK_SIZE || dataBlockSize > MAX_DATA_BLOCK_SIZE) {
            throw new IllegalArgumentException("Unexpected data block size, should be ib [8, 128]MB.");
        } else {
            this.dataBlockSize = dataBlockSize;
        }
    }
}
