/*
 * Streams rows as Avro container files into OBS objects under a key prefix. The constructor builds
 * one record schema from the table columns, with every field a union of its Avro type and null,
 * and with static partition columns left out. The first write after construction or after a
 * rollover opens a pipe: the DataFileWriter encodes into the write end while a pooled task uploads
 * the read end with putObject to a new part-UUID.avro key, and a latch lets the writing side wait
 * for that upload. Once the estimated byte count passes 128M, or on close, the file is closed, the
 * upload awaited and its error raised.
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

/**
 * write, flush and close are synchronized, so one instance serializes its callers; only the upload
 * task touches the pipe from another thread.
 */
public class AvroObsWriter extends Writer {
    private static final Logger logger = LoggerFactory.getLogger(AvroObsWriter.class);

    // The maximum number of bytes that can be written to a single file, 128M.
    private static final long MAX_SIZE_PER_FILE = 128 * 1024 * 1024;

    /**
     * Shared by every writer instance; a cached pool starts a thread when none is idle, and each
     * open file holds one thread until its upload ends.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Widths added to writtenBytes for each non-null value of a fixed-width type; they track raw
     * value widths, not the varint-encoded Avro size.
     */
    private static final int ONE_BYTE = 1;
    private static final int FOUR_BYTE = 4;
    private static final int EIGHT_BYTE = 8;

    /**
     * Upload job bound to the Writer object.
     */
    private final UploadJob uploadJob;

    /**
     * ObsClient utils, contains obsClient and corresponding methods.
     */
    private final ObsClientUtils obsClientUtils;

    /**
     * Destination obs bucket name.
     */
    private final String bucketName;

    /**
     * Object key as object prefix, used to upload files to obs
     */
    private final String objectPrefix;

    /**
     * Conversions.decimalConversion used when create avro decimal type, to
     * convert BigDecimal object to row value.
     */
    private final Conversions.DecimalConversion decimalConversion = new Conversions.DecimalConversion();

    /**
     * Null schema, used as the nullable branch of every field union.
     */
    private final Schema nullSchema = Schema.create(Schema.Type.NULL);
    /**
     * Built once by init and shared by every record and every file this writer produces.
     */
    private Schema schema;

    /**
     * DataFileWriter, used to append record to data file.
     */
    private DataFileWriter<GenericRecord> dataFileWriter;

    /**
     * Output stream, pipe to write avro data..
     */
    private OutputStream outputStream;

    /**
     * CountDownLatch used to wait writer thread finished work.
     */
    private CountDownLatch cdl;

    /**
     * The error of a failed upload, raised by the rollover or close that waits for it.
     */
    private volatile Exception uploadError;

    /**
     * Count the bytes written to single file.
     */
    private long writtenBytes = 0L;

    /**
     * Indicates this writer is closed
     */
    protected boolean closed = false;


    /**
     * Initialize obs upload writer.
     *
     * @param endpoint     obs endpoint.
     * @param ak           access key id.
     * @param sk           secret access key.
     * @param bucketName   bucket name.
     * @param objectPrefix object key as object prefix.
     */
    public AvroObsWriter(UploadJob uploadJob, String endpoint, String ak, String sk,
                         String bucketName, String objectPrefix) {
        this.uploadJob = uploadJob;
        this.obsClientUtils = new ObsClientUtils(endpoint, ak, sk);
        this.bucketName = bucketName;
        this.objectPrefix = objectPrefix;

        // The schema must exist before write, since write builds each GenericRecord from it.
        init(uploadJob.tblSchema.getColumns());
    }

