/*
 * Streams rows from a list of CSV objects in OBS, one object at a time, and turns each parsed
 * record into a Row typed by the download job's schema. openReader must run first. It lists the
 * objects under the bucket and prefix when no list was given, builds the shared parser settings
 * and opens the first object. read drains the current object's iterator and moves to the next
 * object when it runs dry; on a read error it reopens the same object and skips the records
 * already returned. close stops the current parser and closes the OBS client, after which read
 * throws.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.sdk.common.BadRecordPolicy;
import com.huawei.dli.sdk.common.Column;
import com.huawei.dli.sdk.common.DataType;
import com.huawei.dli.sdk.common.Row;
import com.huawei.dli.sdk.common.utils.ObsClientUtils;
import com.huawei.dli.sdk.exception.DLIException;
import com.obs.services.model.ObsObject;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.ResultIterator;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.UnescapedQuoteHandling;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ObsReader used to read data from OBS
 */
public class ObsReader implements Reader {
    private static final Logger logger = LoggerFactory.getLogger(ObsReader.class);

    private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd", Locale.US);
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; it is used only
     * as the fallback timestamp parser.
     */
    private static final ThreadLocal<DateFormat> TIMESTAMP_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZZ"));

    /**
     * The fast timestamp parser reads times in the JVM's default time zone.
     */
    private static final FastDateFormat FAST_TIMESTAMP_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSSZZ", TimeZone.getDefault(), Locale.US);


    private static final int MAX_RECONNECT_NUM = 5;

    private final DownloadJob downloadJob;
    private final ObsClientUtils obsClientUtils;
    private final String ak;
    private final String sk;

    private String bucketName;
    private String objectPrefix;

    private List<ObsObject> objects;
    /**
     * totalIter is the number of objects; nextIterIdx is the index of the next object to open, so
     * the object being read is always at nextIterIdx - 1.
     */
    private int totalIter = 0;
    private int nextIterIdx = 0;

    /**
     * Default null marker, the same text ObsWriter writes for a null STRING column. openReader
     * also gives it to the parser as the value for fields with no content, so both cases end up
     * null in isNull.
     */
    private String nullValue = "\b\u00A0\uFEFF";

    private CsvParserSettings parserSettings;
    private ResultIterator<String[], ParsingContext> iterator;

    // records read from the current object's iterator
    private int readRecordsPerIter = 0;
    protected boolean closed = false;

    /**
     * With this constructor the object list stays null, so openReader lists every object under
     * bucketName and objectPrefix when the reader opens.
     */
    @Deprecated
    public ObsReader(DownloadJob downloadJob, String endpoint, String ak, String sk, String bucketName, String objectPrefix) {
        this.downloadJob = downloadJob;
        this.obsClientUtils = new ObsClientUtils(endpoint);
        this.ak = ak;
        this.sk = sk;
        this.bucketName = bucketName;
        this.objectPrefix = objectPrefix;
    }

    /**
     * Takes a ready object list; each object is read from its own bucket, and bucketName and
     * objectPrefix stay null.
     */
    public ObsReader(DownloadJob downloadJob, String endpoint, String ak, String sk, List<ObsObject> objects) {
        this.downloadJob = downloadJob;
        this.obsClientUtils = new ObsClientUtils(endpoint);
        this.ak = ak;
        this.sk = sk;
        this.objects = objects;
    }

    @Deprecated
    public void setMaxCharsPerColumn(int maxCharsPerColumn) {
        // ignored: the parser always reads columns without a length limit
    }

    /**
     * Must be called before openReader for the parser to use the new marker; isNull reads this
     * field on every call, so a later change affects only that comparison.
     */
    public void setNullValue(String nullValue) {
        this.nullValue = nullValue;
    }

    @Override
    public void openReader() throws IOException {
        if (objects == null) {
            // Lists only when no list was given, so a list passed to the constructor is used as it
            // is; an empty list makes read return null.
            objects = this.obsClientUtils.listObjects(ak, sk, bucketName, objectPrefix);
        }
        totalIter = objects.size();
        logger.info("object size: {}", totalIter);

        parserSettings = new CsvParserSettings();
        parserSettings.getFormat().setDelimiter(',');
        parserSettings.getFormat().setQuote('"');
        parserSettings.getFormat().setQuoteEscape('\\');
        // Replaces the parser's default comment character, so lines that would start with it are
        // read as data.
        parserSettings.getFormat().setComment('\0');
        parserSettings.getFormat().setLineSeparator("\n");
        parserSettings.setIgnoreLeadingWhitespaces(false);
        parserSettings.setIgnoreTrailingWhitespaces(false);
        parserSettings.setReadInputOnSeparateThread(false);
        // Blank lines are dropped; a quoted empty field becomes "" and a field with no content
        // becomes nullValue.
        parserSettings.setSkipEmptyLines(true);
        parserSettings.setNullValue(nullValue);
        parserSettings.setEmptyValue("");
        parserSettings.setMaxCharsPerColumn(-1);
        // An unescaped quote inside a value makes the parser keep reading the value up to the next
        // delimiter instead of failing.
        parserSettings.setUnescapedQuoteHandling(UnescapedQuoteHandling.STOP_AT_DELIMITER);

        // Opens the first object, or leaves iterator null when the list is empty.
        iterator = getNextIterator();
    }

