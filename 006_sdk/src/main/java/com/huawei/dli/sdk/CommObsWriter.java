/*
 * Uploads buffered data blocks as the parts of a multipart upload through ObsClient, using a part
 * counter and an etag list that the creator passes in. write and close are synchronized and throw
 * IllegalStateException once the writer is closed. close flushes any pending blocks, marks the
 * writer closed and then closes the OBS client. writeObs drains the inherited dataBlocks
 * collection, uploading each block under the next part number and recording the resulting
 * PartEtag.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.sdk.common.DataBlock;
import com.huawei.dli.sdk.exception.DLIException;
import com.obs.services.ObsClient;
import com.obs.services.model.PartEtag;
import com.obs.services.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CommObsWriter extends ObsWriter {

    /**
     * partNumber and partEtags are passed to the superclass as they are. writeObs increments that
     * counter and appends to that list, so whoever holds the same instances sees the numbering and
     * the etags.
     */
    public CommObsWriter(UploadJob uploadJob, Boolean disableDnsBucket, String endPoint, int port, String uploadId,
            String bucketName, String objectName, AtomicInteger partNumber, List<PartEtag> partEtags) {
        super(uploadJob, disableDnsBucket, endPoint, port, uploadId, bucketName, objectName, partNumber, partEtags);
    }

    @Override
    public synchronized void close() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The Writer state is closed.");
        }

        // The flush runs while closed is still false. If the flush throws, the writer stays open
        // and the OBS client is not closed.
        this.flushDataBlock();
        this.closed = true;
        this.closeObsClient();
    }

    protected synchronized void write(DataBlock dataBlock) throws DLIException {
        if (closed) {
            throw new IllegalStateException("The Writer state is closed.");
        }

        writeDataBlock(dataBlock);
    }

    @Override
    protected void writeObs() throws DLIException {
        ObsClient obsClient = this.getObsClient();
        Iterator<DataBlock> iterator = dataBlocks.iterator();
        while (iterator.hasNext()) {
            DataBlock dataBlock = iterator.next();
            // getAndIncrement returns the current value and then adds one: a counter at 1 uploads
            // part 1 and leaves 2 for the next block. The stream is bounded by getLength, so only
            // the filled bytes of the block's array are sent.
            UploadPartResult uploadPartResult = obsClient.uploadPart(bucketName, objectName, uploadId,
                    partNumber.getAndIncrement(),
                    new ByteArrayInputStream(dataBlock.getData(), 0, dataBlock.getLength()));
            // The etag is stored together with the part number that the upload result returns.
            partEtags.add(new PartEtag(uploadPartResult.getEtag(), uploadPartResult.getPartNumber()));
            // The block is removed only after its part has been recorded, so a block whose upload
            // throws stays in dataBlocks.
            iterator.remove();
        }
    }
}
