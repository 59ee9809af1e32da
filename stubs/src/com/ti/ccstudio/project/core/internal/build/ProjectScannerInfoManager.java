// Stand-in for the CCS host: the project scanner-info manager. The stand-in discovers no include paths;
// it only records that the server turned the manager off.
package com.ti.ccstudio.project.core.internal.build;

public class ProjectScannerInfoManager {

	static volatile boolean enabled = true;

	public static void disable() {
		enabled = false;
	}
}
