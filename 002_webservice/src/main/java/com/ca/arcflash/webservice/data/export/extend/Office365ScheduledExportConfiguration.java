package com.ca.arcflash.webservice.data.export.extend;

import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import java.util.List;

/**
 * Copy settings of an Office 365 plan, with the copy destination of each node.
 */
public class Office365ScheduledExportConfiguration extends ScheduledExportConfiguration {
	private List<Office365CopyNode> copyNodes;

	public List<Office365CopyNode> getCopyNodes() {
		return copyNodes;
	}

	public void setCopyNodes(List<Office365CopyNode> copyNodes) {
		this.copyNodes = copyNodes;
	}
}
