package com.ca.arcflash.webservice.edge.d2dreg;

/** The kinds of console application a node registers with. */
public enum ApplicationType {
	VirtualConversionManager,
	vShpereManager
}