    private void init(List<Column> columns) {
        // The guard keeps the schema and its DataFileWriter from being rebuilt once set.
        if (schema == null) {
            SchemaBuilder.FieldAssembler<Schema> assembler = SchemaBuilder.record("topLevelRecord").fields();
            for (Column column : columns) {
                // Static partition columns get no field; write skips the same names, so both loops
                // must use the same rule.
                if (uploadJob.staticPartCols.contains(column.getColumnName())) continue;
                SchemaBuilder.TypeBuilder<Schema> builder = SchemaBuilder.builder();

                switch (column.getType()) {
                    case BOOLEAN:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(builder.booleanType(), this.nullSchema)).noDefault();
                        break;
                    // Avro has no 8- or 16-bit integer, so these widen to int; write converts the
                    // Byte and Short values to match.
                    case TINYINT:
                    case SMALLINT:
                    case SHORT:
                    case INT:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(builder.intType(), this.nullSchema)).noDefault();
                        break;
                    // BIGINT shares the long branch; write narrows its BigInteger with longValue,
                    // which keeps only the low 64 bits.
                    case LONG:
                    case BIGINT:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(builder.longType(), this.nullSchema)).noDefault();
                        break;
                    case FLOAT:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(builder.floatType(), this.nullSchema)).noDefault();
                        break;
                    case DOUBLE:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(builder.doubleType(), this.nullSchema)).noDefault();
                        break;
                    case DECIMAL:
                        DecimalTypeInfo decimalTypeInfo = (DecimalTypeInfo) column.getDataTypeInfo();
                        // The fixed width must hold every unscaled value of this precision, so
                        // precision 9 gives 4 bytes.
                        int fixedSize = computeMinBytesForPrecision(decimalTypeInfo.getPrecision());
                        // Avro fixed types must be named, so the column name doubles as the fixed
                        // type's name.
                        assembler.name(column.getColumnName())
                                .type(
                                        Schema.createUnion(
                                                LogicalTypes.decimal(decimalTypeInfo.getPrecision(), decimalTypeInfo.getScale())
                                                        .addToSchema(SchemaBuilder.fixed(column.getColumnName())
                                                                .size(fixedSize)),
                                                this.nullSchema))
                                .noDefault();
                        break;
                    case STRING:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(builder.stringType(), this.nullSchema)).noDefault();
                        break;
                    // Dates are ints tagged with the Avro date logical type; timestamps below are
                    // longs tagged timestamp-micros.
                    case DATE:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(LogicalTypes.date().addToSchema(builder.intType()),
                                        nullSchema)).noDefault();
                        break;
                    case TIMESTAMP:
                        assembler.name(column.getColumnName())
                                .type(Schema.createUnion(
                                        LogicalTypes.timestampMicros().addToSchema(builder.longType()),
                                        nullSchema))
                                .noDefault();
                        break;
                    default:
                        // Any other column type fails construction, before any stream or upload
                        // exists.
                        throw new IllegalArgumentException("Unsupported data type: " + column.getType());
                }
            }
            this.schema = assembler.endRecord();
            DatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(this.schema);
            // Only constructed here; create, which binds it to an output stream, happens on the
            // first write of each file.
            this.dataFileWriter = new DataFileWriter<>(datumWriter);
        }
    }


    /**
     * Compute min bytes required by specified precision, used as fixed size
     * when create avro decimal type.
     *
     * @param precision Decimal precision value.
     * @return Min bytes required by specified precision.
     */
    private int computeMinBytesForPrecision(int precision) {
        // Finds the smallest n with 2^(8n-1) >= 10^precision, so n signed two's-complement bytes
        // cover the largest unscaled value 10^precision - 1.
        int numBytes = 1;
        // Example: precision 9 fails at n=3 (2^23 = 8388608 < 10^9) and stops at n=4 (2^31 =
        // 2147483648); precision 0 stops at once with 1.
        while (Math.pow(2.0, 8 * numBytes - 1) < Math.pow(10.0, precision)) {
            numBytes += 1;
        }
        return numBytes;
    }

    /**
     * Converts one row into a record of the writer schema, appends it, and rolls over to a new
     * object once the size estimate passes the limit; after close it throws IllegalStateException.
     */
    @Override
    public synchronized void write(Row row) throws DLIException {
        if (this.closed) {
            throw new IllegalStateException("The writer state is closed");
        }

        // Create output and input stream
        if (this.outputStream == null) {
            // A null stream means no file is open, either before the first write or after a
            // rollover reset it.
            try {
                logger.info("init piped input and output stream");
                // A PipedOutputStream write blocks once the pipe buffer is full until the upload
                // task reads, so the reader task is started in this same block.
                PipedInputStream inputStream = new PipedInputStream();
                this.outputStream = new PipedOutputStream(inputStream);

                // create binds the writer to the pipe and writes the file header; it must precede
                // any append.
                dataFileWriter.create(this.schema, this.outputStream);

                // A fresh latch per file; the upload task counts it down when putObject ends,
                // whether it succeeded or not.
                this.cdl = new CountDownLatch(1);
                // The task captures this stream and latch as arguments, so a later rollover
                // replacing the fields does not affect it.
                EXECUTOR.execute(writeData(inputStream, cdl));
            } catch (IOException e) {
                logger.error("failed to create output stream for writer", e);
                throw new DLIException("Unexpected error while write data");
            }
        }

        GenericRecord record = new GenericData.Record(this.schema);
        // Iterates the row's own columns: index i addresses the row's value, while the record
        // field is found by name.
        List<Column> columns = row.getSchema().getColumns();

        for (int i = 0; i < columns.size(); i++) {
            String colName = columns.get(i).getColumnName();
            if (uploadJob.staticPartCols.contains(colName)) continue;

            DataType dataType = columns.get(i).getType();
            // Looked up by name: static partition columns have no field, so positions differ.
            Schema.Field avroField = record.getSchema().getField(colName);

            switch (dataType) {
                case BOOLEAN:
                    updateRecord(record, colName, row.getBoolean(i), ONE_BYTE);
                    break;
                case TINYINT:
                    Byte bValue = row.getTinyint(i);
                    Integer b2IntValue = (bValue == null) ? null : bValue.intValue();
                    updateRecord(record, colName, b2IntValue, FOUR_BYTE);
                    break;
                case SMALLINT:
                case SHORT:
                    Short sValue = row.getShort(i);
                    Integer s2IntValue = (sValue == null) ? null : sValue.intValue();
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
                    Long bigIntLongValue = (bIntValue == null) ? null : bIntValue.longValue();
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
                        // Null decimals go to the union's null branch and add nothing to the
                        // count.
                        updateRecord(record, colName, null, 0);
                        break;
                    }
                    DecimalTypeInfo decTypeInfo = (DecimalTypeInfo) columns.get(i).getDataTypeInfo();
                    // Rounds to the column scale so the value matches the scale the logical type
                    // declares; scale 2 turns 1.005 into 1.01.
                    BigDecimal bDecValueUpdated = bDecValue.setScale(decTypeInfo.getScale(), RoundingMode.HALF_UP);
                    // Strips the null branch from the field union; exactly one fixed branch must
                    // remain or the row fails.
                    List<Schema> fieldSchema = avroField.schema().getTypes()
                            .stream()
                            .filter(schema -> !schema.equals(this.nullSchema))
                            .collect(Collectors.toList());
                    if (fieldSchema.size() != 1) {
                        throw new IllegalArgumentException("Unexpected avro field type: " +
                                fieldSchema.stream().map(Schema::getName).collect(Collectors.joining()) +
                                " for sql decimal type.");
                    }
                    // The count grows by the fixed width, the same for every non-null value of the
                    // column.
                    updateRecord(record, colName, decimalConversion.toFixed(bDecValueUpdated, fieldSchema.get(0),
                                    fieldSchema.get(0).getLogicalType()), fieldSchema.get(0).getFixedSize());
                    break;
                case STRING:
                    String strValue = row.getString(i);
                    // Strings count their byte length in the platform default charset, not their
                    // character count.
                    updateRecord(record, colName, strValue, (strValue == null) ? 0 : strValue.getBytes().length);
                    break;
                case DATE:
                    Date dateValue = row.getDate(i);
                    // DateTimeUtils turns the value into the int the date field stores; the
                    // timestamp case below does the same into a long.
                    Integer dateIntValue = (dateValue == null) ? null : DateTimeUtils.fromJavaDate(dateValue);
                    updateRecord(record, colName, dateIntValue, FOUR_BYTE);
                    break;
                case TIMESTAMP:
                    Timestamp tsValue = row.getTimestamp(i);
                    Long tsLongValue = (tsValue == null) ? null : DateTimeUtils.fromJavaTimestamp(tsValue);
                    updateRecord(record, colName, tsLongValue, EIGHT_BYTE);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported data type: " + dataType.getName());
            }
        }

        try {
            // The size check runs after the append, so the record that crosses the limit still
            // lands in the current file.
            dataFileWriter.append(record);
            if (writtenBytes > MAX_SIZE_PER_FILE) {
                logger.info("current file reach expected size, change another one");

                // Finish current writing and reset
                this.dataFileWriter.flush();
                // Closing the writer closes the pipe's write end, so the upload sees end of stream
                // and finishes; this must come before await or the wait never ends.
                this.dataFileWriter.close();
                this.cdl.await();
                // A failed upload is reported by the rollover that waits for it; the rows of that
                // file are not written again.
                if (uploadError != null) {
                    throw new DLIException("Failed to upload data to obs", uploadError);
                }
                // Clearing the stream makes the next write open a new pipe, object key and latch,
                // and the counter restarts for that file.
                this.outputStream = null;
                this.writtenBytes = 0L;
            }
        } catch (IOException e) {
            logger.error("failed to write data", e);
            throw new DLIException("Unexpected error while write data");
        } catch (InterruptedException e) {
            logger.error("thread interrupted while write data", e);
            throw new DLIException("Unexpected error while write data");
        }
    }

    /**
     * Puts the value into the named field and adds len to the per-file estimate only for non-null
     * values.
     */
    private void updateRecord(GenericRecord record, String key, Object value, int len) {
        if (value == null) {
            record.put(key, null);
        } else {
            record.put(key, value);
            this.writtenBytes += len;
        }
    }

    /**
     * Builds the upload task for one file: putObject consumes the pipe until its write end is
     * closed, so the task runs as long as the file stays open.
     */
    private Runnable writeData(InputStream inputStream, CountDownLatch cdl) {
        return () -> {
            ObsClient obsClient = obsClientUtils.getObsClient();
            // A random UUID per file keeps the rollover parts of one writer, and of writers
            // sharing a prefix, on distinct keys.
            String objKey = objectPrefix + String.format("/part-%s.avro", UUID.randomUUID().toString());
            logger.info("init writer on object: {}", objKey);

            try {
                obsClient.putObject(bucketName, objKey, inputStream);
                logger.info("all data have witten to obs, close the input stream");
                inputStream.close();
            } catch (IOException e) {
                logger.error("failed to close input stream", e);
            } catch (Exception e) {
                logger.error("unexpected error", e);
                // Written before countDown, so the thread returning from await sees it.
                uploadError = e;
                // Closing the read end makes a write blocked on the full pipe fail at once.
                IOUtils.closeQuietly(inputStream);
            } finally {
                // Counting down in finally releases the waiting rollover or close whatever the
                // outcome.
                cdl.countDown();
            }
        };
    }

    /**
     * Pushes buffered Avro blocks into the pipe; it neither ends the file nor waits for the
     * upload.
     */
    @Override
    public synchronized void flush() throws DLIException {
        if (this.closed) {
            throw new IllegalStateException("The writer state is closed");
        }

        try {
            this.dataFileWriter.flush();
        } catch (IOException e) {
            logger.error("failed to flush data", e);
            throw new DLIException("Unexpected error while flush");
        }
    }

    /**
     * Finishes any open file, waits for its upload, then closes the OBS client; a second call
     * throws IllegalStateException.
     */
    @Override
    public synchronized void close() throws DLIException {
        if (this.closed) {
            throw new IllegalStateException("The writer state is closed");
        }
        try {
            logger.info("all data have been written, close the writer");
            // No file is open when no row was written since the last rollover.
            if (this.outputStream != null) {
                // flush re-enters the monitor this thread already holds, and runs before the
                // writer closes, as in the rollover path.
                flush();
                this.dataFileWriter.close();
                this.cdl.await();
                // On this or any caught exception, closed stays false and the OBS client stays
                // open.
                if (uploadError != null) {
                    throw new DLIException("Failed to upload data to obs", uploadError);
                }
                this.outputStream = null;
                this.writtenBytes = 0L;
            }
        } catch (IOException e) {
            logger.error("failed to close stream for writer", e);
            throw new DLIException("Unexpected error while close");
        } catch (InterruptedException e) {
            logger.error("thread interrupted while wait close", e);
            throw new DLIException("Unexpected error while close");
        }
        obsClientUtils.closeObsClient();
        this.closed = true;
    }

    @Override
    public boolean isClosed() {
        // Read without the lock; the flag is set only at the end of a successful close.
        return this.closed;
    }
}
