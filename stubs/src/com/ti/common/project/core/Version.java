// Stand-in for the CCS host: a code-generation tool version such as 21.6.1.LTS.
package com.ti.common.project.core;

public class Version {

	private final String text;

	public Version(String text) {
		this.text = text;
	}

	/** The version, with its qualifier (such as LTS) when asked. */
	public String toDisplayString(boolean withQualifier) {
		return withQualifier ? text : text.replaceFirst("\\.[^.\\d][^.]*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
