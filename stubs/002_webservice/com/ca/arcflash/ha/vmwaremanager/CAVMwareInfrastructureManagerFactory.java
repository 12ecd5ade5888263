/*
 * Serves each connection from the inventory XML file, parsed again on every call: the server name
 * matches case-insensitively, the user and password exactly, protocol and ignoreCert are ignored,
 * and the port only appears in the failure message. Each browse takes the View of type 1 to 4 and
 * builds the tree from the entity with the given MOR id, or from the view's first element when it
 * is null; after close, every browse throws.
 */
package com.ca.arcflash.ha.vmwaremanager;

import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualInfrastructureManager;
import com.ca.arcflash.webservice.service.ServiceContext;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the connection to vCenter/ESX. It serves, for each server, the inventory of the XML
 * file named by the setting vmwareInventoryFile (ServiceContext.getVMwareInventoryFilePath()):
 * <pre>
 * &lt;Inventory&gt;
 *   &lt;Server name="vc1" user="u" password="p"&gt;
 *     &lt;View type="1"&gt;  (1 hosts and clusters, 2 VMs and templates, 3 datastores, 4 tags)
 *       &lt;Entity morId="group-d1" name="Datacenters" type="Folder"&gt;
 *         &lt;Entity morId="vm-1" name="vm1" type="VirtualMachine" uuid="..." vmx="..."/&gt; ...
 * </pre>
 * An unknown server, user or password fails the connection, as vCenter would.
 */
public class CAVMwareInfrastructureManagerFactory
{
	public static synchronized CAVirtualInfrastructureManager getCAVMwareVirtualInfrastructureManager(String server,
			String user, String password, String protocol, boolean ignoreCert, int port) throws Exception
	{
		Element inventory = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(ServiceContext.getInstance().getVMwareInventoryFilePath())).getDocumentElement();
		for (Node n = inventory.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && ((Element) n).getAttribute("name").equalsIgnoreCase(server))
			{
				Element s = (Element) n;
				if (!s.getAttribute("user").equals(user) || !s.getAttribute("password").equals(password))
					throw new Exception("Cannot log in to " + server + " as " + user);
				return new InventoryManager(s);
			}
		}
		throw new Exception("Cannot connect to " + protocol + "://" + server + ":" + port);
	}

	private static class InventoryManager implements CAVirtualInfrastructureManager
	{
		private Element server;

		InventoryManager(Element server)
		{
			this.server = server;
		}

		private VMwareInfrastructureEntityInfo browse(int view, String startMorId, boolean withVMs, boolean withVmInfo) throws Exception
		{
			if (server == null)
				throw new Exception("The connection is closed");
			for (Node v = server.getFirstChild(); v != null; v = v.getNextSibling())
			{
				if (v instanceof Element && ((Element) v).getAttribute("type").equals(String.valueOf(view)))
				{
					Element start = find((Element) v, startMorId);
					if (start == null)
						throw new Exception("No entity " + startMorId + " in view " + view);
					return new VMwareInfrastructureEntityInfo(start, withVMs, withVmInfo);
				}
			}
			throw new Exception("No view " + view + " on " + server.getAttribute("name"));
		}

		private static Element find(Element parent, String morId)
		{
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (!(n instanceof Element))
					continue;
				if (morId == null || ((Element) n).getAttribute("morId").equals(morId))
					return (Element) n;
				Element found = find((Element) n, morId);
				if (found != null)
					return found;
			}
			return null;
		}

		public VMwareInfrastructureEntityInfo getVmwareTreeRootEntity(String startMorId, boolean withVmInfo) throws Exception {
			return browse(1, startMorId, true, withVmInfo);
		}

		public VMwareInfrastructureEntityInfo browseVMsAndTemplates(String startMorId, boolean withVmInfo) throws Exception {
			return browse(2, startMorId, true, withVmInfo);
		}

		public VMwareInfrastructureEntityInfo browseDatastores(String startMorId, boolean withVMs, boolean withVmInfo) throws Exception {
			return browse(3, startMorId, withVMs, withVmInfo);
		}

		public VMwareInfrastructureEntityInfo browseVMsAndTags(String startMorId, boolean withVmInfo) throws Exception {
			return browse(4, startMorId, true, withVmInfo);
		}

		public void close() {
			server = null;
		}
	}
}
