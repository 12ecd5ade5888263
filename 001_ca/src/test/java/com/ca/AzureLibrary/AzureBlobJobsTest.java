/*
 * These tests drive CAAzurePlugInLibrary with Azure-vendor configs and often check the outcome a
 * second time straight through the storage SDK via blobs(). installConfig runs once per class and
 * fills the static account Properties, so config and blobs only work after it. CACloudJobsTest
 * reuses installFolder, account, config, blobs, bytes, meta, readBack and write through static
 * imports, so changing their signatures or behaviour touches both classes. Most tests start with
 * open(), which asserts a clean AzureInit on the per-test container before any object call.
 */
package com.ca.AzureLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.CACloudPluginInterface.CErrorValue;
import com.ca.CACloudPluginInterface.ERRORID;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.core.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;

/**
 * The Azure jobs of the plug-in, through CAAzurePlugInLibrary, against the storage stand-in
 * (stubs/azurite, started by run-tests.sh). Each test works in a container of its own name.
 */
public class AzureBlobJobsTest {

	/**
	 * A class rule, so one temporary folder serves every test in the class and the install folder
	 * is built in it only once.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public TestName test = new TestName();

	/**
	 * Holds the "account" and "key" entries that config and blobs read; CACloudJobsTest copies
	 * every entry into its service settings.
	 */
	static final Properties account = new Properties();
	/**
	 * Passed as the second argument of every AzureInit, which reads Config/ under it.
	 */
	static File install;

	@BeforeClass
	public static void installConfig() throws Exception {
		install = installFolder(folder);
	}

	/** The storage stand-in's account, and an installation folder holding Config/ with low retry times. */
	static File installFolder(TemporaryFolder folder) throws Exception {
		// The path is relative to the working directory, as is the log4j copy below; if the file
		// is missing the class setup throws and every test in the class fails.
		try (FileInputStream in = new FileInputStream("../stubs/azurite/account.properties")) {
			account.load(in);
		}
		// TemporaryFolder.newFolder throws if "install" already exists, so each caller must pass
		// its own TemporaryFolder and call this only once per folder.
		File install = folder.newFolder("install");
		new File(install, "Config").mkdirs();
		Files.copy(new File("Config/log4j-Azure.properties").toPath(),
				new File(install, "Config/log4j-Azure.properties").toPath());
		// localAnswers expects PART_SIZE=8 and THREAD_COUNT=2 back from
		// GetCloudPluginCapabilities, so a change here must be mirrored there.
		Files.write(new File(install, "Config/AzurePlugin.properties").toPath(),
				"azure.blob.download.retryTime=10\nPART_SIZE=8\nTHREAD_COUNT=2\n".getBytes());
		return install;
	}

	/**
	 * Builds an Azure-vendor config with an empty VendorURL and the account name as user; the key,
	 * container and the raw XML in more are pasted in as given, so they must not hold characters
	 * that XML reserves.
	 */
	static String config(String container, String key, String more) {
		return ConfigXmlTest.xml("Azure", "<VendorURL/><UserName>" + account.getProperty("account")
				+ "</UserName><UserPassword>" + key + "</UserPassword><ContainerName>" + container + "</ContainerName>" + more);
	}

	/**
	 * Container names must be lower case (see containerNameRule), so the camel-case method name is
	 * lowered, for example writeByHandle becomes writebyhandle.
	 */
	private String container() {
		return test.getMethodName().toLowerCase();
	}

	/**
	 * initAndConnectivity shows that a plain init creates the container when it is missing, so
	 * every test starts with its container in place.
	 */
	private CAAzurePlugInLibrary open() {
		CAAzurePlugInLibrary library = new CAAzurePlugInLibrary();
		assertEquals(ERRORID.NOERROR, library.AzureInit(config(container(), account.getProperty("key"), ""), install.getPath()).ErrorId);
		return library;
	}

	/**
	 * Unlike open, this returns the error value so that failing inits can be checked.
	 */
	private CErrorValue init(String configXml) {
		return new CAAzurePlugInLibrary().AzureInit(configXml, install.getPath());
	}

