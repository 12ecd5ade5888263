package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJob;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.util.CRPUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;

/**
 * Helpers of the extended plans' services. The secrets of copy settings are kept encrypted in
 * their files: AES-GCM with the service's key, made at first use in
 * {@code Configuration/ExtendService.key} of the service home folder.
 */
public class ExtendServiceUtil {

	private static final Logger logger = Logger.getLogger(ExtendServiceUtil.class);

	private static final String KEY_FILE = "ExtendService.key";
	private static final int IV_LENGTH = 12;
	private static final SecureRandom random = new SecureRandom();

	/** Encrypts the destination password and the encryption key in place; null stays null. */
	public static void encrypt(ScheduledExportConfiguration configuration) throws Exception {
		configuration.setDestPassword(crypt(configuration.getDestPassword(), true));
		configuration.setEncryptionKey(crypt(configuration.getEncryptionKey(), true));
	}

	/** The inverse of encrypt, on the same fields. */
	public static void decrypt(ScheduledExportConfiguration configuration) throws Exception {
		configuration.setDestPassword(crypt(configuration.getDestPassword(), false));
		configuration.setEncryptionKey(crypt(configuration.getEncryptionKey(), false));
	}

	/**
	 * The name of an Office 365 node: the last folder of its backup destination, as the copy
	 * names the node's folders, e.g. "node1" for D:\bk\node1.
	 */
	public static String getNodeName(Office365Node node) {
		return CRPUtil.getLastFolderName(node.getDestination());
	}

	private static String crypt(String text, boolean encrypt) throws Exception {
		if (text == null)
			return null;
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		if (encrypt) {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array());
		}
		byte[] data = Base64.getDecoder().decode(text);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static synchronized SecretKeySpec getKey() throws Exception {
		File file = new File(ServiceContext.getInstance().getConfigFolderPath(), KEY_FILE);
		if (!file.isFile()) {
			byte[] key = new byte[16];
			random.nextBytes(key);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), key);
		}
		return new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
	}

	/**
	 * True when a job of the type runs for the node. The type is the engine's job type as text:
	 * "91" (NativeFacade.JOB_TYPE_CIFS_BACKUP) is a backup of a CIFS node in the CIFS plans' scheduler.
	 */
	public static boolean isJobRunning(String nodeUUID, String jobType) {
		if (!String.valueOf(NativeFacade.JOB_TYPE_CIFS_BACKUP).equals(jobType))
			return false;
		try {
			for (JobExecutionContext context : CIFSBackupService.getInstance().getOtherScheduler().getCurrentlyExecutingJobs())
				if (context.getJobInstance() instanceof CIFSBackupJob && nodeUUID.equals(context.getMergedJobDataMap().getString("nodeUUID")))
					return true;
		} catch (SchedulerException e) {
			logger.error("Fail to list the running jobs", e);
		}
		return false;
	}
}
