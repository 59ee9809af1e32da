/*
 * Handles server requests that bring projects into the workspace, either by importing one project
 * from a client-supplied location or by bracketing a client upload with begin and end commands. A
 * begin pauses workspace synchronization and records the directories under the workspace root. The
 * end command lists them again, imports each directory that was not there before, and resumes
 * synchronization. The single in-progress upload lives in one field guarded by this handler's
 * monitor, and a ten-minute job cancels it if neither end nor cancel arrives first. Import errors
 * are reported by joining the callback's issue messages into one error response.
 */
package com.ti.ccscloud.server.internal.handlers;

import com.ti.ccscloud.server.internal.CCSServerMessages;
import com.ti.ccscloud.server.internal.CCSServerPlugin;
import com.ti.ccscloud.server.internal.core.ServerPathResolver;
import com.ti.ccscloud.server.internal.core.WorkspaceSynchronizer;
import com.ti.ccscloud.server.internal.events.IServerRequestHandler;
import com.ti.ccscloud.server.internal.events.ServerResponse;
import com.ti.ccstudio.project.core.services.ProjectImporter;
import com.ti.ccstudio.project.core.services.ProjectImporter.ProjectImportCommand;
import com.ti.common.project.core.services.CommonServiceCallback;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.json.JSONObject;

public class ImportProjectHandler implements IServerRequestHandler {
	private static final String CMD__IMPORT_PROJECT =
		"importProject";
	private static final String CMD__UPLOAD_PROJECTS__BEGIN =
		"uploadProjects_begin";
	private static final String CMD__UPLOAD_PROJECTS__CANCEL =
		"uploadProjects_cancel";
	private static final String CMD__UPLOAD_PROJECTS__END =
		"uploadProjects_end";
	
	/**
	 * The upload started by the latest begin and not yet ended, cancelled or timed out, or null
	 * when none is active; it is read and replaced only inside synchronized methods or a block
	 * synchronized on this handler.
	 */
	private UploadOperationState uploadOperationState;
	
	@Override
	public String[] getSupportedCommands() {
		return new String[] {
			CMD__IMPORT_PROJECT,
			CMD__UPLOAD_PROJECTS__BEGIN,
			CMD__UPLOAD_PROJECTS__CANCEL,
			CMD__UPLOAD_PROJECTS__END
		};
	}
	
	@Override
	public void dispose() {}
	
	@Override
	public void handle(String command, JSONObject request, ServerResponse response) throws Exception {
		// A command not matched below falls through and pushes no response.
		if (CMD__IMPORT_PROJECT.equals(command)) {
			importProject(request, response);
		}
		else if (CMD__UPLOAD_PROJECTS__BEGIN.equals(command)) {
			uploadProjects_begin(request, response);
		}
		else if (CMD__UPLOAD_PROJECTS__CANCEL.equals(command)) {
			uploadProjects_cancel();
		}
		else if (CMD__UPLOAD_PROJECTS__END.equals(command)) {
			uploadProjects_end(request, response);
		}
	}
	
	private void importProject(JSONObject request, ServerResponse response) throws Exception {
		String locationText = request.getString("location");
		IPath location = ServerPathResolver.decodePath(locationText);
		// The project is copied into the workspace, not linked, and the projects it references are
		// imported along with it.
		ProjectImportCommand cmd = new ProjectImportCommand(location);
		cmd.copyIntoWorkspace = true;
		cmd.autoImportReferencedProjects = true;
		CommonServiceCallback callback = new CommonServiceCallback(2);
		try {
			ProjectImporter.INSTANCE.importProject(cmd, callback);
		}
		catch (Throwable e) {
			// If the importer throws, any error issues collected so far are still pushed before
			// the exception propagates.
			if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
				StringBuilder sb_message = new StringBuilder();
				for (IStatus issue : callback.issues) {
					// Each message is followed by a blank line, so issues "A" and "B" give
					// "A\n\nB\n\n".
					sb_message.append(issue.getMessage() + "\n\n");
				}
				response.pushError(sb_message.toString());
			}
			throw e;
		}
		// Only an ERROR severity counts as failure; a warning-level status still gets an
		// acknowledgement.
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
	 * Synchronization stays off from here until cancel, end or the timeout switches it back on. A
	 * repeated begin stops the earlier upload's timer and discards its snapshot, so the new
	 * snapshot becomes the baseline.
	 */
	private synchronized void uploadProjects_begin(JSONObject request, ServerResponse response) throws Exception {
		WorkspaceSynchronizer.INSTANCE.disable();
		
		if (uploadOperationState != null) {
			uploadOperationState.stop();
		}
		uploadOperationState = new UploadOperationState();
		
		response.pushAcknowledgement();
	}
	
