// Stand-in for the CCS host: hard kills of running project builds, honoured by ProjectBuilder.
package com.ti.ccstudio.project.core.internal.build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;

public class CCSGmakeLauncher {

	private static final Map<IProject, String> KILLS = new ConcurrentHashMap<>();

	public static void requestHardKill(IProject project, String reason) {
		KILLS.put(project, reason);
	}

	/** Takes the pending hard-kill request of a project: its reason, or null when none. */
	public static String takeHardKill(IProject project) {
		return KILLS.remove(project);
	}
}
