// Stand-in for the CDT host: a managed-build project over the JSON of its .cproject file.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IProject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The managed project is also the project description here; in CDT, ManagedProject does not
 * implement ICProjectDescription, which belongs to the separate core settings model.
 */
public class ManagedProject implements IManagedProject, ICProjectDescription {

	public final JSONObject root;
	public final long stamp;
	private final IProject project;
	private final Configuration[] configurations;

	public ManagedProject(IProject project, JSONObject root, long stamp) {
		this.project = project;
		this.root = root;
		this.stamp = stamp;
		JSONArray cfgs = root.optJSONArray("configurations"); //$NON-NLS-1$
		configurations = new Configuration[cfgs == null ? 0 : cfgs.length()];
		for (int i = 0; i < configurations.length; i++) {
			configurations[i] = new Configuration(this, cfgs.getJSONObject(i));
		}
	}

	@Override
	public Configuration[] getConfigurations() {
		return configurations;
	}

	public Configuration getActiveConfiguration() {
		for (Configuration c : configurations) {
			if (c.getName().equals(root.optString("active"))) { //$NON-NLS-1$
				return c;
			}
		}
		return configurations.length > 0 ? configurations[0] : null;
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public String getName() {
		return project.getName();
	}
}
