/*
 * Checks how AzureSAS takes a blob endpoint apart, and how a signature built from a SASResponse
 * reports its validity and values. setEndPoint fills the account name, base URI and path-style
 * flag, and setSASResponse replaces the response together with its validity window.
 */
package com.ca.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The shared access signature the CACloud service hands out: its endpoint forms and how long it is
 * used before it is fetched again.
 */
public class AzureSASTest {

	@Test
	public void endPointForms() {
		AzureSAS sas = new AzureSAS();
		// For a host-style endpoint, the first host label is the account, and the scheme with the
		// rest of the host is the base URI.
		sas.setEndPoint("https://acct.blob.core.windows.net");
		assertEquals("acct", sas.getAccountName());
		assertEquals("https://blob.core.windows.net", sas.getBaseUri());
		assertFalse(sas.isUsePathStyleUris());

		sas = new AzureSAS();
		// Without a scheme the account is still found, but no base URI is set.
		sas.setEndPoint("acct2.blob.core.windows.net");
		assertEquals("acct2", sas.getAccountName());
		assertNull(sas.getBaseUri());

		// For a path-style endpoint, the last path segment is the account and the whole URL is the
		// base URI.
		sas.setEndPoint("http://127.0.0.1:10000/devstoreaccount1");
		assertEquals("devstoreaccount1", sas.getAccountName());
		assertEquals("http://127.0.0.1:10000/devstoreaccount1", sas.getBaseUri());
		assertTrue(sas.isUsePathStyleUris());

		try {
			// An https URL with neither a blob host nor an account path is refused.
			sas.setEndPoint("https://localhost");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void signatureIsUsedUntilTwoMinutesBeforeItEnds() {
		ObjectFactory factory = new ObjectFactory();
		SASResponse response = new SASResponse();
		response.setBlobEndPoint(factory.createString("https://acct.blob.core.windows.net"));
		response.setContainerName(factory.createString("machine1"));
		response.setSAS(factory.createString("sv=1&sig=abc"));
		// Sixty minutes lies well outside the two-minute margin, so the signature is used as it
		// is.
		response.setValidMinutesDuration(60);
		response.setIsWritePermission(true);
		response.setErrorCode(1);

		AzureSAS sas = new AzureSAS(response);
		assertTrue(sas.isValid());
		assertEquals("sv=1&sig=abc", sas.getSas());
		assertEquals("machine1", sas.getContainerName());
		assertTrue(sas.isHasWritePermission());
		assertEquals(Integer.valueOf(1), sas.getErrorCode());

		// no longer valid: the refresh needs the service settings, which are missing
		response.setValidMinutesDuration(2);
		sas.setSASResponse(response);
		assertFalse(sas.isValid());
		assertNull(sas.getSas());
		// A signature with no response behind it is not valid.
		assertFalse(new AzureSAS().isValid());
	}
}
