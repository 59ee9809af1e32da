// Stand-in for the CCS host: makes Energia sketch projects (built from an external makefile) from
// .ino files, and Energia library projects, referenced by a sketch project, from library folders.
package com.ti.ccstudio.energia.core.services;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.services.CommonServiceCallback;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.json.JSONObject;

public class SketchImporter {

	public static final SketchImporter INSTANCE = new SketchImporter();

	public static class SketchImportCommand {
		public String sketchName;
		private final File sketchFile;
		private final Board board;

		public SketchImportCommand(File sketchFile, Board board) {
			this.sketchFile = sketchFile;
			this.board = board;
		}
	}

	public static class LibrariesImportCommand {
		private final Set<File> libraries;
		private final IProject project;

		public LibrariesImportCommand(Set<File> libraries, IProject project) {
			this.libraries = libraries;
			this.project = project;
		}
	}

	public void importSketch(SketchImportCommand cmd, CommonServiceCallback callback) throws CoreException {
		String fileName = cmd.sketchFile.getName();
		if (!cmd.sketchFile.isFile() || !fileName.endsWith(".ino") || cmd.board == null) { //$NON-NLS-1$
			callback.handleError("Not a sketch of a known board: " + cmd.sketchFile, 0, null); //$NON-NLS-1$
			return;
		}
		String name = cmd.sketchName != null && !cmd.sketchName.isEmpty() ? cmd.sketchName : fileName.substring(0, fileName.length() - 4);
		Properties settings = settings(cmd.board, cmd.sketchFile, "EXECUTABLE"); //$NON-NLS-1$
		settings.setProperty("sketch", name + ".ino"); //$NON-NLS-1$ //$NON-NLS-2$
		IProject project = create(name, cmd.board, settings, cmd.sketchFile, callback, EnergiaProjectUtils.SKETCH_NATURE);
		if (project != null) {
			ProjectStateMonitor.INSTANCE.fire(l -> l.onProjectCreated(CoreModel.getDefault().getProjectDescription(project)));
		}
	}

	public void importLibraries(LibrariesImportCommand cmd, CommonServiceCallback callback) throws CoreException {
		if (!EnergiaProjectUtils.isEnergiaSketchProject(cmd.project) || EnergiaProjectUtils.getBoard(cmd.project) == null) {
			callback.handleError(cmd.project.getName() + " is not an Energia sketch project", 0, null); //$NON-NLS-1$
			return;
		}
		List<IProject> references = new ArrayList<>(Arrays.asList(cmd.project.getDescription().getReferencedProjects()));
		for (File library : cmd.libraries) {
			IProject project = cmd.project.getWorkspace().getRoot().getProject(library.getName());
			if (!project.exists()) {
				if (!library.isDirectory()) {
					callback.handleError("Not a library: " + library, 0, null); //$NON-NLS-1$
					continue;
				}
				Board board = EnergiaProjectUtils.getBoard(cmd.project);
				if (create(library.getName(), board, settings(board, library, "LIBRARY"), library, callback, EnergiaProjectUtils.LIBRARY_NATURE) == null) { //$NON-NLS-1$
					continue;
				}
				ProjectStateMonitor.INSTANCE.fire(l -> l.onProjectImported(CoreModel.getDefault().getProjectDescription(project)));
			}
			if (!references.contains(project)) {
				references.add(project);
			}
		}
		IProjectDescription description = cmd.project.getDescription();
		description.setReferencedProjects(references.toArray(new IProject[0]));
		cmd.project.setDescription(description, null);
	}

	private static Properties settings(Board board, File origin, String outputType) {
		Properties settings = new Properties();
		settings.setProperty("board", board.id); //$NON-NLS-1$
		settings.setProperty("origin", origin.getAbsolutePath()); //$NON-NLS-1$
		settings.setProperty("outputType", outputType); //$NON-NLS-1$
		return settings;
	}

	/** Creates an Energia project of the board's device, built from an external makefile, holding a copy of the source (file or folder). */
	private static IProject create(String name, Board board, Properties settings, File source, CommonServiceCallback callback, String nature) {
		try {
			String[] natures = Arrays.copyOf(ProjectCreator.CCS_NATURES, ProjectCreator.CCS_NATURES.length + 1);
			natures[natures.length - 1] = nature;
			ManagedProject info = ProjectCreator.create(name, null, Device.getInstance(board.deviceId), ICommonTypes.ToolChain.TI, settings, natures);
			for (Configuration c : info.getConfigurations()) {
				c.json.put("builder", new JSONObject().put("managedBuildOn", false)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			ManagedBuildManager.save(info);
			IProject project = info.getProject();
			String target = source.isFile() ? settings.getProperty("sketch") : ""; //$NON-NLS-1$ //$NON-NLS-2$
			EFS.getStore(URIUtil.toURI(source.getAbsolutePath())).copy(EFS.getStore(URIUtil.toURI(project.getLocation().append(target))), EFS.OVERWRITE, null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			return project;
		} catch (Exception x) {
			callback.handleError(x.getMessage(), 0, x);
			return null;
		}
	}
}

