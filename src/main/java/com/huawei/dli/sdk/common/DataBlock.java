package com.huawei.dli.sdk.common;

/**
 * Block of result
 */
public class DataBlock {
    /**
     * Fixed capacity. length counts the bytes filled so far, and fulled is set when the block is
     * exactly full or when an append would overflow.
     */
    private final int size;

    private final byte[] data;

    private int length;

    private boolean fulled = false;

    public DataBlock(int size) {
        this.size = size;
        this.data = new byte[size];
        this.length = 0;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getLength() {
        return this.length;
    }

    public boolean isFulled() {
        return fulled;
    }

    /**
     * Add the data of the given block to this block, which is not full yet.
     * 
     * @param dataBlock block whose data is appended
     */
    public void appendData(DataBlock dataBlock) {
        if (dataBlock.length <= 0) {
            return;
        }

        // An append that does not fit copies nothing, marks the block full and throws. For
        // example, with size 10 and length 8, appending 3 bytes throws and length stays 8.
        if (dataBlock.getLength() + this.length > this.size) {
            this.fulled = true;
            throw new NegativeArraySizeException();
        }

        // getData returns the whole backing array. Only the first getLength bytes hold data.
        System.arraycopy(dataBlock.getData(), 0, data, length, dataBlock.getLength());
        this.length = length + dataBlock.getLength();

        if (this.length == this.size) {
            this.fulled = true;
        }
    }

    /**
     * Add the given bytes to this block, which is not full yet.
     * 
     * @param data bytes to append
     */
    public void appendData(byte[] data) {
        // Empty input returns without changing state, even on a full block.
        if (data.length <= 0) {
            return;
        }

        if (data.length + this.length > this.size) {
            this.fulled = true;
            throw new NegativeArraySizeException();
        }

        System.arraycopy(data, 0, this.data, length, data.length);
        this.length = length + data.length;

        if (this.length == this.size) {
            this.fulled = true;
        }
    }

}
