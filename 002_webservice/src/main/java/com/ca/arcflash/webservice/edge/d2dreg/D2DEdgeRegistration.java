package com.ca.arcflash.webservice.edge.d2dreg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.ca.arcflash.webservice.service.ServiceContext;

/**
 * This node's registrations with the console, one file per application type in the configuration
 * folder: {@code EdgeRegistration.<ApplicationType>.properties} with {@code edgeWSDL},
 * {@code edgeUUID} and {@code edgeHostName}.
 */
public class D2DEdgeRegistration {

	/** The registration for the application type, or null when the node is not registered. */
	public EdgeRegInfo getEdgeRegInfo(ApplicationType type) throws IOException {
		File file = new File(ServiceContext.getInstance().getConfigFolderPath(), "EdgeRegistration." + type.name() + ".properties");
		if (!file.isFile())
			return null;
		Properties reg = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			reg.load(in);
		}
		return new EdgeRegInfo(reg.getProperty("edgeWSDL"), reg.getProperty("edgeUUID"), reg.getProperty("edgeHostName"));
	}
}
