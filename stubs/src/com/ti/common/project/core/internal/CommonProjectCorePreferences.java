// Stand-in for the CCS host: project preferences.
package com.ti.common.project.core.internal;

import com.ti.common.project.core.internal.build.BuildSecurityPolicy;

public class CommonProjectCorePreferences {

	public static void setBuildSecurityLevel(BuildSecurityPolicy.Level level) {
		BuildSecurityPolicy.INSTANCE.level = level;
	}
}
