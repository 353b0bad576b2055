/*
 * Collects bytes into a fixed-capacity array, appending each new chunk after the bytes already
 * held. length counts the bytes filled so far and size is the capacity. fulled turns true once the
 * block is exactly full or once an append would overflow it. Both appendData methods follow the
 * same rules: one copies from another block and the other from a raw array.
 */
package com.huawei.dli.sdk.common;

public class DataBlock {

    /**
     * Backing array sized at construction; only its first length bytes hold appended data.
     */
    private byte[] data = null;
    private int length; //实际数据长度
    private int size; //block大小
    private boolean fulled = false;

    public DataBlock(int size) {
        this.data = new byte[size];
        this.length = 0;
        this.size = size;
    }

    /**
     * Returns the whole backing array, including unfilled bytes past getLength, so readers must
     * stop at getLength bytes.
     */
    public byte[] getData() {
        return this.data;
    }

    public int getLength() {
        return this.length;
    }

    public boolean isFulled() {
        return this.fulled;
    }

    /**
     * Copies only the first dataBlock.getLength() bytes of the source block, so its unused tail
     * never enters this block.
     */
    public void appendData(DataBlock dataBlock) {
        if(dataBlock.length <= 0) return;

        // An overflow sets fulled and throws without copying anything, which leaves length
        // unchanged. For example, with size 10 and length 7, appending 4 bytes fails, while
        // appending 3 bytes brings length to 10 and sets fulled.
        if(dataBlock.getLength() + length > size) {
            fulled = true; //两个block合并后超出容量
            throw new NegativeArraySizeException();
        }

        System.arraycopy(dataBlock.getData(), 0,data, length,
                dataBlock.getLength());
        length += dataBlock.getLength();
        if (length == size) {
            fulled = true;
        }
    }

    public void appendData(byte[] data) {
        // An empty array returns at once; a null array fails here when its length is read.
        if(data.length <= 0) return;

        // Same overflow rule as the block variant: fulled is set and nothing is copied.
        if(data.length + length > size) {
            fulled = true; //超出容量
            throw new NegativeArraySizeException();
        }
        System.arraycopy(data, 0,this.data, length, data.length);
        length += data.length;
        if (length == size) {
            fulled = true;
        }
    }
}
