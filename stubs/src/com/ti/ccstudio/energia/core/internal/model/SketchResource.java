// Stand-in for the CCS host: the primary sketch of an Energia sketch project (the .ino named in its settings).
package com.ti.ccstudio.energia.core.internal.model;

import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class SketchResource {

	private final IProject project;
	private final String sketch;

	private SketchResource(IProject project, String sketch) {
		this.project = project;
		this.sketch = sketch;
	}

	public static SketchResource getInstance(IProject project) {
		String sketch = EnergiaProjectUtils.isEnergiaSketchProject(project) ? CCSProjectSettings.get(project, "sketch") : null; //$NON-NLS-1$
		return sketch == null ? null : new SketchResource(project, sketch);
	}

	public String getGeneratedSourceFileName() {
		return new Path(sketch).removeFileExtension().toString();
	}

	public IPath getBuildArtifactLocation() {
		return CTIProjectCoreUtils.getBuildDirectory(CTIProjectCoreUtils.getActiveBuildConfiguration(project)).append(getGeneratedSourceFileName() + ".bin"); //$NON-NLS-1$
	}
}
