package com.ca.azure;

import com.ca.AzureLibrary.CAAzureConstants;
import com.ca.AzureLibrary.CAAzureUtils;
import com.ca.AzureLibrary.CAzurePlugInConfig;
import com.ca.AzureLibrary.CCloudObject;
import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.microsoft.azure.storage.AccessCondition;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.BlockEntry;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.core.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Uploads an object as blocks of a block blob on a fixed pool, then commits or drops the block
 * list when the object is closed.
 */
public class AzureMultipartWriteClient extends CCloudObject {

	private ExecutorService threadPool;
	/**
	 * Futures build up across all WriteObject calls, so each call also waits on the uploads of
	 * earlier calls.
	 */
	private final List<Future<Void>> futures = new ArrayList<Future<Void>>();
	private final static Logger logger = Logger
			.getLogger(AzureMultipartWriteClient.class);
	private String keyName;
	private long partSize; // unit in bytes
	private long blockIdSequenceNumber = -1;
	private CloudBlockBlob blob;
	private BlobRequestOptions blobRequestOptions;
	/**
	 * The order of this list is the order of content in the committed blob. Entries are added in
	 * buffer order when parts are submitted, not when they finish.
	 */
	private ArrayList<BlockEntry> blockList = new ArrayList<BlockEntry>();

	public AzureMultipartWriteClient(CAzurePlugInConfig config,
			String objName) {

		super(objName, config, true);
		keyName = objName;
		// The counter is pre-incremented, so the first block ID is built from 1.
		blockIdSequenceNumber = 0;
		// change part size(in MB) to Bytes
		partSize = Long.valueOf(CAAzureConstants.PART_SIZE_VALUE) * 1024 * 1024;
		int threadCount = CAAzureConstants.THREAD_COUNT_VALUE;
		threadPool = Executors.newFixedThreadPool(threadCount);

		// Default settings to manage upload options
		blobRequestOptions = new BlobRequestOptions();
		// These options go with every block upload and with the commit.
		blobRequestOptions
				.setConcurrentRequestCount(CAAzureConstants.AZURE_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT);
		blobRequestOptions.setStoreBlobContentMD5(true);
		blobRequestOptions
				.setTimeoutIntervalInMs(CAAzureConstants.AZURE_BLOB_REQUESTOPTIONS_TIMEOUT);

		logger.debug(String
				.format("Multipart upload client initialized for key : %s with part size : %s and thread count : %s ",
						keyName, partSize, threadCount));
	}

	public ERRORID initiateMultipartUpload(
			HashMap<String, String> objMetaData) throws CCloudException {

		ERRORID eReturnError = ERRORID.NOERROR;
		try {
			// uploadObject and both commit paths use blob, so this must run before the first
			// write.
			blob = this.getBlobContainer().getBlockBlobReference(m_szObjName);
			blob.setMetadata(objMetaData);
		} catch (Exception e) {

			logger.error("initiateMultipartUpload failed for key : " + keyName);
			CAAzureUtils.processException(e);
		}

		return eReturnError;
	}

	@Override
	public void WriteObject(byte[] buffer, long size) throws CCloudException {

		uploadObject(buffer, size);
	}

	public void uploadObject(byte[] buffer, long size) throws CCloudException {
		// Only the first size bytes of buffer are sent.
		int fullSize = (int) size;
		int maxNumberOfParts = (int) getMaximumNumberOfParts(fullSize);

		// A buffer smaller than one part is sent as a single block of its own length.
		long dimensionOfPart = fullSize < partSize ? fullSize : partSize;

		try {

			for (int i = 0; i < maxNumberOfParts; i++) {
				// Get part of buffer to upload.
				int previousSplitPoint = (int) (dimensionOfPart * i);
				int splitPoint = (int) (dimensionOfPart * (i + 1));

				// The last part takes whatever is left, so the buffer length need not be a
				// multiple of the part size. For example, 10 MiB with 4 MiB parts gives the ranges
				// 0-4, 4-8 and 8-10 MiB.
				if (i == maxNumberOfParts - 1) {
					splitPoint = fullSize;
				}

				// Each task gets its own copy of its slice, so later changes to buffer do not
				// affect queued uploads.
				byte[] partBytes = Arrays.copyOfRange(buffer,
						previousSplitPoint, splitPoint);

				// Block IDs are generated on the client from a sequence number.
				// They have the same length thanks to the fixed-width format,
				// are unique to the blob and are base64 encoded as required by
				// the API.
				String blockID = Base64
						.encode(String.format("Block_%05d",
								++blockIdSequenceNumber).getBytes());
				System.out.println("BlockId :: " + blockID);
				BlockEntry blockEntry = new BlockEntry(blockID);
				blockList.add(blockEntry);
				// Block order is already fixed in blockList, so the uploads may finish in any
				// order.
				futures.add(threadPool.submit(new UploadPartCallable(blob,
						blobRequestOptions, partBytes, blockID)));
			}

			// Wait for all threads to complete and verify successful completion
			for (Future<Void> future : futures) {
				future.get();
			}

		} catch (Exception e) {
			logger.error("uploadObject failed for key : " + keyName);
			CAAzureUtils.processException(e);
		}
	}

	@Override
	public void closeObject(String objHandle, boolean isWriteSuccess)
			throws CCloudException {
		// Both paths shut the pool down, so no write can follow close.
		if (isWriteSuccess) {
			completeMultipartUpload();
		} else {
			abortMultipartUpload();
		}
	}

	public void completeMultipartUpload() throws CCloudException {

		try {
			// After all blocks are uploaded to Azure, the block list need to be
			// commited
			blob.commitBlockList(blockList, new AccessCondition(),
					blobRequestOptions, null);

			// waiting for all uploads to finish before returning.
			threadPool.shutdown();
			// Waits at most five minutes for the pool to stop.
			threadPool.awaitTermination(5, TimeUnit.MINUTES);

			logger.debug("Multipart upload completed for key : " + keyName);
		} catch (Exception e) {
			logger.error("completeMultipartUpload failed for key : " + keyName);
			threadPool.shutdownNow();
			CAAzureUtils.processException(e);
		}
	}

	public void abortMultipartUpload() throws CCloudException {

		try {

			// The block list is not committed, so the uploaded blocks never become the blob.
			threadPool.shutdownNow();
			threadPool.awaitTermination(5, TimeUnit.MINUTES);

			logger.debug("Multipart upload aborted for key : " + keyName);
		} catch (Exception e) {
			logger.error("abortMultipartUpload failed for key : " + keyName);
			CAAzureUtils.processException(e);
		}
	}

	// Determines how many parts will be uploaded/downloaded to the cloud
	private long getMaximumNumberOfParts(long length) {

		float numberOfParts = (float) length / partSize;
		int maxParts = (int) Math.ceil(numberOfParts);

		return numberOfParts == 0.0f ? 1 : maxParts;
	}
}
