/*
 * JAXB binding of the licence information type, marshalled by field in the data-contract namespace
 * set by package-info. The element order comes from propOrder, and JAXB rejects the class if an
 * entry there names no field, so a field that is added or renamed must be changed in propOrder
 * too. The two string properties go in and out as JAXBElement wrappers built and unwrapped by
 * ObjectFactory. The boolean flags use plain accessors.
 */
package com.ca.azure;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Licence information of a machine, sent to and returned by CheckLicenseAndQuota: the OS text,
 * twenty feature flags and the OS name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ARCFLASHLICINFO", propOrder = {
		"osVersionAndSystemInfo", "bAFSupportOS", "bAllowBMR", "bAllowBMRAlt", "bD2D2D", "bEncryption",
		"bExchDBRecovery", "bExchGRTRecovery", "bFoundationServer", "bManualExport", "bProtectEXCH",
		"bProtectHyperVM", "bProtectSQL", "bSBS", "bScheduleExport", "bServer", "bStorageServer",
		"bVMGuest", "bVMHost", "bWithBLI", "bWorkStation", "strOSName" })
public class ARCFLASHLICINFO {

	// The element is named OSVersionAndSystemInfo although the field starts in lowercase. Because
	// it is nillable, a null value is sent as an explicit nil element instead of being left out.
	@XmlElement(name = "OSVersionAndSystemInfo", nillable = true)
	protected String osVersionAndSystemInfo;
	// With field access and no annotation, each boolean's element name is its field name, such as
	// bAFSupportOS. Being primitive, each is always written, and it reads false when the element
	// is absent.
	protected boolean bAFSupportOS;
	protected boolean bAllowBMR;
	protected boolean bAllowBMRAlt;
	protected boolean bD2D2D;
	protected boolean bEncryption;
	protected boolean bExchDBRecovery;
	protected boolean bExchGRTRecovery;
	protected boolean bFoundationServer;
	protected boolean bManualExport;
	protected boolean bProtectEXCH;
	protected boolean bProtectHyperVM;
	protected boolean bProtectSQL;
	protected boolean bSBS;
	protected boolean bScheduleExport;
	protected boolean bServer;
	protected boolean bStorageServer;
	protected boolean bVMGuest;
	protected boolean bVMHost;
	protected boolean bWithBLI;
	protected boolean bWorkStation;
	// Unlike the first string, this element is named after the field itself, strOSName, and a null
	// value is sent as nil.
	@XmlElement(nillable = true)
	protected String strOSName;

	// Builds a new JAXBElement on every call, so changing the returned element does not change
	// this object; only the setter stores a value.
	public JAXBElement<String> getOSVersionAndSystemInfo() {
		return ObjectFactory.createProperty(ARCFLASHLICINFO.class, "OSVersionAndSystemInfo", osVersionAndSystemInfo);
	}

	// A null element stores null; otherwise the wrapped value is kept and the wrapper itself is
	// dropped.
	public void setOSVersionAndSystemInfo(JAXBElement<String> value) {
		this.osVersionAndSystemInfo = ObjectFactory.valueOf(value);
	}

	// The boolean accessors put is or set before the field name with its leading b capitalised, so
	// bAFSupportOS becomes isBAFSupportOS.
	public boolean isBAFSupportOS() {
		return bAFSupportOS;
	}

	public void setBAFSupportOS(boolean value) {
		this.bAFSupportOS = value;
	}

	public boolean isBAllowBMR() {
		return bAllowBMR;
	}

	public void setBAllowBMR(boolean value) {
		this.bAllowBMR = value;
	}

	public boolean isBAllowBMRAlt() {
		return bAllowBMRAlt;
	}

	public void setBAllowBMRAlt(boolean value) {
		this.bAllowBMRAlt = value;
	}

	public boolean isBD2D2D() {
		return bD2D2D;
	}

	public void setBD2D2D(boolean value) {
		this.bD2D2D = value;
	}

	public boolean isBEncryption() {
		return bEncryption;
	}

	public void setBEncryption(boolean value) {
		this.bEncryption = value;
	}

	public boolean isBExchDBRecovery() {
		return bExchDBRecovery;
	}

	public void setBExchDBRecovery(boolean value) {
		this.bExchDBRecovery = value;
	}

	public boolean isBExchGRTRecovery() {
		return bExchGRTRecovery;
	}

	public void setBExchGRTRecovery(boolean value) {
		this.bExchGRTRecovery = value;
	}

	public boolean isBFoundationServer() {
		return bFoundationServer;
	}

	public void setBFoundationServer(boolean value) {
		this.bFoundationServer = value;
	}

	public boolean isBManualExport() {
		return bManualExport;
	}

	public void setBManualExport(boolean value) {
		this.bManualExport = value;
	}

	public boolean isBProtectEXCH() {
		return bProtectEXCH;
	}

	public void setBProtectEXCH(boolean value) {
		this.bProtectEXCH = value;
	}

	public boolean isBProtectHyperVM() {
		return bProtectHyperVM;
	}

	public void setBProtectHyperVM(boolean value) {
		this.bProtectHyperVM = value;
	}

	public boolean isBProtectSQL() {
		return bProtectSQL;
	}

	public void setBProtectSQL(boolean value) {
		this.bProtectSQL = value;
	}

	public boolean isBSBS() {
		return bSBS;
	}

	public void setBSBS(boolean value) {
		this.bSBS = value;
	}

	public boolean isBScheduleExport() {
		return bScheduleExport;
	}

	public void setBScheduleExport(boolean value) {
		this.bScheduleExport = value;
	}

	public boolean isBServer() {
		return bServer;
	}

	public void setBServer(boolean value) {
		this.bServer = value;
	}

	public boolean isBStorageServer() {
		return bStorageServer;
	}

	public void setBStorageServer(boolean value) {
		this.bStorageServer = value;
	}

	public boolean isBVMGuest() {
		return bVMGuest;
	}

	public void setBVMGuest(boolean value) {
		this.bVMGuest = value;
	}

	public boolean isBVMHost() {
		return bVMHost;
	}

	public void setBVMHost(boolean value) {
		this.bVMHost = value;
	}

	public boolean isBWithBLI() {
		return bWithBLI;
	}

	public void setBWithBLI(boolean value) {
		this.bWithBLI = value;
	}

	public boolean isBWorkStation() {
		return bWorkStation;
	}

	public void setBWorkStation(boolean value) {
		this.bWorkStation = value;
	}

	// Same wrapping as getOSVersionAndSystemInfo, with the local name strOSName and this class as
	// the scope.
	public JAXBElement<String> getStrOSName() {
		return ObjectFactory.createProperty(ARCFLASHLICINFO.class, "strOSName", strOSName);
	}

	public void setStrOSName(JAXBElement<String> value) {
		this.strOSName = ObjectFactory.valueOf(value);
	}
}
