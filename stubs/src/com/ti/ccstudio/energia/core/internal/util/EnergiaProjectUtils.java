// Stand-in for the CCS host: what kind of Energia project a project is.
package com.ti.ccstudio.energia.core.internal.util;

import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class EnergiaProjectUtils {

	public static final String SKETCH_NATURE = "com.ti.ccstudio.energia.sketchNature"; //$NON-NLS-1$
	public static final String LIBRARY_NATURE = "com.ti.ccstudio.energia.libraryNature"; //$NON-NLS-1$

	private static boolean hasNature(IProject project, String nature) {
		try {
			return project.isAccessible() && project.hasNature(nature);
		} catch (CoreException x) {
			return false;
		}
	}

	public static boolean isEnergiaSketchProject(IProject project) {
		return hasNature(project, SKETCH_NATURE);
	}

	public static boolean isEnergiaLibraryProject(IProject project) {
		return hasNature(project, LIBRARY_NATURE);
	}

	public static boolean isEnergiaSketchProject_externalMakefileBased(IProject project) {
		IConfiguration cfg = isEnergiaSketchProject(project) ? CTIProjectCoreUtils.getActiveBuildConfiguration(project) : null;
		return cfg != null && !cfg.getBuilder().isManagedBuildOn();
	}

	public static Board getBoard(IProject project) {
		String board = CCSProjectSettings.get(project, "board"); //$NON-NLS-1$
		return board == null ? null : Board.findInstance(board);
	}
}
