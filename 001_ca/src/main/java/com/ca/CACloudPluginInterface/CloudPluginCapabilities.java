package com.ca.CACloudPluginInterface;

import java.util.Map;

/**
 * What the plug-in supports (IS_MULTIPART_SUPPORTED, PART_SIZE, THREAD_COUNT), handed to the host.
 */
public class CloudPluginCapabilities {
	private Map<String, String> pluginCapabilities;

	public Map<String, String> getPluginCapabilities() {
		return pluginCapabilities;
	}

	public void setPluginCapabilities(Map<String, String> pluginCapabilities) {
		this.pluginCapabilities = pluginCapabilities;
	}
}
