/*
 * An immutable pair of strings fixed by the constructor; neither value is checked, so either may
 * be null.
 */
package com.paypal.merchant.sdk.bond.protocol;

/**
 * A file on the terminal, such as a configuration file, by name and version.
 */
public class ApiParameter {

	private final String name;
	private final String version;

	public ApiParameter(final String name, final String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
