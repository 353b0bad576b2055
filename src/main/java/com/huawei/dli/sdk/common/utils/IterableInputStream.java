/*
 * Presents a sequence of byte chunks as one continuous InputStream. dataMapper turns each element
 * from the iterator into a buffer, of which only the first lenMapper bytes are read. When a chunk
 * runs out the next one is opened, until a shared sentinel stream marks the end.
 */
package com.huawei.dli.sdk.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.function.Function;

public class IterableInputStream<T> extends InputStream {
    public static final int EOF = -1;
    private static final InputStream EOF_INPUT_STREAM = new InputStream() {
        @Override
        public int read() throws IOException {
            return EOF;
        }
    };

    private final Iterator<T> iterator;

    private final Function<T, byte[]> dataMapper;

    private final Function<T, Integer> lenMapper;

    private InputStream current;

    public IterableInputStream(Iterator<T> iterator, Function<T, byte[]> dataMapper, Function<T, Integer> lenMapper) {
        this.iterator = iterator;
        this.dataMapper = dataMapper;
        this.lenMapper = lenMapper;

        // Loads the first chunk up front, so current is never null when read runs.
        next();
    }

    @Override
    public int read() throws IOException {
        int n = current.read();

        // Skips past empty chunks. With chunk lengths 0 then 3, the first read gets -1, moves on,
        // and returns the first byte of the second chunk.
        while (n == EOF && current != EOF_INPUT_STREAM) {
            next();
            n = current.read();
        }

        return n;
    }

    private void next() {
        if (iterator.hasNext()) {
            T data = iterator.next();
            current = new ByteArrayInputStream(dataMapper.apply(data), 0, lenMapper.apply(data));
        } else {
            current = EOF_INPUT_STREAM;
        }
    }
}
