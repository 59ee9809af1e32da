// Stand-in for the CCS host: a project's CCS settings (device, connection, origin, tool chain, output
// type, board), kept in its .ccsproject file.
package com.ti.ccstudio.project.core.internal.settings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class CCSProjectSettings {

	public static final String FILE = ".ccsproject"; //$NON-NLS-1$

	/** The project's settings; empty when it has none. */
	public static Properties load(IProject project) {
		Properties settings = new Properties();
		File file = project.getLocation() == null ? null : project.getLocation().append(FILE).toFile();
		if (file != null && file.isFile()) {
			try (Reader in = new FileReader(file)) {
				settings.load(in);
			} catch (IOException x) {
				// no settings
			}
		}
		return settings;
	}

	public static String get(IProject project, String key) {
		return load(project).getProperty(key);
	}

	public static void set(IProject project, String key, String value) {
		Properties settings = load(project);
		settings.setProperty(key, value);
		try (Writer out = new FileWriter(project.getLocation().append(FILE).toFile())) {
			settings.store(out, null);
			project.getFile(FILE).refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (IOException | CoreException x) {
			throw new IllegalStateException(x);
		}
	}

	public static String getOrigin(IProject project) {
		return get(project, "origin"); //$NON-NLS-1$
	}

	public static void setOrigin(IProject project, String origin, boolean save) {
		set(project, "origin", origin); //$NON-NLS-1$
	}
}
