// Stand-in for the CCS host: a project's output type as stored in its settings.
package com.ti.common.project.core;

public class OutputTypeReference {

	private final OutputType type;

	public OutputTypeReference(OutputType type) {
		this.type = type;
	}

	public boolean isSubTypeOf(OutputType other) {
		return type == other;
	}
}
