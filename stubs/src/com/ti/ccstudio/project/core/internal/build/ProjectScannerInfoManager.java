// Stand-in for the CCS host: the project scanner-info manager, which discovers include paths unless disabled.
package com.ti.ccstudio.project.core.internal.build;

public class ProjectScannerInfoManager {

	private static volatile boolean enabled = true;

	public static void disable() {
		enabled = false;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
