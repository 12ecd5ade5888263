package com.ca.arcflash.webservice.data.export;

/**
 * Cloud destination of a copy of recovery points. A configuration without one copies to a share.
 */
public class CloudInfo {
	private String bucketName;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
}
