/*
 * Answers licence questions for a hypervisor host as a LicenseCheck specialised to HyperVisorInfo.
 * A caller turns a VM backup configuration into a HyperVisorInfo with getHyperVisorInfo.
 * getCacheKey maps that value to a string, and getLicenseFromEdge fetches the answer either from
 * the registered console, through a web service proxy built for each call, or from the native
 * facade. The only shared state is the single instance handed out by getInstance; each lookup
 * builds its own proxy and result.
 */
package com.ca.arcflash.webservice.common;

import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcflash.webservice.edge.d2dreg.D2DEdgeRegistration;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.edge.d2dstatus.CloudRequestHandler;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.edge.license.LicenseCheckResultV2;
import com.ca.arcflash.webservice.edge.license.LicenseDef;
import com.ca.arcflash.webservice.edge.license.MachineInfo;
import com.ca.arcflash.webservice.service.VSphereService;
import com.ca.arcflash.webservice.toedge.IEdgeD2DService;

import java.lang.reflect.Proxy;

/**
 * Checks the licence for backing up the VMs of a hypervisor: with the console this node is
 * registered with for vSphere, or else with the native engine's licence.
 */
public class VSphereLicenseCheck extends LicenseCheck<VSphereLicenseCheck.HyperVisorInfo>
{
	/**
	 * Created once when the class loads; getInstance always returns this object.
	 */
	private static final VSphereLicenseCheck instance = new VSphereLicenseCheck();
	protected static final String licFileName = "vsphereLicense.lic";

	/** The hypervisor (vCenter/ESX server or Hyper-V host) that a licence is asked for. */
	public static class HyperVisorInfo
	{
		private final String hostname;
		private final LicenseDef.UDP_CLIENT_TYPE type;

		/**
		 * Nothing is checked here, and a null hostname becomes the text null inside the cache key.
		 */
		public HyperVisorInfo(String hostname, LicenseDef.UDP_CLIENT_TYPE type)
		{
			this.hostname = hostname;
			this.type = type;
		}

		public String getHostname()
		{
			return hostname;
		}

		public LicenseDef.UDP_CLIENT_TYPE getType()
		{
			return type;
		}
	}

	VSphereLicenseCheck()
	{
		super(licFileName);
	}

	public static VSphereLicenseCheck getInstance()
	{
		return instance;
	}

	/** The hypervisor of the VM of a node's cfg. */
	public HyperVisorInfo getHyperVisorInfo(VMBackupConfiguration cfg)
	{
		BackupVM vm = cfg.getBackupVM();
		// The type is Hyper-V only when the VM type equals the ordinal of BackupVM.Type.HyperV,
		// and any other value counts as VMware. The ESX server name stands for the host in both
		// cases.
		return new HyperVisorInfo(vm.getEsxServerName(), vm.getVmType() == BackupVM.Type.HyperV.ordinal()
				? LicenseDef.UDP_CLIENT_TYPE.HYPERV_VM : LicenseDef.UDP_CLIENT_TYPE.VMWARE_VM);
	}

	protected String getCacheKey(HyperVisorInfo info)
	{
		// Example: type VMWARE_VM and host esx01 give vsphere$$VMWARE_VM$$esx01, so one host name
		// asked for under both types gets two separate keys.
		return "vsphere$$" + info.getType() + "$$" + info.getHostname();
	}

	/**
	 * Only a current licence in the answer gives VALID. The answer's details go into licenseResult.
	 */
	protected LICENSEDSTATUS getLicenseFromEdge(HyperVisorInfo info, long feature, LicenseCheckResultV2 licenseResult)
			throws LicenseCheckException
	{
		MachineInfo machine = new MachineInfo();
		machine.setHostName(info.getHostname());
		// The one host name fills both the host name and the server name of the machine being
		// asked about.
		machine.setServerName(info.getHostname());
		LicenseCheckResultV2 result;
		try
		{
			EdgeRegInfo reg = new D2DEdgeRegistration().getEdgeRegInfo(ApplicationType.vShpereManager);
			// Without a vSphere manager registration the native engine answers; with one, the
			// console named by the registration does.
			if (reg == null)
			{
				result = VSphereService.getInstance().getNativeFacade().checkVMBackupLicense(info.getType(), machine, feature);
			}
			else
			{
				IEdgeD2DService edgeService = (IEdgeD2DService) Proxy.newProxyInstance(IEdgeD2DService.class.getClassLoader(),
						new Class[] { IEdgeD2DService.class },
						new CloudRequestHandler<IEdgeD2DService>(reg.getEdgeWSDL(), reg.getEdgeUUID(), IEdgeD2DService.class));
				result = edgeService.checkLicenseV2(info.getType(), machine, feature);
			}
		}
		catch (Exception ex)
		{
			// Any failure on either route, the native call included, is reported as
			// FAIL_CONNECT_EDGE, and the cause is only logged.
			LicenseCheck.logger.error("VSphereLicenseCheck: fail to get the licence of " + info.getHostname(), ex);
			throw new LicenseCheckException("Fails to get the licence of " + info.getHostname(), LicenseCheckException.FAIL_CONNECT_EDGE);
		}
		// A null answer leaves licenseResult untouched.
		if (result == null)
			return LICENSEDSTATUS.INVALID;
		licenseResult.setLicense(result.getLicense());
		licenseResult.setState(result.getState());
		licenseResult.setMachine_name(result.getMachine_name());
		licenseResult.setClientType(result.getClientType());
		licenseResult.setUsed_num(result.getUsed_num());
		licenseResult.setSocketCnt(result.getSocketCnt());
		licenseResult.setLic_required(result.getLic_required());
		return result.getLicense() != null ? LICENSEDSTATUS.VALID : LICENSEDSTATUS.INVALID;
	}
}
