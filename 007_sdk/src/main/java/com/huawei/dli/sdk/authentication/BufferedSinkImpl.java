/*
 * Implements the okio BufferedSink interface so that code writing through a sink can hand over a
 * byte array, which getBody then returns. Only write(byte[], int, int) keeps any data; the
 * remaining sink methods store nothing.
 */
package com.huawei.dli.sdk.authentication;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import okio.Buffer;
import okio.BufferedSink;
import okio.ByteString;
import okio.Source;
import okio.Timeout;

public class BufferedSinkImpl implements BufferedSink {
    /**
     * Holds the array passed to the most recent write(byte[], int, int) call, and is null until
     * that method runs.
     */
    private byte[] body;

    @Override
    public Buffer buffer() {
        return null;
    }

    @Override
    public BufferedSink write(ByteString byteString) throws IOException {
        return null;
    }

    @Override
    public BufferedSink write(byte[] bytes) throws IOException {
        return null;
    }

    @Override
    public BufferedSink write(byte[] bytes, int offset, int byteCount) throws IOException {
        // Stores the reference itself rather than a copy, so later changes to the caller's array
        // show through getBody. The full array is kept, with offset and byteCount not applied, and
        // each call replaces the previous reference.
        this.body = bytes;
        return null;
    }

    @Override
    public long writeAll(Source source) throws IOException {
        return 0;
    }

    @Override
    public BufferedSink write(Source source, long byteCount) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeUtf8(String s) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeUtf8(String s, int beginIndex, int endIndex) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeUtf8CodePoint(int i) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeString(String s, Charset charset) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeString(String s, int beginIndex, int endIndex, Charset charset) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeByte(int i) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeShort(int i) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeShortLe(int i) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeInt(int i) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeIntLe(int i) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeLong(long l) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeLongLe(long l) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeDecimalLong(long l) throws IOException {
        return null;
    }

    @Override
    public BufferedSink writeHexadecimalUnsignedLong(long l) throws IOException {
        return null;
    }

    @Override
    public BufferedSink emitCompleteSegments() throws IOException {
        return null;
    }

    @Override
    public BufferedSink emit() throws IOException {
        return null;
    }

    @Override
    public OutputStream outputStream() {
        return null;
    }

    @Override
    public void write(Buffer buffer, long byteCount) throws IOException {

    }

    @Override
    public void flush() throws IOException {

    }

    @Override
    public Timeout timeout() {
        return null;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return 0;
    }

    /**
     * Returns the stored array as is, or null when write(byte[], int, int) has not been called.
     */
    public byte[] getBody() {
        return body;
    }
}
