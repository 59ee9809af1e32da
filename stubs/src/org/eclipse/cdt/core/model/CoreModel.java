// Stand-in for the CDT host: C/C++ project descriptions, over the managed-build model.
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.json.JSONObject;

public class CoreModel {

	private static final CoreModel DEFAULT = new CoreModel();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		ManagedProject info = ManagedBuildManager.getBuildInfo(project);
		// Never null here, unlike CDT, which gives null for non-C/C++ projects.
		return info != null ? info : new ManagedProject(project, new JSONObject(), 0);
	}

	public void setProjectDescription(IProject project, ICProjectDescription description) {
		ManagedBuildManager.save((ManagedProject) description);
	}
}
