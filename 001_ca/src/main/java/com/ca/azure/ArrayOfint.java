package com.ca.azure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of integers, as the service's serializer writes it (int elements in the Arrays
 * namespace).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfint", namespace = ObjectFactory.ARRAYS_NAMESPACE)
public class ArrayOfint {

	@XmlElement(name = "int")
	protected List<Integer> _int;

	public List<Integer> getInt() {
		if (_int == null) {
			_int = new ArrayList<Integer>();
		}
		return this._int;
	}
}
