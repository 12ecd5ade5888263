package com.ca.arcflash.webservice.data.job.rps;

/**
 * The plan of a job that other jobs depend on.
 */
public class JobDependencySource {
	private String planGlobalGuid;

	public String getPlanGlobalGuid() {
		return planGlobalGuid;
	}

	public void setPlanGlobalGuid(String planGlobalGuid) {
		this.planGlobalGuid = planGlobalGuid;
	}
}
