package com.huawei.dli.sdk.write;

/**
 * the data write to obs
 */
public class DataBlock {
    /**
     * the write data
     */
    private final byte[] data;

    /**
     * the data block size
     */
    private final int size;

    /**
     * whether the data block is full
     */
    private boolean fulled = false;

    /**
     * the appended data length
     */
    private int length;

    /**
     * Initialize the data block
     *
     * @param size size of data blocks
     */
    public DataBlock(int size) {
        // The whole buffer is allocated up front, so each block costs its full size in memory even
        // when it is nearly empty.
        this.size = size;
        this.data = new byte[size];
        this.length = 0;
    }

    /**
     * Append data to the data block.
     *
     * @param dataBlock data block
     */
    public void appendData(DataBlock dataBlock) {
        if (dataBlock.length <= 0) {
            return;
        }
        // An append that would not fit copies nothing, marks this block full and throws; callers
        // use the exception to start a new block.
        if (dataBlock.getLength() + this.length > size) {
            this.fulled = true;
            throw new NegativeArraySizeException();
        }
        System.arraycopy(dataBlock.getData(), 0, this.data, this.length, dataBlock.getLength());
        this.length += dataBlock.getLength();
        // Full only when filled exactly; a rejected append also sets the flag.
        if (this.length == this.size) {
            this.fulled = true;
        }
    }


    /**
     * Append data to the data block.
     *
     * @param data data to write
     */
    public void appendData(byte[] data) {
        if (data.length == 0) {
            return;
        }
        if (data.length + this.length > size) {
            this.fulled = true;
            throw new NegativeArraySizeException();
        }
        System.arraycopy(data, 0, this.data, this.length, data.length);
        this.length += data.length;
        if (this.length == this.size) {
            this.fulled = true;
        }
    }

    /**
     * Returns the backing array itself; only the first getLength() bytes hold appended data.
     */
    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public boolean isFulled() {
        return fulled;
    }
}
