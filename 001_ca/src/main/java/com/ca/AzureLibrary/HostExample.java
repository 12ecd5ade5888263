package com.ca.AzureLibrary;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Example of the host's part: the native host loads the plug-in and calls CAAzurePlugInLibrary.
 * This program makes the same calls: AzureInit with a config XML file and an installation folder
 * (holding Config/), writes a local file as an object with metadata, reads it back by name with its
 * metadata, lists the objects, deletes the object and calls AzureDeInit, printing each result.
 * Arguments: config XML file, installation folder, local file.
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Arguments: <config XML file> <installation folder> <local file>");
			System.exit(2);
		}
		String configXml = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
		File file = new File(args[2]);
		byte[] content = Files.readAllBytes(file.toPath());
		String objName = file.getName();

		CAAzurePlugInLibrary library = new CAAzurePlugInLibrary();
		System.out.println("AzureInit: " + library.AzureInit(configXml, new File(args[1]).getAbsolutePath()));

		CPluginMetaData source = new CPluginMetaData();
		source.szPropertyName = "source";
		source.val.szProperty = file.getAbsolutePath();
		System.out.println("WriteObject " + objName + ": "
				+ library.WriteObject(objName, content, content.length, new CPluginMetaData[] { source }).errorValue);

		byte[] buffer = new byte[content.length];
		CRObjectByNameFnValue read = library.ReadObjectByName(objName, buffer, 0, buffer.length, new String[] { "source" });
		System.out.println("ReadObjectByName " + objName + ": " + read + ", same content: " + Arrays.equals(content, buffer));

		System.out.println("GetObjectSubList: " + library.GetObjectSubList(objName));
		System.out.println("DeleteObjectByName " + objName + ": " + library.DeleteObjectByName(objName));
		System.out.println("AzureDeInit: " + library.AzureDeInit());
	}
}
