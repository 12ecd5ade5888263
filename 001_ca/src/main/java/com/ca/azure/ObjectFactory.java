/*
 * Registry that JAXB reads for the element declarations of the service types. It also holds two
 * package helpers that wrap and unwrap the nillable string properties of the data-contract
 * classes.
 */
package com.ca.azure;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Element factory of the CACloud web service types.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Same namespace as the one in package-info; createProperty puts every wrapped property in it.
	 */
	public static final String DATACONTRACT_NAMESPACE = "http://schemas.datacontract.org/2004/07/CA.ARCserve.Cloud.Azure.CommonLibrary";
	public static final String SERIALIZATION_NAMESPACE = "http://schemas.microsoft.com/2003/10/Serialization/";
	public static final String ARRAYS_NAMESPACE = "http://schemas.microsoft.com/2003/10/Serialization/Arrays";

	/**
	 * Built once and shared, since QName is immutable.
	 */
	private static final QName _String_QNAME = new QName(SERIALIZATION_NAMESPACE, "string");

	public ObjectFactory() {
	}

	@XmlElementDecl(namespace = SERIALIZATION_NAMESPACE, name = "string")
	public JAXBElement<String> createString(String value) {
		// Declares a global string element in the serialization namespace, with no scope.
		return new JAXBElement<String>(_String_QNAME, String.class, null, value);
	}

	/**
	 * The nillable string property localName of a data-contract type, as its getter hands it out.
	 */
	static JAXBElement<String> createProperty(Class<?> scope, String localName, String value) {
		// Returns a new element on each call. Passing the owning class as the scope marks it as
		// that class's local element rather than a global one.
		return new JAXBElement<String>(new QName(DATACONTRACT_NAMESPACE, localName), String.class, scope, value);
	}

	static String valueOf(JAXBElement<String> element) {
		// Null-safe: a null element gives null, which the setters then store as the field value.
		return element == null ? null : element.getValue();
	}
}
