// Stand-in for the CCS host: a code-generation tool version such as 21.6.1.LTS.
package com.ti.common.project.core;

public class Version {

	private final String text;

	public Version(String text) {
		this.text = text;
	}

	/** The version as shown, with its qualifier (such as LTS). */
	public String toDisplayString(boolean withQualifier) {
		return text;
	}
}
