package com.huawei.dli.sdk.write;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.function.Function;

/**
 * InputStream over an iterator of byte array data objects
 *
 */
public class IterableInputStream<T> extends InputStream {

    /**
     * InputStream EOF
     */
    public static final int EOF = -1;

    /**
     * empty InputStream
     */
    private static final InputStream EOF_INPUT_STREAM = new InputStream() {
        @Override
        public int read() throws IOException {
            return EOF;
        }
    };

    /**
     * iterable data
     */
    private final Iterator<T> iterator;

    /**
     * data mapper, to extract the byte array data
     */
    private final Function<T, byte[]> dataMapper;

    /**
     * data mapper, to extract the byte array data length
     */
    private final Function<T, Integer> lenMapper;

    /**
     * current stream
     */
    private InputStream current;

    /**
     * this class is used to convert byte array data object list to InputStream.
     *
     * @param iterator iterator
     * @param dataMapper data mapper, to extract the byte array data
     * @param lenMapper data mapper, to extract the byte array data length
     */
    public IterableInputStream(Iterator<T> iterator, Function<T, byte[]> dataMapper
        , Function<T, Integer> lenMapper) {
        // Loading the first element here means current is never null when read is called.
        this.iterator = iterator;
        this.dataMapper = dataMapper;
        this.lenMapper = lenMapper;
        next();
    }

    @Override
    public int read() throws IOException {
        int b = current.read();
        // Skips any elements whose length is zero until real data or the shared end stream is
        // reached, so an empty element is never taken for the end of the whole stream.
        while (b == EOF && current != EOF_INPUT_STREAM) {
            next();
            b = current.read();
        }
        return b;
    }

    private void next() {
        if (iterator.hasNext()) {
            T data = iterator.next();
            // The length mapper limits what is read, so a partly filled buffer yields only its
            // used bytes, e.g. 100 bytes from an 8 MiB array.
            current = new ByteArrayInputStream(dataMapper.apply(data), 0, lenMapper.apply(data));
        } else {
            current = EOF_INPUT_STREAM;
        }
    }

    /**
     * does nothing
     */
    @Override
    public void close() {
    }
}
