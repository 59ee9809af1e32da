// Stand-in for the CCS host: a device core's instruction set architecture.
package com.ti.ccstudio.devicemodel;

public class ISA {

	private final String name;

	ISA(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
