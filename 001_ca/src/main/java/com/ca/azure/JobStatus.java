package com.ca.azure;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for JobStatus.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="JobStatus">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Succeed"/>
 *     &lt;enumeration value="Fail"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "JobStatus", namespace = "http://schemas.datacontract.org/2004/07/CA.ARCserve.Cloud.Azure.CommonLibrary")
@XmlEnum
public enum JobStatus {

	/**
	 * The XmlEnumValue strings are the values used in XML. The value field must match them so that
	 * fromValue can find the constant.
	 */
	@XmlEnumValue("Succeed")
	SUCCEED("Succeed"), @XmlEnumValue("Fail")
	FAIL("Fail");
	private final String value;

	JobStatus(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * The match is exact and case-sensitive. Any other string, or null, throws
	 * IllegalArgumentException.
	 */
	public static JobStatus fromValue(String v) {
		for (JobStatus c : JobStatus.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
