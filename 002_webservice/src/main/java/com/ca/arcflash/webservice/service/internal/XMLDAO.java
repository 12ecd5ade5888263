package com.ca.arcflash.webservice.service.internal;

import java.io.File;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes DOM documents to files. The XML is written compact, without indentation, so that readers
 * may take every child node of an element as an element.
 */
public class XMLDAO
{
	public static void doc2XmlFile(Document doc, String path) throws Exception
	{
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(path)));
	}
}
