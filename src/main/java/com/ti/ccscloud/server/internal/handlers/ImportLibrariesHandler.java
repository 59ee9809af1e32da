/*
 * Handles two commands for adding libraries to an Energia sketch project. importLibraries decodes
 * client paths into files and passes them, with the named workspace project, to SketchImporter. It
 * then reports an ERROR status as one joined message and any other status as an acknowledgement.
 * importLibraries_fields checks that the project can take libraries, finds its board and returns
 * the board target's known libraries as an XML string grouped by directory. No state is kept
 * between calls.
 */
package com.ti.ccscloud.server.internal.handlers;

import com.ti.ccscloud.server.internal.core.ServerPathResolver;
import com.ti.ccscloud.server.internal.events.IServerRequestHandler;
import com.ti.ccscloud.server.internal.events.ServerResponse;
import com.ti.ccstudio.energia.core.internal.EnergiaCoreMessages;
import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.ccstudio.energia.core.services.SketchImporter;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ServerRequestHandler for library import commands.
 *
 */
public class ImportLibrariesHandler implements IServerRequestHandler {

	private static final String CMD__IMPORT_LIBRARIES = "importLibraries";
	private static final String CMD__IMPORT_LIBRARIES__FIELDS = "importLibraries_fields";

	@Override
	public String[] getSupportedCommands() {
		return new String[] {
				CMD__IMPORT_LIBRARIES, CMD__IMPORT_LIBRARIES__FIELDS
		};
	}

	@Override
	public void dispose() {
	}

	@Override
	public void handle(String cmdName, JSONObject request, ServerResponse response) throws Exception {
		if (CMD__IMPORT_LIBRARIES.equals(cmdName)) {
			importLibraries(request, response);
		}
		else if (CMD__IMPORT_LIBRARIES__FIELDS.equals(cmdName)) {
			importLibraries_fields(request, response);
		}
	}

	private void importLibraries(final JSONObject request, final ServerResponse response) throws Exception {

		// Collect command data from request
		JSONArray libraryPaths = request.getJSONArray("libraries");
		String projectName = request.getString("projectName");

		// Decode paths
		Set<File> libraries = new LinkedHashSet<File>();
		// The LinkedHashSet drops duplicate files while keeping request order; an empty array
		// passes an empty set on to the importer.
		for (int i = 0; i < libraryPaths.length(); ++i) {
			File file = ServerPathResolver.decodePath(libraryPaths.getString(i)).toFile();
			libraries.add(file);
		}

		// Compose CCS import request
		IProject importTarget = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		SketchImporter.LibrariesImportCommand cmd = new SketchImporter.LibrariesImportCommand(libraries, importTarget);

		// Issue command to CCS
		CommonServiceCallback callback = new CommonServiceCallback(2);
		// Same error handling as elsewhere: an ERROR status is pushed before rethrowing, and after
		// a normal return it yields an error, otherwise an acknowledgement.
		try {
			SketchImporter.INSTANCE.importLibraries(cmd, callback);
		} catch (Throwable t) {
			if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
				StringBuilder messageBuilder = new StringBuilder();
				for (IStatus issue : callback.issues) {
					messageBuilder.append(issue.getMessage() + "\n\n"); //$NON-NLS-1$
				}
				response.pushError(messageBuilder.toString());
			}
			throw t;
		}

		if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
			StringBuilder messageBuilder = new StringBuilder();
			for (IStatus issue : callback.issues) {
				messageBuilder.append(issue.getMessage() + "\n\n"); //$NON-NLS-1$
			}
			response.pushError(messageBuilder.toString());
		} else {
			response.pushAcknowledgement();
		}
	}

	private void importLibraries_fields(final JSONObject request, final ServerResponse response) throws Exception {

		String projectName = request.getString("projectName");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

		// Validate project support
		if (project == null || !project.isAccessible()) {
			// The checks run in order and the first failure pushes an error and returns. Every
			// project check uses the same not-Energia message, and only a missing board uses a
			// different one.
			response.pushError(NLS.bind(EnergiaCoreMessages.sketchImporter_msg_notEnergiaProject, projectName));
			return;
		}

		if (!ProjectCoreUtils.isCCSProject(project)) {
			response.pushError(NLS.bind(EnergiaCoreMessages.sketchImporter_msg_notEnergiaProject, project.getName()));
			return;
		}

		if (!project.hasNature("com.ti.ccstudio.energia.sketchNature")) {
			response.pushError(NLS.bind(EnergiaCoreMessages.sketchImporter_msg_notEnergiaProject, project.getName()));
			return;
		}

		if (!CTIProjectCoreUtils.getOutputType(project).isSubTypeOf(OutputType.EXECUTABLE)) {
			response.pushError(NLS.bind(EnergiaCoreMessages.sketchImporter_msg_notEnergiaProject, project.getName()));
			return;
		}

		// Validate board support
		Board board = EnergiaProjectUtils.getBoard(project);
		if (board == null) {
			response.pushError(NLS.bind(EnergiaCoreMessages.sketchImporter_msg_boardNotDetermined, project.getName()));
			return;
		}

		// List existing libraries
		Map<String, Set<File>> libraryMap = new TreeMap<String, Set<File>>();
		// Libraries are grouped by parent directory, written in Eclipse's slash-separated path
		// form. The TreeMap orders groups by that string and each TreeSet orders files within a
		// group, so two libraries in one directory share one group element.
		for (File lib : board.target.getKnownLibraries()) {
			String libGroupName = Path.fromOSString(lib.getParentFile().getAbsolutePath()).toString();
			Set<File> libs = libraryMap.get(libGroupName);
			if (libs == null) {
				libraryMap.put(libGroupName, libs = new TreeSet<File>());
			}
			libs.add(lib);
		}

		// Collect parameters for existing libraries (if any)
		StringBuilder sb = new StringBuilder();
		sb.append("<groups>"); //$NON-NLS-1$

		for (Map.Entry<String, Set<File>> e : libraryMap.entrySet()) {
			sb.append(MessageFormat.format("<group name=\"{0}\">", ServerPathResolver.encodePath(e.getKey()))); //$NON-NLS-1$
			for (File lib : e.getValue()) {
				sb.append(MessageFormat.format("<library name=\"{0}\" path=\"{1}\"/>", //$NON-NLS-1$
						escapeXml(lib.getName()), escapeXml(ServerPathResolver.encodePath(lib))));
			}
			sb.append("</group>"); //$NON-NLS-1$
		}

		sb.append("</groups>"); //$NON-NLS-1$

		// Send response
		response.put("libraries", sb.toString());
		response.push();
	}

	/**
	 * Ampersands are replaced first so the entities added by later replacements are not escaped
	 * again; for example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

}
