/*
 * Checks that CAAzureUtils turns a '#'-separated licence string into ARCFLASHLICINFO and back
 * unchanged, and rejects a string with too few fields.
 */
package com.ca.AzureLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.azure.ARCFLASHLICINFO;

import org.junit.Test;

/**
 * The '#'-separated licence information that checkLicenseAndQuota sends and hands back.
 */
public class LicenseInfoTest {

	@Test
	public void roundTripKeepsFieldOrder() throws Exception {
		// There are 22 fields: the OS text, then 20 booleans, then the OS name. The only true
		// values are the first boolean (BAFSupportOS) and the 18th (BVMHost).
		String licenseInfo = "Windows 10.0 x64#true#false#false#false#false#false#false#false#false#false"
				+ "#false#false#false#false#false#false#false#true#false#false#Windows Server";
		ARCFLASHLICINFO info = CAAzureUtils.convertToARCFLASHLICINFO(licenseInfo);
		assertEquals("Windows 10.0 x64", info.getOSVersionAndSystemInfo().getValue());
		assertTrue(info.isBAFSupportOS());
		assertFalse(info.isBAllowBMR());
		assertTrue(info.isBVMHost());
		assertEquals("Windows Server", info.getStrOSName().getValue());
		// Getting the input back shows that convertToString writes the same fields in the same
		// order.
		assertEquals(licenseInfo, CAAzureUtils.convertToString(info));
	}

	@Test
	public void tooFewFieldsIsInvalidArguments() {
		try {
			// Three fields instead of 22 give INVLAID_ARGUMENTS.
			CAAzureUtils.convertToARCFLASHLICINFO("Windows#true#false");
			fail();
		} catch (CCloudException e) {
			assertEquals(ERRORID.INVLAID_ARGUMENTS, e.ErrorValue.ErrorId);
		}
	}
}
