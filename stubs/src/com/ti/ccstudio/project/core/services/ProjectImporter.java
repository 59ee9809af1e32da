// Stand-in for the CCS host: imports the Eclipse project held by a folder into the workspace.
package com.ti.ccstudio.project.core.services;

import java.text.MessageFormat;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.services.CommonServiceCallback;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;

public class ProjectImporter {

	public static final ProjectImporter INSTANCE = new ProjectImporter();

	public static class ProjectImportCommand {
		public final IPath location;
		public boolean copyIntoWorkspace;
		public boolean autoImportReferencedProjects;

		public ProjectImportCommand(IPath location) {
			this.location = location;
		}
	}

	/** Imports the project; problems go to the callback, or are thrown when there is none. */
	public void importProject(ProjectImportCommand cmd, CommonServiceCallback callback) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IPath root = workspace.getRoot().getLocation();
		try {
			if (!cmd.location.append(IProjectDescription.DESCRIPTION_FILE_NAME).toFile().isFile()) {
				throw new CoreException(Status.error(MessageFormat.format("No project found in {0}", cmd.location.toOSString()))); //$NON-NLS-1$
			}
			IProjectDescription description = workspace.loadProjectDescription(cmd.location.append(IProjectDescription.DESCRIPTION_FILE_NAME));
			IProject project = workspace.getRoot().getProject(description.getName());
			if (project.exists()) {
				throw new CoreException(Status.error(MessageFormat.format("A project named ''{0}'' already exists in the workspace.", project.getName()))); //$NON-NLS-1$
			}
			IPath defaultLocation = root.append(project.getName());
			workspace.run(monitor -> {
				if (cmd.copyIntoWorkspace && !root.isPrefixOf(cmd.location)) {
					EFS.getStore(URIUtil.toURI(cmd.location)).copy(EFS.getStore(URIUtil.toURI(defaultLocation)), EFS.NONE, null);
				}
				description.setLocation(cmd.copyIntoWorkspace && !root.isPrefixOf(cmd.location) || cmd.location.equals(defaultLocation) ? null : cmd.location);
				project.create(description, null);
				project.open(null);
				if (project.getFile(CCSProjectSettings.FILE).exists()) {
					CCSProjectSettings.setOrigin(project, cmd.location.toOSString(), true);
				}
			}, null);
			for (IProject referenced : cmd.autoImportReferencedProjects ? description.getReferencedProjects() : new IProject[0]) {
				ProjectImportCommand referencedCmd = new ProjectImportCommand(cmd.location.removeLastSegments(1).append(referenced.getName()));
				referencedCmd.copyIntoWorkspace = cmd.copyIntoWorkspace;
				referencedCmd.autoImportReferencedProjects = true;
				if (!referenced.exists()) {
					importProject(referencedCmd, callback);
				}
			}
			ProjectStateMonitor.INSTANCE.fire(l -> l.onProjectImported(CoreModel.getDefault().getProjectDescription(project)));
		} catch (CoreException x) {
			if (callback == null) {
				throw x;
			}
			callback.handleError(x.getMessage(), 0, x);
		}
	}
}
