package com.ca.arcflash.webservice.edge.data;

import java.io.Serializable;
import java.lang.reflect.Method;

/** A serialisable description of a console method: its name and parameter types. */
public class MethodInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final Class<?>[] parameterTypes;

	public MethodInfo(Method method) {
		this.name = method.getName();
		this.parameterTypes = method.getParameterTypes();
	}

	public String getName() {
		return name;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}
}
