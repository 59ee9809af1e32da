// Stand-in for the CDT host: the managed-build model of a project, read from and saved to its .cproject file.
package org.eclipse.cdt.managedbuilder.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.json.JSONObject;

public class ManagedBuildManager {

	public static final String SETTINGS_FILE = ".cproject"; //$NON-NLS-1$

	private static final Map<IProject, ManagedProject> CACHE = new HashMap<>();

	/** The project's managed-build model, or null when the project has none. */
	public static synchronized ManagedProject getBuildInfo(IProject project) {
		if (project.getLocation() == null) {
			return null;
		}
		File file = project.getLocation().append(SETTINGS_FILE).toFile();
		ManagedProject cached = CACHE.get(project);
		if (!file.isFile()) {
			CACHE.remove(project);
			return null;
		}
		if (cached != null && cached.stamp == stamp(file)) {
			return cached;
		}
		try {
			// The file is parsed as JSON, whereas CDT writes .cproject as XML, so a real CDT
			// .cproject fails to parse and gives null.
			cached = new ManagedProject(project, new JSONObject(Files.readString(file.toPath())), stamp(file));
			CACHE.put(project, cached);
			return cached;
		} catch (IOException | RuntimeException x) {
			return null;
		}
	}

	/** Writes a new or changed model to the project's .cproject file. */
	public static void save(ManagedProject info) {
		IProject project = info.getProject();
		File file = project.getLocation().append(SETTINGS_FILE).toFile();
		try {
			synchronized (ManagedBuildManager.class) {
				Files.writeString(file.toPath(), info.root.toString(1));
				CACHE.put(project, new ManagedProject(project, info.root, stamp(file)));
			}
			project.getFile(SETTINGS_FILE).refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (IOException | CoreException x) {
			throw new IllegalStateException(x);
		}
	}

	private static long stamp(File file) {
		return file.lastModified() * 31 + file.length();
	}

	public static boolean manages(IProject project) {
		return getBuildInfo(project) != null;
	}

	public static void updateCoreSettings(IProject project) {
		ManagedProject info = getBuildInfo(project);
		if (info != null) {
			save(info);
		}
	}

	public static boolean saveBuildInfo(IProject project, boolean force) {
		// The force flag is ignored and any cached model is rewritten, whereas CDT skips an
		// unchanged model unless force is set.
		ManagedProject info = CACHE.get(project);
		if (info != null) {
			save(info);
		}
		return info != null;
	}
}
