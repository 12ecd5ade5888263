/*
 * Downloads one byte range of a blob into a slice of a shared array as an executor task, returning
 * the storage library's count of bytes read, which AzureMultipartReadClient waits on but does not
 * use.
 */
package com.ca.azure;

import com.microsoft.azure.storage.blob.CloudBlob;

import java.util.concurrent.Callable;

public class DownloadPartCallable implements Callable<Integer> {
	private CloudBlob blob;
	private long offset;
	private byte[] buffer;
	private int position;
	private Long length;

	public DownloadPartCallable(CloudBlob blob, long offset, Long length,
			byte[] inBuffer, int posInBuf) {
		this.blob = blob;
		this.offset = offset;
		this.buffer = inBuffer;
		this.position = posInBuf;
		this.length = length;
	}

	@Override
	public Integer call() throws Exception {
		return blob.downloadRangeToByteArray(offset, length, buffer, position);
	}
}
