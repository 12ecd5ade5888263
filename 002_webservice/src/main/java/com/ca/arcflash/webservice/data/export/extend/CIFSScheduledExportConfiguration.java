package com.ca.arcflash.webservice.data.export.extend;

import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import java.util.List;

/**
 * Copy settings of a CIFS plan, with the copy destination of each node.
 */
public class CIFSScheduledExportConfiguration extends ScheduledExportConfiguration {
	private List<CIFSCopyNode> copyNodes;

	public List<CIFSCopyNode> getCopyNodes() {
		return copyNodes;
	}

	public void setCopyNodes(List<CIFSCopyNode> copyNodes) {
		this.copyNodes = copyNodes;
	}
}
