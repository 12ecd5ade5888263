/*
 * Uploads one block of a block blob under a given block ID as an executor task, without committing
 * it; the block becomes part of the blob only once its ID is named in a committed block list.
 */
package com.ca.azure;

import com.microsoft.azure.storage.AccessCondition;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

public class UploadPartCallable implements Callable<Void> {
	private final CloudBlockBlob blob;
	private final BlobRequestOptions blobRequestOptions;
	private final byte[] partBytes;
	private final String blockID;

	public UploadPartCallable(CloudBlockBlob blob,
			BlobRequestOptions blobRequestOptions, byte[] partBytes,
			String blockID) {
		this.blob = blob;
		this.blobRequestOptions = blobRequestOptions;
		this.partBytes = partBytes;
		this.blockID = blockID;
	}

	@Override
	public Void call() throws Exception {
		// A length of -1 leaves the storage library to read the stream to its end.
		blob.uploadBlock(blockID, new ByteArrayInputStream(partBytes), -1,
				new AccessCondition(), blobRequestOptions, null);
		return null;
	}
}
