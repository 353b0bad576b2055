/*
 * Turns rows into Avro records and streams them as files into an OBS bucket, starting a new object
 * once the counted value bytes pass 128 MB. The constructor builds one Avro record schema from the
 * table columns, leaving out static partition columns and making every field a union with null.
 * The first write after construction or after a rollover opens a pipe: the DataFileWriter writes
 * into its output end while a pooled task reads the input end and uploads it with putObject.
 * Rollover and close close the Avro writer, which ends the pipe, then wait on the latch for that
 * upload and rethrow any error it recorded. The public write, flush and close methods are
 * synchronized and throw IllegalStateException once the writer is closed.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.sdk.common.Column;
import com.huawei.dli.sdk.common.DataType;
import com.huawei.dli.sdk.common.DecimalTypeInfo;
import com.huawei.dli.sdk.common.Row;
import com.huawei.dli.sdk.common.utils.DateTimeUtils;
import com.huawei.dli.sdk.common.utils.ObsClientUtils;
import com.huawei.dli.sdk.exception.DLIException;
import com.obs.services.ObsClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.avro.Conversions;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroObsWriter extends Writer {
    private static final Logger logger = LoggerFactory.getLogger(AvroObsWriter.class);
    // Set the max size of each file to 128MB
    private static final long MAX_SIZE_PER_FILE = 128 * 1024 * 1024;
    /**
     * Shared by every writer instance; each open file holds one pool thread, which stays blocked
     * reading the pipe until that file is closed.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Byte counts added to writtenBytes for each non-null value of the matching fixed width.
     */
    private static final int ONE_BYTE = 1;
    private static final int FOUR_BYTE = 4;
    private static final int EIGHT_BYTE = 8;

    private final UploadJob uploadJob;
    private final ObsClientUtils obsClientUtils;
    private final String bucketName;
    private final String objectPrefix;
    /**
     * Encodes a BigDecimal as the bytes of a fixed field that carries the decimal logical type.
     */
    private final Conversions.DecimalConversion decimalConversion = new Conversions.DecimalConversion();
    /**
     * Each field is a union of its type with this schema, so every column accepts null; write also
     * uses it to pick the non-null branch of a decimal union.
     */
    private final Schema nullSchema =  Schema.create(Schema.Type.NULL);
    /**
     * Set once by init; the same dataFileWriter is reopened with create for each new file.
     */
    private Schema schema;
    private DataFileWriter<GenericRecord> dataFileWriter;

    /**
     * Non-null while a file is open; cleared after a rollover or close so the next write opens a
     * new pipe and a new object.
     */
    private OutputStream outputStream;
    /**
     * A new latch is made for each file and counted down by that file's upload task.
     */
    private CountDownLatch cdl;
    /**
     * The error of a failed upload, raised by the rollover or close that waits for it.
     */
    private volatile Exception uploadError;
    /**
     * Sum of the sizes of the non-null values put into the current file, not the encoded Avro
     * size; reset to zero when a file is finished.
     */
    private long writtenBytes = 0;

    protected boolean closed = false;

    public AvroObsWriter(
            UploadJob uploadJob,
            String endpoint,
            String ak,
            String sk,
            String bucketName,
            String objectPrefix) {
        this.uploadJob = uploadJob;
        // One helper per writer; each upload task asks it for the client, and close closes the
        // client.
        this.obsClientUtils = new ObsClientUtils(endpoint, ak, sk);
        this.bucketName = bucketName;
        this.objectPrefix = objectPrefix;
        this.init(uploadJob.tblSchema.getColumns());
    }

    private void init(List<Column> columns) {
        // The schema is built only once, since later calls find it already set.
        if (schema == null) {
            SchemaBuilder.FieldAssembler<Schema> assembler =
                    SchemaBuilder.record("topLevelRecord").fields();
            for (Column column : columns) {
                // Static partition columns get no field; write skips them by the same test, so
                // fields and values still line up by name.
                if (uploadJob.staticPartCols.contains(column.getColumnName())) continue;
                SchemaBuilder.TypeBuilder<Schema> builder = SchemaBuilder.builder();
                switch (column.getType()) {
                    case BOOLEAN:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(builder.booleanType(), nullSchema))
                                .noDefault();
                        break;
                    case TINYINT:
                    case SMALLINT:
                    case SHORT:
                    case INT:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(builder.intType(), nullSchema))
                                .noDefault();
                        break;
                    case LONG:
                    case BIGINT:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(builder.longType(), nullSchema))
                                .noDefault();
                        break;
                    case FLOAT:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(builder.floatType(), nullSchema))
                                .noDefault();
                        break;
                    case DOUBLE:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(builder.doubleType(), nullSchema))
                                .noDefault();
                        break;
                    case DECIMAL:
                        DecimalTypeInfo d = (DecimalTypeInfo) column.getDataTypeInfo();
                        // Example: precision 10 needs 2^(8n-1) >= 10^10; n = 4 gives about 2.1e9,
                        // too small, n = 5 gives about 5.5e11, so the fixed field is 5 bytes.
                        int fixedSize = computeMinBytesForPrecision(d.getPrecision());
                        // The fixed type is named after the column and carries the column's
                        // precision and scale, which write reads back to encode values.
                        Schema decimalSchema = LogicalTypes
                                .decimal(d.getPrecision(), d.getScale())
                                .addToSchema(
                                        SchemaBuilder
                                                .fixed(column.getColumnName())
                                                .size(fixedSize)
                                );
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(decimalSchema, nullSchema))
                                .noDefault();
                        break;
                    case STRING:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(builder.stringType(), nullSchema))
                                .noDefault();
                        break;
                    case DATE:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(LogicalTypes.date().addToSchema(builder.intType()), nullSchema))
                                .noDefault();
                        break;
                    case TIMESTAMP:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(LogicalTypes.timestampMicros().addToSchema(builder.longType()), nullSchema))
                                .noDefault();
                        break;
                    default:
                        // Any other column type stops construction before a writer exists.
                        throw new IllegalArgumentException("Unsupported data type: " + column.getType());
                }
            }
            schema = assembler.endRecord();
            DatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(schema);
            // The writer is only bound to a stream later, by create in write.
            dataFileWriter = new DataFileWriter<>(datumWriter);
        }
    }

    /* Computes the smallest number of bytes for a fixed field that can hold
     * a signed unscaled decimal value of the given precision, i.e. the smallest
     * n with 2 ^ (8 * n - 1) >= 10 ^ precision.
     */
    private int computeMinBytesForPrecision(int precision) {
        int numBytes = 1;
        // Doubles the range per byte until the signed maximum reaches 10^precision; precision 2
        // stops at 1 byte (128 >= 100), precision 3 needs 2 bytes (32768 >= 1000).
        while (Math.pow(2.0D, (8 * numBytes - 1)) < Math.pow(10.0D, precision))
            numBytes += 1;
        return numBytes;
    }

    @Override
    public synchronized void write(Row row) throws DLIException {
        if (closed) {
            throw new IllegalStateException("The writer state is closed");
        }
        // No file is open, so a pipe is set up and the Avro header written into it before any
        // record.
        if (outputStream == null) {
            try {
                logger.info("init piped input and output stream");
                PipedInputStream inputStream = new PipedInputStream();
                outputStream = new PipedOutputStream(inputStream);
                dataFileWriter.create(schema, outputStream);
                // The latch exists before the task starts, so the rollover or close that waits on
                // it always finds this file's latch.
                cdl = new CountDownLatch(1);
                // The task reads the pipe until dataFileWriter.close ends it, then counts the
                // latch down.
                EXECUTOR.execute(writeData(inputStream, cdl));
            } catch (IOException e) {
                logger.error("failed to create output stream for writer", e);
                // The IOException is only logged; the thrown DLIException does not carry it.
                throw new DLIException("Unexpected error while write data");
            }
        }
        // current row generate avro record
        GenericRecord record = new GenericData.Record(schema);
        // The row's own columns are walked by index, so the row getters use i while the Avro
        // fields are matched by name.
        List<Column> columns = row.getSchema().getColumns();
        for(int i = 0; i < columns.size(); i++) {
            String colName = columns.get(i).getColumnName();
            if (uploadJob.staticPartCols.contains(colName)) continue;
            DataType dataType = columns.get(i).getType();
            // The schema retains only the non-partition columns, so its field is found by name.
            Schema.Field avroField = record.getSchema().getField(colName);
            switch (dataType) {
                case BOOLEAN:
                    updateRecord(record, colName, row.getBoolean(i), ONE_BYTE);
                    break;
                case TINYINT:
                    Byte bValue = row.getTinyint(i);
                    // Widened to int because TINYINT maps to an Avro int field; null stays null.
                    Integer b2IntValue = bValue == null ? null : (int) bValue;
                    updateRecord(record, colName, b2IntValue, FOUR_BYTE);
                    break;
                case SMALLINT:
                case SHORT:
                    Short sValue = row.getShort(i);
                    Integer s2IntValue = sValue == null ? null : (int) sValue;
                    updateRecord(record, colName, s2IntValue, FOUR_BYTE);
                    break;
                case INT:
                    updateRecord(record, colName, row.getInt(i), FOUR_BYTE);
                    break;
                case LONG:
                    updateRecord(record, colName, row.getLong(i), EIGHT_BYTE);
                    break;
                case BIGINT:
                    BigInteger bIntValue = row.getBigInteger(i);
                    // Narrowed with longValue to fit the Avro long field.
                    Long bigIntLongValue = bIntValue == null ? null : bIntValue.longValue();
                    updateRecord(record, colName, bigIntLongValue, EIGHT_BYTE);
                    break;
                case FLOAT:
                    updateRecord(record, colName, row.getFloat(i), FOUR_BYTE);
                    break;
                case DOUBLE:
                    updateRecord(record, colName, row.getDouble(i), EIGHT_BYTE);
                    break;
                case DECIMAL:
                    BigDecimal bDecValue = row.getBigDecimal(i);
                    if (bDecValue == null) {
                        // A null decimal is stored as null and adds nothing to writtenBytes.
                        updateRecord(record, colName, null, 0);
                    } else {
                        /*
                         * Before converting the decimal to the avro fixed type,
                         * set its scale to the scale defined in the table schema,
                         * so that all values of the same column have the same format,
                         * as the bDecValue might have a different scale each time.
                         */
                        int scale = ((DecimalTypeInfo) columns.get(i).getDataTypeInfo()).getScale();
                        // Example: at scale 2, 1.005 becomes 1.01 and 3 becomes 3.00, so each
                        // value has the unscaled form the fixed type expects.
                        BigDecimal bDecValueUpdated = bDecValue.setScale(scale, RoundingMode.HALF_UP);
                        // Removing the null branch should leave just the fixed decimal type built
                        // in init; any other count is rejected.
                        List<Schema> fieldSchema = avroField
                                .schema()
                                .getTypes()
                                .stream()
                                .filter(s -> !s.equals(nullSchema))
                                .collect(Collectors.toList());
                        if (fieldSchema.size() != 1) {
                            throw new IllegalArgumentException(
                                    "Unexpected avro field type: " + fieldSchema.stream().map(Schema::getName).collect(Collectors.joining())
                                            + " for sql decimal type.");
                        }
                        // The fixed size from the schema is the byte count added for this value.
                        updateRecord(
                                record,
                                colName,
                                decimalConversion.toFixed(
                                        bDecValueUpdated,
                                        fieldSchema.get(0),
                                        fieldSchema.get(0).getLogicalType()
                                ),
                                fieldSchema.get(0).getFixedSize()
                        );
                    }
                    break;
                case STRING:
                    String strValue = row.getString(i);
                    // The count is the length of getBytes(), which encodes with the platform
                    // default charset.
                    updateRecord(record, colName, strValue, strValue == null ? 0 : strValue.getBytes().length);
                    break;
                case DATE:
                    Date dateValue = row.getDate(i);
                    Integer dateIntValue = dateValue == null ? null : DateTimeUtils.fromJavaDate(dateValue);
                    updateRecord(record, colName, dateIntValue, FOUR_BYTE);
                    break;
                case TIMESTAMP:
                    Timestamp tsValue = row.getTimestamp(i);
                    Long tsLongValue = tsValue == null ? null : DateTimeUtils.fromJavaTimestamp(tsValue);
                    updateRecord(record, colName, tsLongValue, EIGHT_BYTE);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported data type: " + dataType.getName());
            }
        }
        try {
            // The record is appended before the size check, so it always belongs to the current
            // file.
            dataFileWriter.append(record);
            if (writtenBytes > MAX_SIZE_PER_FILE) {
                logger.info("current file reach expected size, change another one");
                dataFileWriter.flush();
                // Closing the Avro writer closes the pipe's output end, which gives putObject its
                // end of stream.
                dataFileWriter.close();
                // waiting for all data to be sent to obs
                cdl.await();
                if (uploadError != null) {
                    throw new DLIException("Failed to upload data to obs", uploadError);
                }
                // The next write then opens a new pipe, latch and upload task for a new object.
                outputStream = null;
                writtenBytes = 0;
            }
        } catch (IOException e) {
            logger.error("failed to write data", e);
            throw new DLIException("Unexpected error while write data");
        } catch (InterruptedException e) {
            logger.error("thread interrupted while write data", e);
            throw new DLIException("Unexpected error while write data");
        }
    }

    private void updateRecord(GenericRecord record, String key, Object value, int len) {
        // check if the current column value is null
        if (value == null) record.put(key, null);
        else {
            // put data and accumulate the written byte count
            record.put(key, value);
            writtenBytes += len;
        }
    }

    /**
     * Runs on the pool. It streams one file to an object named by the prefix and a random UUID, so
     * each rolled file gets its own key. The latch is counted down after putObject returns or
     * throws, even if closing the pipe fails.
     */
    private Runnable writeData(InputStream inputStream, CountDownLatch cdl) {
        return () -> {
            ObsClient obsClient = obsClientUtils.getObsClient();
            // Example: prefix "a/b" gives a key like "a/b/part-<uuid>.avro", a new one for each
            // file.
            String objKey = objectPrefix + String.format("/part-%s.avro", UUID.randomUUID().toString());
            logger.info("init writer on object: {}", objKey);
            try {
                // putObject reads the pipe until the writer closes its output end.
                obsClient.putObject(bucketName, objKey, inputStream);
                logger.info("all data have witten to obs, close the input stream");
                inputStream.close();
            } catch (IOException e) {
                // An IOException here, as from closing the stream, is logged and not stored in
                // uploadError.
                logger.error("failed to close input stream", e);
            } catch (Exception e) {
                logger.error("unexpected error", e);
                // Read by the writer thread after it awaits the latch, where it becomes a
                // DLIException.
                uploadError = e;
                // Closing the read end makes a write blocked on the full pipe fail at once.
                IOUtils.closeQuietly(inputStream);
            } finally {
                cdl.countDown();
            }
        };
    }

    @Override
    public synchronized void flush() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The writer state is closed");
        }
        try {
            dataFileWriter.flush();
        } catch (IOException e) {
            logger.error("failed to flush data", e);
            throw new DLIException("Unexpected error while flush");
        }
    }

    @Override
    public synchronized void close() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The writer state is closed");
        }
        try {
            logger.info("all data have been written, close the writer");
            // No file is open when no row was written since the last rollover.
            if (outputStream != null) {
                // closed is still false here, so flush does not throw.
                this.flush();
                dataFileWriter.close();
                cdl.await();
                if (uploadError != null) {
                    throw new DLIException("Failed to upload data to obs", uploadError);
                }
                outputStream = null;
                writtenBytes = 0;
            }
        } catch (IOException e) {
            logger.error("failed to close stream for writer", e);
            throw new DLIException("Unexpected error while close");
        } catch (InterruptedException e) {
            logger.error("thread interrupted while wait close", e);
            throw new DLIException("Unexpected error while close");
        }
        // Runs only after any open file has been uploaded, since that upload uses the client.
        obsClientUtils.closeObsClient();
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
