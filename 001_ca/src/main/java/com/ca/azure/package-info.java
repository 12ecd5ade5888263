/**
 * Data types of the CACloud web service; they are in its data-contract namespace unless a type
 * names another.
 */
@XmlSchema(namespace = "http://schemas.datacontract.org/2004/07/CA.ARCserve.Cloud.Azure.CommonLibrary", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ca.azure;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