    private ResultIterator<String[], ParsingContext> getNextIterator() {
        if (totalIter > 0 && nextIterIdx < totalIter) {
            // Resets the per-object count that reconnectAndSkipHandled uses as the number of
            // records to skip.
            readRecordsPerIter = 0;
            // update nextIterIdx in create
            return createIterator(false);
        }
        return null;
    }

    private ResultIterator<String[], ParsingContext> createIterator(boolean recreate) {
        // A new iterator takes the object at nextIterIdx and advances the index; a recreate
        // reopens the object now being read. Example: after objects 0 and 1 were opened,
        // nextIterIdx is 2, so a recreate reopens object 1.
        int currIterIdx = recreate ? nextIterIdx - 1 : nextIterIdx++;
        ObsObject object = objects.get(currIterIdx);

        logger.info("{} iterator for object: {}", recreate ? "recreate" : "create", object.getObjectKey());
        InputStream inputStream = obsClientUtils.getObjectStream(ak, sk, object.getBucketName(), object.getObjectKey());
        // Each object gets its own parser over its stream, decoded as UTF-8, all sharing the
        // settings built in openReader.
        return new CsvParser(parserSettings).iterate(inputStream, StandardCharsets.UTF_8)
                .iterator();
    }


    @Override
    public Row read() throws DLIException, IOException {
        if (closed) {
            throw new IllegalStateException("The reader state is closed");
        }
        // When the current object is exhausted, the next object in the list is opened; the logged
        // count belongs to the object just finished.
        if (iterator == null || !iterator.hasNext()) {
            logger.info("read {} records from pre iterator", readRecordsPerIter);
            if (nextIterIdx < totalIter) {
                iterator = getNextIterator();
            }
        }
        // Returns null when no record is available, which callers take as the end of the data.
        if (iterator != null && iterator.hasNext()) {
            String[] values = readWithRetry();
            Row row = downloadJob.newRow();
            updateRow(values, row);

            return row;
        }
        return null;

    }

    // on a read failure, reopen the current object and skip the records already read
    private String[] readWithRetry() throws DLIException {
        // Up to MAX_RECONNECT_NUM attempts: each failure reopens and fast-forwards the object, and
        // the loop then retries next(). After five failures DLIException is thrown. A DLIException
        // raised while reconnecting propagates at once.
        for (int times = 0; times < MAX_RECONNECT_NUM; times++) {
            try {
                String[] values = iterator.next();
                // Counted only after a successful next, so the count covers exactly the records
                // already returned from this object.
                readRecordsPerIter++;

                return values;
            } catch (Exception e) {
                logger.error("get record failed, may be connection closed by obs, so reconnect it!!!", e);
                reconnectAndSkipHandled();
            }
        }

        throw new DLIException("Failed to read value with retry");
    }

    private void reconnectAndSkipHandled() throws DLIException {
        // The object is reread from its start, so the records already returned are read again and
        // discarded one by one. Example: a failure after 1000 records opens a fresh stream and
        // calls next 1000 times before the retry.
        iterator = createIterator(true);
        logger.warn("reconnect, and skip records: {}", readRecordsPerIter);

        long startTime = System.currentTimeMillis();
        for (int i = 0; i < readRecordsPerIter; i++) {
            if (iterator.hasNext()) {
                iterator.next();
            } else {
                throw new DLIException(String.format("Unexpected error, pre read records: %d, but now only read records: %d",
                        readRecordsPerIter, i));
            }
        }
        long endTime = System.currentTimeMillis();
        logger.info("skip records cost: {}ms", (endTime - startTime));
    }

    private void updateRow(String[] values, Row row) throws DLIException {
        // The field count must equal the schema's column count. Under the SET_NULL policy a
        // mismatched record is replaced by the job's empty row values; any other policy throws
        // DLIException. The parsed fields are logged in both cases.
        if (values.length != row.getSchema().getColumns().size()) {
            String msg = String.format("Data value size: %s not match column size: %s", values.length, row.getSchema().getColumns().size());
            logger.error(msg + ", and data after parse details:");
            for (String data : values) {
                logger.error("\t{}", data);
            }
            if (downloadJob.getBadRecordPolicy() == BadRecordPolicy.SET_NULL) {
                values = downloadJob.emptyRowValues();
            } else {
                throw new DLIException(msg);
            }
        }

        List<Column> columns = row.getSchema().getColumns();
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);

