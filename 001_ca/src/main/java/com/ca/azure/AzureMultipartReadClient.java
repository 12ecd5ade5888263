/*
 * Reads a byte range of one block blob into a caller's array by splitting it into parts of
 * partSize bytes and downloading them at the same time on a fixed thread pool. The constructor
 * resolves the blob and sizes the pool. ReadObjectContent submits one DownloadPartCallable per
 * part, each writing to its own slice of the shared array, and then blocks on every future. The
 * pool lasts for the object's lifetime and closeObject shuts it down, so reads have to come before
 * close.
 */
package com.ca.azure;

import com.ca.AzureLibrary.CAAzureConstants;
import com.ca.AzureLibrary.CAAzureUtils;
import com.ca.AzureLibrary.CARefObject;
import com.ca.AzureLibrary.CAzurePlugInConfig;
import com.ca.AzureLibrary.CCloudObject;
import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AzureMultipartReadClient extends CCloudObject {
	private String keyName;
	private long partSize; // unit in bytes
	private ExecutorService threadPool;
	private CloudBlockBlob blob;
	private final static Logger logger = Logger
			.getLogger(AzureMultipartReadClient.class);

	public AzureMultipartReadClient(String objName, CAzurePlugInConfig config)
			throws URISyntaxException, StorageException, CCloudException {
		super(objName, config, true);
		keyName = objName;
		// The blob reference is resolved once here and shared by every part task of every read.
		blob = this.getBlobContainer().getBlockBlobReference(keyName);
		// change part size(in MB) to Bytes
		partSize = Long.valueOf(CAAzureConstants.PART_SIZE_VALUE) * 1024 * 1024;

		int threadCount = CAAzureConstants.THREAD_COUNT_VALUE;
		// The pool size caps how many parts download at once, and the pool is reused across reads
		// until closeObject.
		threadPool = Executors.newFixedThreadPool(threadCount);

		logger.debug(String
				.format("Multipart download client initialized for key : %s with part size : %s and thread count : %s ",
						keyName, partSize, threadCount));

	}

	@Override
	public void ReadObjectContent(byte[] buffer, long offset,
			CARefObject<Long> size) throws CCloudException {
		if (buffer == null) {
			throw new CCloudException(ERRORID.NULLBUFFER);
		}

		// size.argvalue is the byte count to read, and the array must hold all of it because each
		// part writes at its distance from offset.
		if (buffer.length < size.argvalue) {
			throw new CCloudException(ERRORID.NOT_ENOUGH_BUFFER);
		}

		int maxNumberOfParts = (int) getMaximumNumberOfParts(buffer);

		long startingByte = offset;
		long remainingBytesToRead = size.argvalue;
		// Keep track of futures to catch error scenarios
		List<Future<Integer>> futures = new ArrayList<Future<Integer>>();

		try {

			for (int i = 0; i < maxNumberOfParts; i++) {
				// A part spans partSize bytes unless fewer remain: with 4 MiB parts and 5 MiB
				// requested, the first part covers 4 MiB and the second is clamped to the last 1
				// MiB.
				long endByte = startingByte + partSize - 1;
				endByte = ((endByte - startingByte) < remainingBytesToRead) ? endByte
						: (startingByte + remainingBytesToRead - 1);
				long length = endByte - startingByte + 1;
				remainingBytesToRead -= length;
				// The destination index is the part's distance from offset, so the parts land side
				// by side from index 0 of buffer.
				futures.add(threadPool.submit(new DownloadPartCallable(blob,
						startingByte, length, buffer, (int) (startingByte
								- offset))));
				startingByte = endByte + 1;
			}

			// Wait for all threads to complete and verify successful completion
			for (Future<Integer> future : futures) {
				// get rethrows a part's failure as an ExecutionException, which the catch below
				// logs and hands to processException.
				future.get();
			}

		} catch (Exception e) {
			logger.error("Failed to read object", e);
			CAAzureUtils.processException(e);
		}
	}

	@Override
	public void closeObject(String objHandle, boolean isWriteSuccess)
			throws CCloudException {
		threadPool.shutdown();
		try {
			// Waits up to five minutes for running downloads; an interrupt during the wait becomes
			// a CCloudException with UNKNOWN_ERROR.
			threadPool.awaitTermination(5, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			logger.error("Failed to shutdown the threadpool" + e);
			throw new CCloudException(e, ERRORID.UNKNOWN_ERROR);
		}
	}

	// Determines how many parts will be uploaded/downloaded to the cloud
	private long getMaximumNumberOfParts(byte[] byteArray) {

		// Divides the array length by partSize and rounds up, so a 10 MiB array with 4 MiB parts
		// gives 2.5 and then 3. An empty array gives 0, which is raised to 1.
		float numberOfParts = (float) byteArray.length / partSize;
		int maxParts = (int) Math.ceil(numberOfParts);

		return numberOfParts == 0.0f ? 1 : maxParts;
	}
}
