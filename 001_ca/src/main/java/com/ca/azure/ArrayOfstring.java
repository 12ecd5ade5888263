package com.ca.azure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of strings, as the service's serializer writes it (string elements in the Arrays
 * namespace).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfstring", namespace = ObjectFactory.ARRAYS_NAMESPACE)
public class ArrayOfstring {

	@XmlElement(nillable = true)
	protected List<String> string;

	public List<String> getString() {
		if (string == null) {
			string = new ArrayList<String>();
		}
		return this.string;
	}
}