            // Fields map to columns by position: field i fills column i.
            updateCol(row, i, column.getType(), values[i]);
        }

    }

    /**
     * Converts one text field to the column's Java type, and a field that isNull accepts becomes
     * null for every type. Numeric text that does not parse throws NumberFormatException from
     * valueOf or the constructor, not DLIException.
     */
    private void updateCol(Row row, int i, DataType dataType, String data) throws DLIException {
        switch (dataType) {
            case STRING:
                row.setString(i, isNull(data) ? null : data);
                break;
            case BIGINT:
                BigInteger bigIntData = isNull(data) ? null : new BigInteger(data);
                row.setBigInteger(i, bigIntData);
                break;
            case DECIMAL:
                BigDecimal decimalData = isNull(data) ? null : new BigDecimal(data);
                row.setBigDecimal(i, decimalData);
                break;
            case DATE:
                try {
                    // Dates use the shared, thread-safe FastDateFormat with the yyyy-MM-dd
                    // pattern; a parse failure becomes DLIException.
                    Date dateData = isNull(data) ? null : FAST_DATE_FORMAT.parse(data);
                    row.setDate(i, dateData);
                } catch (ParseException e) {
                    logger.error("failed to parse date data: {}", data, e);
                    throw new DLIException("Failed to parse date data: " + data);
                }
                break;
            case TIMESTAMP:
                if (isNull(data)) {
                    row.setTimestamp(i, null);
                } else {
                    try {
                        // Tries the fast parser first, then a per-thread SimpleDateFormat with the
                        // same pattern, the same kind of formatter ObsWriter uses to write
                        // timestamps; DLIException is thrown only when both fail.
                        Timestamp tsData = new Timestamp(FAST_TIMESTAMP_FORMAT.parse(data).getTime());
                        row.setTimestamp(i, tsData);
                    } catch (java.text.ParseException e) {
                        logger.debug("failed to parse timestamp data: {} by FastDateFormat, try to use java.text.DateFormat", data, e);

                        try {
                            Timestamp tsData = new Timestamp(TIMESTAMP_FORMAT.get().parse(data).getTime());
                            row.setTimestamp(i, tsData);
                        } catch (java.text.ParseException ex) {
                            logger.error("failed to parse timestamp data: {} by java.text.DateFormat", data, ex);
                            throw new DLIException("Failed to parse timestamp data: " + data);
                        }
                    }
                }
                break;
            case INT:
                Integer intData = isNull(data) ? null : Integer.valueOf(data);
                row.setInt(i, intData);
                break;
            case TINYINT:
                Byte byteData = isNull(data) ? null : Byte.valueOf(data);
                row.setTinyint(i, byteData);
                break;
            case SMALLINT:
            case SHORT:
                Short shortData = isNull(data) ? null : Short.valueOf(data);
                row.setShort(i, shortData);
                break;
            case BOOLEAN:
                // Boolean.valueOf gives true only for "true", ignoring case; any other text, such
                // as "1" or "yes", becomes false.
                Boolean boolData = isNull(data) ? null : Boolean.valueOf(data);
                row.setBoolean(i, boolData);
                break;
            case LONG:
                Long longData = isNull(data) ? null : Long.valueOf(data);
                row.setLong(i, longData);
                break;
            case FLOAT:
                Float floatData = isNull(data) ? null : Float.valueOf(data);
                row.setFloat(i, floatData);
                break;
            case DOUBLE:
                Double doubleData = isNull(data) ? null : Double.valueOf(data);
                row.setDouble(i, doubleData);
                break;
            default:
                throw new IllegalArgumentException("Unsupported data type: " + dataType.getName());
        }
    }

    private boolean isNull(String data) {
        // Only an exact, case-sensitive match with the configured marker counts as null.
        return data == null || data.equals(nullValue);
    }

    @Override
    public void close() throws IOException {
        // A second close throws IllegalStateException instead of doing nothing.
        if (closed) {
            throw new IllegalStateException("The reader state is closed");
        }
        logger.info("read {} records from pre iterator", readRecordsPerIter);
        // Stopping the parser closes the current object's stream.
        if (iterator != null) {
            iterator.getContext().stop();
        }
        // closed is set only after the parser stop and the client close both return.
        obsClientUtils.closeObsClient();
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public boolean hasNext() {
        // True while the current object has more records or some objects have not been opened yet.
        return (iterator != null && iterator.hasNext()) || (nextIterIdx < totalIter);
    }
}
