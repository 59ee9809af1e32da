// Stand-in for the CCS host: build security; STRICT limits the resources of each per-file build command.
package com.ti.common.project.core.internal.build;

public class BuildSecurityPolicy {

	public enum Level { NONE, STRICT }

	public static final BuildSecurityPolicy INSTANCE = new BuildSecurityPolicy();

	public volatile Level level = Level.NONE;

	public String limitPerFileResources() {
		return level == Level.STRICT ? "ulimit -t 120 -v 4000000; " : null; //$NON-NLS-1$
	}
}
