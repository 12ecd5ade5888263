package com.ca.arcflash.webservice.service.validator;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Checks of copy settings before they are saved.
 */
public class ScheduledExportConfigurationValidator {

	/**
	 * A copy to a share needs a destination; the folder of the source server is made under it
	 * when the settings are saved.
	 */
	public void validateDestination(ScheduledExportConfiguration configuration, String sourceServer) throws ServiceException {
		if (StringUtil.isEmptyOrNull(configuration.getDestination()))
			throw new ServiceException(FlashServiceErrorCode.CopyJob_InvalidDestination);
	}
}
