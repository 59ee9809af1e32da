// Stand-in for the CCS host: common enumerations.
package com.ti.common.core;

public interface ICommonTypes {

	enum ToolChain { TI, GNU }

	enum DeviceFamily { MSP430, ARM, C2000 }
}
