/*
 * Serves sketch requests: importing a sketch file for a board, listing targets with their boards,
 * listing a target's example sketches as an XML string, and arranging for a sketch to be imported
 * once it appears in the workspace. Paths cross to and from the client in the form handled by
 * ServerPathResolver's decode and encode. A sketch imported from directly inside the workspace
 * root is deleted after a successful import. Importer errors are joined into one message, sent in
 * the response for a direct import and pushed as a server "error" event for a deferred one.
 */
package com.ti.ccscloud.server.internal.handlers;

import com.ti.ccscloud.server.internal.CCSServer;
import com.ti.ccscloud.server.internal.core.ServerPathResolver;
import com.ti.ccscloud.server.internal.core.WorkspaceSynchronizer;
import com.ti.ccscloud.server.internal.core.WorkspaceSynchronizer.IFileAdditionHandler;
import com.ti.ccscloud.server.internal.events.IServerRequestHandler;
import com.ti.ccscloud.server.internal.events.ServerResponse;
import com.ti.ccstudio.energia.core.internal.EnergiaCorePlugin;
import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.energia.core.internal.model.Target;
import com.ti.ccstudio.energia.core.internal.model.Target.ExampleSketchDescriptor;
import com.ti.ccstudio.energia.core.services.SketchImporter;
import com.ti.ccstudio.energia.core.services.SketchImporter.SketchImportCommand;
import com.ti.common.project.core.services.CommonServiceCallback;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportSketchHandler implements IServerRequestHandler {
	private static final String CMD__IMPORT_SKETCH =
		"importSketch";
	private static final String CMD__IMPORT_SKETCH__FIELDS =
		"importSketch_fields";
	private static final String CMD__IMPORT_SKETCH__EXAMPLES =
		"importSketch_examples";
	private static final String CMD__EXPECT_SKETCH_UPLOAD =
		"expectSketchUpload";
	
	@Override
	public String[] getSupportedCommands() {
		return new String[] {
			CMD__IMPORT_SKETCH,
			CMD__IMPORT_SKETCH__FIELDS,
			CMD__IMPORT_SKETCH__EXAMPLES,
			CMD__EXPECT_SKETCH_UPLOAD
		};
	}
	
	@Override
	public void dispose() {}
	
	@Override
	public void handle(String command, JSONObject request, ServerResponse response) throws Exception {
		if (CMD__IMPORT_SKETCH.equals(command)) {
			importSketch(request, response);
		}
		else if (CMD__IMPORT_SKETCH__FIELDS.equals(command)) {
			importSketch_fields(request, response);
		}
		else if (CMD__IMPORT_SKETCH__EXAMPLES.equals(command)) {
			importSketch_examples(request, response);
		}
		else if (CMD__EXPECT_SKETCH_UPLOAD.equals(command)) {
			expectSketchUpload(request, response);
		}
	}
	
	private void importSketch(JSONObject request, ServerResponse response) throws Exception {
		// The project name is optional; when it is absent, sketchName is set to null.
		String projectName = request.optString("projectName", null);
		String sketchFileText = request.getString("sketchFile");
		String boardId = request.getString("boardId");
		
		IPath sketchFilePath = ServerPathResolver.decodePath(sketchFileText);
		File sketchFile = sketchFilePath.toFile();
		Board board = Board.findInstance(boardId);
		
		SketchImportCommand cmd = new SketchImportCommand(sketchFile, board);
		cmd.sketchName = projectName;
		
		CommonServiceCallback callback = new CommonServiceCallback(2);
		try {
			SketchImporter.INSTANCE.importSketch(cmd, callback);
			
			// A sketch lying directly in the workspace root is removed once imported
			if (sketchFile.getParentFile().equals(
				ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile()))
			{
				// Runs only when importSketch returned without throwing; the result of delete is
				// not checked.
				sketchFile.delete();
			}
		}
		catch (Throwable e) {
			// Error issues collected before an exception are still pushed before it is rethrown.
			if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
				StringBuilder sb_message = new StringBuilder();
				for (IStatus issue : callback.issues) {
					sb_message.append(issue.getMessage() + "\n\n");
				}
				response.pushError(sb_message.toString());
			}
			throw e;
		}
		if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
			StringBuilder sb_message = new StringBuilder();
			for (IStatus issue : callback.issues) {
				sb_message.append(issue.getMessage() + "\n\n");
			}
			response.pushError(sb_message.toString());
		}
		else {
			response.pushAcknowledgement();
		}
	}
	
	/**
	 * Produces {"targets": [{"id", "name", "boards": [{"id", "name"}]}]}, with one entry per
	 * target and its available boards.
	 */
	private void importSketch_fields(JSONObject request, ServerResponse response) throws Exception {
		JSONArray jsTargets = new JSONArray();
		for (Target target : Target.getInstances()) {
			JSONObject jsTarget = new JSONObject();
			jsTarget.put("id", target.id);
			jsTarget.put("name", target.name);
			JSONArray jsBoards = new JSONArray();
			for (Board board : target.getAvailableBoards()) {
				JSONObject jsBoard = new JSONObject();
				jsBoard.put("id", board.id);
				jsBoard.put("name", board.name);
				jsBoards.put(jsBoard);
			}
			jsTarget.put("boards", jsBoards);
			jsTargets.put(jsTarget);
		}
		response.put("targets", jsTargets);
		response.push();
	}
	
	/**
	 * Emits a fixed "Basic" group holding "Empty Sketch" first, then one group per top-level
	 * example group; only sketches in second-level subgroups are listed.
	 */
	private void importSketch_examples(JSONObject request, ServerResponse response) throws Exception {
		String targetId = request.getString("targetId");
		
		Target target = Target.findInstance(targetId);
		ExampleSketchDescriptor.Group exampleSketches = target.getExampleSketches();
		
		// FileLocator.toFileURL turns the bundle entry into a file: URL, so getPath yields a
		// filesystem path that can be encoded like the example sketch paths.
		URL blankSketchTemplateURL = FileLocator.toFileURL(
			EnergiaCorePlugin.getDefault().getBundle().getEntry("templates/blank.ino"));
		IPath blankSketchTemplatePath = Path.fromOSString(blankSketchTemplateURL.getPath());
		
		StringBuilder sb = new StringBuilder();
		sb.append("<groups>");
		sb.append("<group name=\"Basic\">");
		sb.append(MessageFormat.format("<sketch name=\"Empty Sketch\" path=\"{0}\"/>", ServerPathResolver.encodePath(blankSketchTemplatePath)));
		sb.append("</group>");
		for (ExampleSketchDescriptor.Group group : exampleSketches.subgroups) {
			sb.append(MessageFormat.format("<group name=\"{0}\">", group.groupDirectory.getName()));
			for (ExampleSketchDescriptor.Group subgroup : group.subgroups) {
				sb.append(MessageFormat.format("<subgroup name=\"{0}\">", subgroup.groupDirectory.getName()));
				for (ExampleSketchDescriptor sketch : subgroup.examples) {
					sb.append(MessageFormat.format("<sketch name=\"{0}\" path=\"{1}\"/>", sketch.getLabel(), ServerPathResolver.encodePath(sketch.sketchFile)));
				}
				sb.append("</subgroup>");
			}
			sb.append("</group>");
		}
		sb.append("</groups>");
		
		// The XML travels as a plain string value under "examples".
		response.put("examples", sb.toString());
		response.push();
	}
	
	/**
	 * Nothing is imported now: a handler is queued with the synchronizer and checks each added
	 * file. An unknown board id leaves nothing queued.
	 */
	private void expectSketchUpload(JSONObject request, ServerResponse response) throws Exception {
		String sketchFileText = request.getString("sketchFile");
		String boardId = request.getString("boardId");
		
		IPath sketchFilePath = ServerPathResolver.decodePath(sketchFileText);
		File expectedSketch = sketchFilePath.toFile();
		Board expectedBoard = Board.findInstance(boardId);
		
		if (expectedBoard != null) {
			WorkspaceSynchronizer.INSTANCE.queueFileAdditionHandler(
				new SketchAdditionHandler(expectedSketch, expectedBoard));
		}
	}
	
	/**
	 * Imports one expected sketch file for a fixed board when the synchronizer reports that file
	 * as added.
	 */
	private class SketchAdditionHandler implements IFileAdditionHandler {
		private final File expectedSketchFile;
		private final Board expectedBoard;
		
		public SketchAdditionHandler(File expectedSketchFile, Board expectedBoard) {
			this.expectedSketchFile = expectedSketchFile;
			this.expectedBoard = expectedBoard;
		}
		
		@Override
		public boolean handle(File file) {
			// File.equals compares abstract pathnames, so the decoded path must match the added
			// file's path exactly.
			if (file.equals(expectedSketchFile)) {
				SketchImportCommand cmd = new SketchImportCommand(file, expectedBoard);
				CommonServiceCallback callback = new CommonServiceCallback(2);
				try {
					SketchImporter.INSTANCE.importSketch(cmd, callback);
					
					if (file.getParentFile().equals(
						ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile()))
					{
						file.delete();
					}
					return true;
				}
				catch (CoreException cx) {
					// Only CoreException is recorded here so the finally block can report it;
					// other throwables propagate.
					callback.handleError(cx.getLocalizedMessage(), -1, cx);
				}
				finally {
					// This also runs after return true, so ERROR issues recorded during an
					// otherwise completed import are still pushed as an event.
					if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
						StringBuilder sb_message = new StringBuilder();
						for (IStatus issue : callback.issues) {
							sb_message.append(issue.getMessage() + "\n\n");
						}
						CCSServer.pushEvent("error", "message", sb_message.toString());
					}
				}
			}
			return false;
		}
	}
}
