// Stand-in for the CCS host: changes the hex-utility and post-build settings of existing CCS projects.
package com.ti.ccstudio.project.core.services;

import com.ti.common.project.core.services.CommonServiceCallback;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.core.resources.IProject;

public class ProjectModifier {

	public static final ProjectModifier INSTANCE = new ProjectModifier();

	/** Hex-utility and post-build settings, applied to every configuration of a project. */
	public static class HexSettings {
		public boolean enableHexTool;
		private String hexBuildOptions;
		private String postBuildStep;

		public void setHexBuildOptions(String options) {
			hexBuildOptions = options;
		}

		public void setPostBuildStep(String step, String description) {
			postBuildStep = step;
		}

		void applyTo(ManagedProject info) {
			for (Configuration c : info.getConfigurations()) {
				Tool hex = c.findTool("hex"); //$NON-NLS-1$
				if (enableHexTool && hex != null) {
					hex.setOption("enable", true); //$NON-NLS-1$
					if (hexBuildOptions != null) {
						hex.setOption("flags", hexBuildOptions); //$NON-NLS-1$
					}
				}
				if (postBuildStep != null) {
					c.json.put("postbuildStep", postBuildStep); //$NON-NLS-1$
				}
			}
		}
	}

	public static class CCSProjectModificationCommand extends HexSettings {
		private final IProject project;

		public CCSProjectModificationCommand(IProject project) {
			this.project = project;
		}
	}

	public void modifyCCSProject(CCSProjectModificationCommand cmd, CommonServiceCallback callback) {
		ManagedProject info = ManagedBuildManager.getBuildInfo(cmd.project);
		if (info == null) {
			callback.handleError(cmd.project.getName() + " is not a managed-build project", 0, null); //$NON-NLS-1$
			return;
		}
		cmd.applyTo(info);
		ManagedBuildManager.save(info);
	}
}
