/*
 * Serves as the target that AkskHttpClient.newCall passes to RequestBody.writeTo, so the body can
 * be read back as bytes for signing. A body is captured only if its writer uses the three-argument
 * byte-array write. getBody then returns that same array object, not a copy.
 */
package com.huawei.dli.sdk.authentication;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import okio.Buffer;
import okio.BufferedSink;
import okio.ByteString;
import okio.Source;
import okio.Timeout;

/**
 * Sink that only captures the byte array passed to write(byte[], int, int); all other operations do nothing.
 */
public class BufferedSinkImpl implements BufferedSink{

    /**
     * Null until write(byte[], int, int) runs; a later call replaces the earlier array rather than
     * appending to it.
     */
    private byte[] body;

    public byte[] getBody() {
        return body;
    }

    /**
     * Returns null, so a writer asking for the sink's buffer receives none.
     */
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

    /**
     * offset and byteCount are not applied, so body is the whole array as passed; for example,
     * writing bytes 4 to 9 of a 20-byte array still yields all 20 bytes.
     */
    @Override
    public BufferedSink write(byte[] bytes, int offset, int byteCount) throws IOException {
        this.body = bytes;
        return null;
    }

    /**
     * Reports zero bytes and reads nothing from the source.
     */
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

    /**
     * Discards its input, so a body written through a Buffer leaves getBody returning null.
     */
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

    /**
     * Closing does nothing, so getBody still returns the captured array afterward.
     */
    @Override
    public void close() throws IOException {

    }
}