	/**
	 * Drops the upload without importing anything; synchronization is re-enabled even when no
	 * upload was active. The timeout job calls this while already holding the monitor, which Java
	 * locks allow because they are reentrant.
	 */
	private synchronized void uploadProjects_cancel() {
		if (uploadOperationState != null) {
			uploadOperationState.stop();
			uploadOperationState = null;
		}
		WorkspaceSynchronizer.INSTANCE.enable();
	}
	
	private synchronized void uploadProjects_end(JSONObject request, ServerResponse response) throws Exception {
		// End without a matching begin, or after a timeout, is reported as an error and leaves
		// synchronization as it is.
		if (uploadOperationState == null) {
			response.pushError(CCSServerMessages.importProjectHandler_msg_noUploadInProgress);
			return;
		}
		// Clearing the field under the lock makes a timeout job that is already running see a
		// different state and do nothing.
		Set<File> startSnapshot = uploadOperationState.stop();
		Set<File> endSnapshot = captureWorkspaceSnapshot();
		uploadOperationState = null;
		
		// Directories that appeared during the upload are imported as projects
		endSnapshot.removeAll(startSnapshot);
		
		// One callback is shared by every import, so issues from all directories end up in one
		// message; an import that throws stops the loop and leaves later directories unimported.
		CommonServiceCallback callback = new CommonServiceCallback(2);
		try {
			for (File newDir : endSnapshot) {
				ProjectImportCommand cmd = new ProjectImportCommand(
					Path.fromOSString(newDir.getAbsolutePath()));
				ProjectImporter.INSTANCE.importProject(cmd, callback);
			}
		}
		catch (Throwable e) {
			if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
				StringBuilder sb_message = new StringBuilder();
				for (IStatus issue : callback.issues) {
					sb_message.append(issue.getMessage() + "\n\n");
				}
				response.pushError(sb_message.toString());
			}
			// Synchronization is re-enabled on the failure path as well as after the response
			// below.
			WorkspaceSynchronizer.INSTANCE.enable();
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
		WorkspaceSynchronizer.INSTANCE.enable();
	}
	
	/**
	 * Lists only the immediate subdirectories of the workspace root's filesystem location; plain
	 * files are skipped.
	 */
	private static Set<File> captureWorkspaceSnapshot() {
		File[] dirs = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		return new HashSet<File>(Arrays.asList(dirs));
	}
	
	/**
	 * Pairs the start snapshot with the job that cancels this upload once the delay passes.
	 */
	private class UploadOperationState {
		private Set<File> snapshot;
		private Job timeout;
		
		public UploadOperationState() {
			this.snapshot = captureWorkspaceSnapshot();
			// Cancels the upload if it is not ended within the timeout
			this.timeout = new Job("Upload Operation Timeout") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// Taking the handler's monitor serializes the timeout with begin, cancel and
					// end.
					synchronized (ImportProjectHandler.this) {
						if (uploadOperationState != UploadOperationState.this) {
							return Status.OK_STATUS; // the upload was ended or begun anew meanwhile
						}
						uploadProjects_cancel();
					}
					CCSServerPlugin.log("ImportProjectHandler: Upload operation timed out!", null);
					return Status.OK_STATUS;
				}
			};
			// The delay is in milliseconds: 600000 ms is ten minutes.
			timeout.schedule(600000);
		}
		
		/**
		 * Cancelling does not stop a job that has already started; the identity check in run
		 * covers that case.
		 */
		public Set<File> stop() {
			this.timeout.cancel();
			return this.snapshot;
		}
	}
}
