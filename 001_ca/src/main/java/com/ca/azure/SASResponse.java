/*
 * JAXB binding of the GetSAS answer, marshalled by field in the data-contract namespace. The three
 * string fields go in and out as JAXBElement wrappers through ObjectFactory, so reading one needs
 * getValue() on the result. The error code, the write flag and the duration use plain accessors.
 */
package com.ca.azure;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Answer of GetSAS: the blob endpoint, the container and the shared access signature for it, how
 * long the signature is valid, whether it allows writing, and an error code (1 = not enough
 * space).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SASResponse", propOrder = { "blobEndPoint", "containerName", "errorCode", "isWritePermission",
		"sas", "validMinutesDuration" })
public class SASResponse {

	@XmlElement(name = "BlobEndPoint", nillable = true)
	protected String blobEndPoint;
	@XmlElement(name = "ContainerName", nillable = true)
	protected String containerName;
	// Boxed, so an answer without an ErrorCode element leaves this null; check for null before
	// comparing it with 1.
	@XmlElement(name = "ErrorCode")
	protected Integer errorCode;
	@XmlElement(name = "IsWritePermission")
	protected boolean isWritePermission;
	@XmlElement(name = "SAS", nillable = true)
	protected String sas;
	// Held as a double, so a fractional number of minutes is kept.
	@XmlElement(name = "ValidMinutesDuration")
	protected double validMinutesDuration;

	// Returns a new wrapper on each call; its getValue() is null when the service sent a nil
	// element.
	public JAXBElement<String> getBlobEndPoint() {
		return ObjectFactory.createProperty(SASResponse.class, "BlobEndPoint", blobEndPoint);
	}

	public void setBlobEndPoint(JAXBElement<String> value) {
		this.blobEndPoint = ObjectFactory.valueOf(value);
	}

	public JAXBElement<String> getContainerName() {
		return ObjectFactory.createProperty(SASResponse.class, "ContainerName", containerName);
	}

	public void setContainerName(JAXBElement<String> value) {
		this.containerName = ObjectFactory.valueOf(value);
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer value) {
		this.errorCode = value;
	}

	// Named isIsWritePermission because the field itself starts with is. It reads false when the
	// answer leaves out the element.
	public boolean isIsWritePermission() {
		return isWritePermission;
	}

	public void setIsWritePermission(boolean value) {
		this.isWritePermission = value;
	}

	public JAXBElement<String> getSAS() {
		return ObjectFactory.createProperty(SASResponse.class, "SAS", sas);
	}

	public void setSAS(JAXBElement<String> value) {
		this.sas = ObjectFactory.valueOf(value);
	}

	public double getValidMinutesDuration() {
		return validMinutesDuration;
	}

	public void setValidMinutesDuration(double value) {
		this.validMinutesDuration = value;
	}
}
