/*
 * JAXB binding of one job record, marshalled by field in the package's data-contract namespace.
 * The XmlElement names give the capitalised wire names. propOrder, listed alphabetically by field,
 * fixes the element order and must name every field.
 */
package com.ca.azure;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One job reported to the CACloud web service by AddJobInfo.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobInfo", propOrder = { "endTime", "jobNumber", "jobType", "sizeUploadInByte", "startTime",
		"status" })
public class JobInfo {

	// XmlSchemaType writes the calendar as xs:dateTime. Because the element is not nillable, a
	// null time is left out of the message.
	@XmlElement(name = "EndTime")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar endTime;
	// Primitive, like sizeUploadInByte, so it is always written, and an unset value goes out as 0.
	@XmlElement(name = "JobNumber")
	protected int jobNumber;
	@XmlElement(name = "JobType")
	protected CloudJobType jobType;
	@XmlElement(name = "SizeUploadInByte")
	protected long sizeUploadInByte;
	@XmlElement(name = "StartTime")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar startTime;
	@XmlElement(name = "Status")
	protected JobStatus status;

	public XMLGregorianCalendar getEndTime() {
		return endTime;
	}

	public void setEndTime(XMLGregorianCalendar value) {
		this.endTime = value;
	}

	public int getJobNumber() {
		return jobNumber;
	}

	public void setJobNumber(int value) {
		this.jobNumber = value;
	}

	public CloudJobType getJobType() {
		return jobType;
	}

	public void setJobType(CloudJobType value) {
		this.jobType = value;
	}

	public long getSizeUploadInByte() {
		return sizeUploadInByte;
	}

	public void setSizeUploadInByte(long value) {
		this.sizeUploadInByte = value;
	}

	public XMLGregorianCalendar getStartTime() {
		return startTime;
	}

	public void setStartTime(XMLGregorianCalendar value) {
		this.startTime = value;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus value) {
		this.status = value;
	}
}
