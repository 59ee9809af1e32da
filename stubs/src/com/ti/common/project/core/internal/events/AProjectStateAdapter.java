// Stand-in for the CCS host: project state callbacks, each doing nothing unless overridden.
package com.ti.common.project.core.internal.events;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public abstract class AProjectStateAdapter {

	public void onProjectLoaded(ICProjectDescription project) throws CoreException {
	}

	public void onProjectUnloaded(IProject project) throws CoreException {
	}

	public void onProjectCreated(ICProjectDescription project) throws CoreException {
	}

	public void onProjectImported(ICProjectDescription project) throws CoreException {
	}

	public void onProjectBuild_Post(ICProjectDescription project, int buildKind) throws CoreException {
	}
}