	/**
	 * Builds a connection string from the account's name and key with the public blob endpoint for
	 * that account name; getContainerReference only makes a reference, and nothing is sent until a
	 * call such as exists() or downloadAttributes().
	 */
	static CloudBlobContainer blobs(String name) throws Exception {
		String accountName = account.getProperty("account");
		return CloudStorageAccount.parse("AccountName=" + accountName + ";AccountKey=" + account.getProperty("key")
				+ ";BlobEndpoint=https://" + accountName + ".blob.core.windows.net").createCloudBlobClient().getContainerReference(name);
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Takes alternating names and values; an odd count drops the last name because the length is
	 * halved with rounding down, so meta("a", "1", "b") gives just a=1.
	 */
	static CPluginMetaData[] meta(String... namesAndValues) {
		CPluginMetaData[] metaData = new CPluginMetaData[namesAndValues.length / 2];
		for (int i = 0; i < metaData.length; i++) {
			metaData[i] = new CPluginMetaData();
			metaData[i].szPropertyName = namesAndValues[2 * i];
			metaData[i].val.szProperty = namesAndValues[2 * i + 1];
		}
		return metaData;
	}

	/**
	 * A TreeMap keeps keys sorted, so toString is stable for assertions, for example
	 * "{CA_ROOT=Read.bin, k=v}"; a repeated property name keeps its last value.
	 */
	static Map<String, String> map(CPluginMetaData[] metaData) {
		Map<String, String> map = new TreeMap<String, String>();
		for (CPluginMetaData entry : metaData) {
			map.put(entry.szPropertyName, entry.val.szProperty);
		}
		return map;
	}

	/** Reads an object by name with the given metadata and returns "content" then "name=value" lines. */
	static String readBack(CAAzurePlugInLibrary library, String name, String... metaNames) {
		// Every object read back in these tests is shorter than this 64-byte buffer.
		byte[] buffer = new byte[64];
		CRObjectByNameFnValue result = library.ReadObjectByName(name, buffer, 0, buffer.length, metaNames);
		assertEquals(ERRORID.NOERROR, result.errorValue.ErrorId);
		String text = new String(buffer, 0, (int) result.bytesRead, StandardCharsets.UTF_8);
		// With no metadata names the library returns null values, so only the text comes back:
		// readBack(library, "Name.bin") gives "v333", while asking for "k" gives "v1{k=1}".
		return result.values == null ? text : text + map(result.values);
	}

	static void write(CAAzurePlugInLibrary library, String name, String content, CPluginMetaData... metaData) {
		// content.length() counts characters, not bytes, so the size is right only for ASCII
		// content, which is all these tests use.
		assertEquals(ERRORID.NOERROR, library.WriteObject(name, bytes(content), content.length(), metaData).errorValue.ErrorId);
	}

	@Test
	public void initAndConnectivity() throws Exception {
		CAAzurePlugInLibrary library = open();
		CloudBlobContainer created = blobs(container());
		created.downloadAttributes();
		assertEquals("6.0", created.getMetadata().get("UDPFILECOPY_VERSION"));
		assertEquals("2", created.getMetadata().get("pluginversion"));
		assertEquals(ERRORID.NOERROR, library.CheckConnectivity().ErrorId);
		assertEquals(ERRORID.NOERROR, library.AzureDeInit().ErrorId);

		assertEquals(ERRORID.BUCKET_NOT_EXISTED, init(config("not-created", account.getProperty("key"), "<DontCreateBucket>true</DontCreateBucket>")).ErrorId);
		assertFalse(blobs("not-created").exists());
		// The wrong key is still well-formed Base64; the service turning it down must come back as
		// ACCESS_DENIED.
		String wrongKey = Base64.encode(bytes("a key the stand-in does not hold"));
		assertEquals(ERRORID.ACCESS_DENIED, init(config(container(), wrongKey, "")).ErrorId);
	}

	@Test
	public void writeByHandle() throws Exception {
		CAAzurePlugInLibrary library = open();
		CCreateFnValue plain = library.CreateObject("Dir\\Plain.bin");
		// The handle is the blob name: backslashes become slashes and the name is lowered, so
		// "Dir\\Plain.bin" gives "dir/plain.bin".
		assertEquals("dir/plain.bin", plain.objHandle);
		// A read by name of a name open for writing is refused and leaves the write open.
		assertEquals(ERRORID.OBJECT_OPENED_ALREADY, library.ReadObjectByName("dir/plain.bin", new byte[10], 0, 10, null).errorValue.ErrorId);
		// A metadata value with a space and a slash must survive the round trip unchanged.
		assertEquals(ERRORID.NOERROR, library.SetObjectMetaData(plain.objHandle, "owner", "a b/c").ErrorId);
		assertEquals(ERRORID.NOERROR, library.WriteObject(plain.objHandle, bytes("plain data"), 10).ErrorId);
		assertEquals(ERRORID.NOERROR, library.CloseObject(plain.objHandle).ErrorId);
		assertEquals("plain data{owner=a b/c}", readBack(library, "dir/plain.bin", "owner"));

		CCreateFnValue parts = library.CreateObject("Parts.bin", meta("owner", "me"));
		assertEquals(ERRORID.NOERROR, parts.errorValue.ErrorId);
		assertEquals(ERRORID.NOERROR, library.WriteObject(parts.objHandle, bytes("first,"), 6).ErrorId);
		// Only size bytes of the buffer are sent, and a short part does not shrink the next ones.
		assertEquals(ERRORID.NOERROR, library.WriteObject(parts.objHandle, bytes("second, third|stale"), 13).ErrorId);
		// Nothing is visible under the name until CloseObject commits the parts.
		assertFalse(library.IsObjectExist("Parts.bin").isExist);
		assertEquals(ERRORID.NOERROR, library.CloseObject(parts.objHandle).ErrorId);
		assertEquals("first,second, third{owner=me}", readBack(library, "Parts.bin", "owner"));
		// Each WriteObject on the handle becomes one committed block, so two writes give two
		// blocks.
		assertEquals(2, blobs(container()).getBlockBlobReference("parts.bin").downloadBlockList().size());

		// A part that fails drops the upload: what was written before is not committed.
		CCreateFnValue broken = library.CreateObject("Broken.bin", meta("owner", "me"));
		assertEquals(ERRORID.NOERROR, library.WriteObject(broken.objHandle, bytes("first,"), 6).ErrorId);
		assertEquals(ERRORID.UNKNOWN_ERROR, library.WriteObject(broken.objHandle, null, 6).ErrorId);
		assertFalse(library.IsObjectExist("Broken.bin").isExist);

		assertEquals(ERRORID.INVALID_OBJECT_NAME, library.CreateObject("").errorValue.ErrorId);
		CCreateFnValue empty = library.CreateCachedObject("Empty.bin");
		// The null-buffer check answers before the handle check: the same cached handle with a
		// real buffer gets INVALIDHANDLE, so WriteObject by handle does not take a handle from
		// CreateCachedObject.
		assertEquals(ERRORID.NULLBUFFER, library.WriteObject(empty.objHandle, null, 0).ErrorId);
		assertEquals(ERRORID.INVALIDHANDLE, library.WriteObject(empty.objHandle, bytes("x"), 1).ErrorId);
	}

	@Test
	public void writeAndReplaceByName() {
		CAAzurePlugInLibrary library = open();
		write(library, "Name.bin", "v1", meta("k", "1"));
		assertEquals("v1{k=1}", readBack(library, "Name.bin", "k"));
		CWObjectHandleFnValue cached = library.WriteCachedObject("Cached.bin", bytes("c1"), 2, null);
		assertEquals(ERRORID.NOERROR, cached.errorValue.ErrorId);
		assertEquals("c1", readBack(library, "Cached.bin"));

		// A null handle makes UpdateObject work by name and replace both the content and the
		// metadata.
		assertEquals(ERRORID.NOERROR, library.UpdateObject(null, "Name.bin", bytes("v22"), 3, meta("k", "2")).errorValue.ErrorId);
		assertEquals("v22{k=2}", readBack(library, "Name.bin", "k"));
		assertEquals(ERRORID.NOERROR, library.UpdateCachedObjectByName("Name.bin", bytes("v333"), 4, null).ErrorId);
		// With null metadata the cached update leaves only CA_ROOT, holding the name as passed in,
		// so the earlier k=2 is gone.
		assertEquals("v333{CA_ROOT=Name.bin}", readBack(library, "Name.bin", "CA_ROOT"));
		// An update whose upload fails leaves the object as it was.
		assertEquals(ERRORID.PROVIDERERROR, library.UpdateObject(null, "Name.bin", bytes("v4"), 2, meta("my-key", "1")).errorValue.ErrorId);
		assertEquals("v333", readBack(library, "Name.bin"));
		assertEquals(ERRORID.NOERROR, library.UpdateCachedObjectByHandle(cached.objHandle, "Cached.bin", bytes("c4444"), 5, null).ErrorId);
		assertEquals("c4444", readBack(library, "Cached.bin"));
		assertEquals(ERRORID.NULLBUFFER, library.WriteObject("Null.bin", null, 0, null).errorValue.ErrorId);
	}

	@Test
	public void read() throws Exception {
		CAAzurePlugInLibrary library = open();
		write(library, "Read.bin", "0123456789", meta("k", "v"));

		CCreateFnValue handle = library.OpenObject("Read.bin");
		byte[] buffer = new byte[10];
		CReadObjectFnValue whole = library.ReadObject(handle.objHandle, buffer, 10, 0);
		assertEquals(10, whole.sizeRead);
		assertArrayEquals(bytes("0123456789"), buffer);
		// All of the stored metadata comes back, CA_ROOT included; the second identical call shows
		// that asking again gives the same map.
		assertEquals("{CA_ROOT=Read.bin, k=v}", map(library.GetObjectMetaData(handle.objHandle).values).toString());
		assertEquals("{CA_ROOT=Read.bin, k=v}", map(library.GetObjectMetaData(handle.objHandle).values).toString());
		// The property name "K" finds the value stored under "k", so lookup by name ignores case.
		assertEquals("v", library.GetObjectMetaData(handle.objHandle, "K").value);
		// At most the requested size is copied, and the count copied is returned.
		buffer = new byte[10];
		assertEquals(4, library.ReadObject(handle.objHandle, buffer, 4, 0).sizeRead);
		// Only four bytes are written; the other six keep their zeros.
		assertArrayEquals(bytes("0123\0\0\0\0\0\0"), buffer);
		assertEquals(ERRORID.NOERROR, library.CloseObject(handle.objHandle).ErrorId);

		handle = library.OpenObject("Read.bin", true);
		buffer = new byte[4];
		// Size 4 from offset 3 of "0123456789" covers bytes 3 to 6, which gives "3456".
		assertEquals(ERRORID.NOERROR, library.ReadObject(handle.objHandle, buffer, 4, 3).errorValue.ErrorId);
		assertArrayEquals(bytes("3456"), buffer);
		assertEquals(ERRORID.NOERROR, library.CloseObject(handle.objHandle).ErrorId);

		assertEquals("0123456789{k=v}", readBack(library, "Read.bin", "k"));
		// The handle for ReadObjectByHandle is the lower-case blob name, not the name as written.
		CRObjectByNameFnValue byHandle = library.ReadObjectByHandle("read.bin", new byte[10], 0, 10, new String[] { "k" });
		assertEquals(10, byHandle.bytesRead);
		assertEquals("{k=v}", map(byHandle.values).toString());

		// The stored Content-MD5 is checked on read: a blob whose content no longer matches it fails.
		CloudBlockBlob blob = blobs(container()).getBlockBlobReference("read.bin");
		blob.downloadAttributes();
		// The upload stored the Base64 MD5 of the content as Content-MD5; the next two lines swap
		// in the MD5 of other text, leaving the content as it was.
		assertEquals(Base64.encode(MessageDigest.getInstance("MD5").digest(bytes("0123456789"))), blob.getProperties().getContentMD5());
		blob.getProperties().setContentMD5(Base64.encode(MessageDigest.getInstance("MD5").digest(bytes("other"))));
		blob.uploadProperties();
		assertEquals(ERRORID.PROVIDERERROR, library.ReadObjectByName("Read.bin", new byte[10], 0, 10, null).errorValue.ErrorId);

		assertEquals(ERRORID.OBJECTNOTPRESENT, library.ReadObjectByName("Missing.bin", new byte[10], 0, 10, null).errorValue.ErrorId);
	}

	@Test
	public void delete() {
		CAAzurePlugInLibrary library = open();
		String[] names = { "Del-A.bin", "Del-B.bin", "Del-C.bin", "Del-D.bin", "Del-E.bin" };
		for (String name : names) {
			write(library, name, name);
		}
		assertEquals(ERRORID.NOERROR, library.DeleteObjectByName("Del-A.bin").ErrorId);
		// The handle forms take the lower-case blob name, while the name forms take the name as
		// written; the array form deletes both names in one call.
		assertEquals(ERRORID.NOERROR, library.DeleteObjectByHandle("del-b.bin").ErrorId);
		assertEquals(ERRORID.NOERROR, library.DeleteObjectByHandle(new String[] { "del-c.bin", "del-d.bin" }).ErrorId);
		assertEquals(ERRORID.NOERROR, library.DeleteCachedObjectByName("Del-E.bin").ErrorId);
		for (String name : names) {
			CIsObjectExistFnValue exists = library.IsObjectExist(name);
			assertEquals(ERRORID.NOERROR, exists.errorValue.ErrorId);
			// IsObjectExist answers NOERROR with false for each deleted name, so an absent object
			// is not an error.
			assertFalse(name, exists.isExist);
		}
	}

	@Test
	public void queries() {
		CAAzurePlugInLibrary library = open();
		write(library, "Root.bin", "root", meta("k", "v"));
		write(library, "dir/Child.bin", "child");
		assertTrue(library.IsObjectExist("Root.bin").isExist);
		assertFalse(library.IsObjectExist("Nothing.bin").isExist);
		assertEquals(ERRORID.INVALID_OBJECT_NAME, library.IsObjectExist("").errorValue.ErrorId);

		CRetGetSubMetaDataList list = library.GetObjectSubList("");
		assertEquals(ERRORID.NOERROR, list.errorValue.ErrorId);
		// Only the root-level object is listed; dir/Child.bin sits under a prefix and is left out.
		assertEquals(1, list.metaDat.length);
		// The file name keeps the case it was written with, matching the CA_ROOT value, even
		// though the blob name is lower case.
		assertEquals("Root.bin", list.metaDat[0].szFileName);
		assertEquals("{CA_ROOT=Root.bin, k=v}", map(list.metaDat[0].metaDat).toString());

		assertTrue(library.IsObjectPathSupported("Dir\\Root.bin", 0).isExist);
		// Builds a name of 1100 'x' characters, which must be refused.
		assertFalse(library.IsObjectPathSupported(new String(new char[1100]).replace('\0', 'x'), 0).isExist);
		// Only a second argument of 0 is shown being accepted; 5 is refused.
		assertFalse(library.IsObjectPathSupported("Root.bin", 5).isExist);
	}

	@Test
	public void accountAndContainers() {
		CAAzurePlugInLibrary library = open();
		write(library, "One.bin", "abc");
		write(library, "Two.bin", "defg");
		write(library, "dir/Three.bin", "hi");

		CAListContainers containers = library.GetListContainers();
		assertEquals(ERRORID.NOERROR, containers.errorValue.ErrorId);
		List<String> names = new ArrayList<String>();
		// Other tests' containers may also be listed, so only membership of this one is checked.
		for (CAAzureContainer container : containers.containers) {
			names.add(container.containerName);
		}
		assertTrue(names.toString(), names.contains(container()));

		CIsObjectExistFnValue existing = library.IsValidContainer(container());
		// isExist reads as "name usable": an existing container gives BUCKET_EXISTED with true, a
		// free valid name gives NOERROR with true, and only an invalid name gives false.
		assertEquals(ERRORID.BUCKET_EXISTED, existing.errorValue.ErrorId);
		assertTrue(existing.isExist);
		CIsObjectExistFnValue free = library.IsValidContainer("not-there");
		assertEquals(ERRORID.NOERROR, free.errorValue.ErrorId);
		assertTrue(free.isExist);
		CIsObjectExistFnValue invalid = library.IsValidContainer("Not_Valid");
		assertEquals(ERRORID.INVALID_BUKET_NAME, invalid.errorValue.ErrorId);
		assertFalse(invalid.isExist);

		// 9 is the byte total of "abc", "defg" and "hi", so the object under dir/ is counted too.
		assertEquals(9, library.GetAllObjectsSize().size);
		// For an Azure config both names are the storage account name.
		assertEquals(account.getProperty("account"), library.GetUniqueAccountName().accountName);
		assertEquals(account.getProperty("account"), library.GetOwnerName().accountName);
	}

	@Test
	public void localAnswers() {
		CAAzurePlugInLibrary library = open();
		CGDefaultObjSizeRangeValue range = library.GetDefaultObjectSizeRange();
		assertEquals(ERRORID.NOERROR, range.errorValue.ErrorId);
		assertEquals(512, range.minSize);
		// The range runs from 512 bytes to 4 MiB, which is 4194304.
		assertEquals(4 * 1024 * 1024, range.maxSize);
		// IS_MULTIPART_SUPPORTED comes from the library itself; the other two come from the
		// AzurePlugin.properties written by installFolder.
		assertEquals("{IS_MULTIPART_SUPPORTED=true, PART_SIZE=8, THREAD_COUNT=2}",
				new TreeMap<String, String>(library.GetCloudPluginCapabilities().getPluginCapabilities()).toString());
	}
}
