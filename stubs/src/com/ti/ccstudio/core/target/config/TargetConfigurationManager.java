// Stand-in for the CCS host: a project's target configurations (.ccxml files in its targetConfigs folder).
package com.ti.ccstudio.core.target.config;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class TargetConfigurationManager {

	public static final TargetConfigurationManager INSTANCE = new TargetConfigurationManager();

	public IPath getActiveTargetConfiguration(IProject project) {
		IPath folder = project.getLocation().append("targetConfigs"); //$NON-NLS-1$
		File[] files = folder.toFile().listFiles((dir, name) -> name.endsWith(".ccxml")); //$NON-NLS-1$
		return files == null || files.length == 0 ? null : folder.append(files[0].getName());
	}
}
