// Stand-in for the CCS host: the family of an instruction set architecture.
package com.ti.ccstudio.devicemodel;

import com.ti.common.core.ICommonTypes;

public class ISAFamily {

	private final ICommonTypes.DeviceFamily family;

	ISAFamily(ICommonTypes.DeviceFamily family) {
		this.family = family;
	}

	public ICommonTypes.DeviceFamily toCommonType() {
		return family;
	}
}
