/*
 * Keeps the Eclipse workspace in step with folders and files that appear, vanish or are renamed
 * directly in the workspace root directory on disk. A singleton's initialize call starts one
 * background job that watches the root through a pachler WatchService. Plain new files go first to
 * queued one-shot handlers and otherwise become a "fileAdded" server event, while a new folder
 * that is not yet a project gets its own job that waits for the project metadata files and then
 * imports it. Deleting a folder removes its project, and a folder rename is undone on disk and
 * redone as a workspace project move; the isDisabled flag makes the root job drain events without
 * acting.
 */
package com.ti.ccscloud.server.internal.core;

import com.ti.ccscloud.server.internal.CCSServer;
import com.ti.ccscloud.server.internal.CCSServerPlugin;
import com.ti.ccstudio.energia.core.internal.model.SketchResource;
import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.ccstudio.project.core.services.ProjectImporter;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import name.pachler.nio.file.FileSystem;
import name.pachler.nio.file.FileSystems;
import name.pachler.nio.file.Path;
import name.pachler.nio.file.Paths;
import name.pachler.nio.file.StandardWatchEventKind;
import name.pachler.nio.file.WatchEvent;
import name.pachler.nio.file.WatchKey;
import name.pachler.nio.file.WatchService;
import name.pachler.nio.file.ext.ExtendedWatchEventKind;
import name.pachler.nio.file.ext.ExtendedWatchEventModifier;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class WorkspaceSynchronizer {
	
	/**
	 * Callback offered each plain file created in the workspace root; returning true claims the
	 * file, suppresses the fileAdded event and removes the handler, so a handler claims at most
	 * one file.
	 */
	public static interface IFileAdditionHandler {
		boolean handle(File file);
	}
	
	private class RootWatcherJob extends Job {
		
		private final WatchService watcher;
		
		public RootWatcherJob() throws IOException {
			super("");
			watcher = fs.newWatchService();
			Path folderPath = Paths.get(wsr.getLocation().toFile().getAbsolutePath());
			folderPath.register(watcher, 
					new WatchEvent.Kind[] {
						StandardWatchEventKind.ENTRY_CREATE,
						StandardWatchEventKind.ENTRY_DELETE,
						ExtendedWatchEventKind.ENTRY_RENAME_FROM,
						ExtendedWatchEventKind.ENTRY_RENAME_TO
					},
					new WatchEvent.Modifier[] {
						ExtendedWatchEventModifier.ACCURATE
					});
		}
		
		/**
		 * Cancelling first and then closing the watcher unblocks take() in run, which gets no
		 * valid key and leaves the loop; join then waits for run to return, and interruption is
		 * ignored.
		 */
		public void dispose() {
			cancel();
			try {
				watcher.close();
			} catch (IOException x) {}
			try {
				join();
			} catch (InterruptedException x) {}
		}
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			File renamedFrom = null;
			while (!monitor.isCanceled()) {
				WatchKey key = null;
				try {
					// take blocks until events arrive; any exception leaves key null, which ends
					// the loop below.
					key = watcher.take();
				} catch (Exception x) {
				}
				if (key == null || !key.isValid() || monitor.isCanceled()) {
					break;
				}
				if (!isDisabled) {
					for (WatchEvent<?> e : key.pollEvents()) {
						if (!(e.context() instanceof Path)) {
							continue;
						}
						String fileName =((Path)e.context()).toString();
						// Entries whose names start with a dot, such as Eclipse's .metadata
						// folder, are ignored.
						if (fileName.startsWith(".")) {
							continue;
						}
						IPath filePath = wsr.getLocation().append(fileName);
						File file = filePath.toFile();
						if (StandardWatchEventKind.ENTRY_CREATE == e.kind()) {
							if (!file.isDirectory()) {
								boolean handled = false;
								// Handlers are copied under the lock so they run without holding
								// it while queueFileAdditionHandler may add more; insertion order
								// means the earliest-queued handler gets the first chance.
								Set<IFileAdditionHandler> handlersCopy = new LinkedHashSet<IFileAdditionHandler>();
								synchronized (fileAdditionHandlers) {
									handlersCopy.addAll(fileAdditionHandlers);
								}
								for (IFileAdditionHandler handler : handlersCopy) {
									if (handler.handle(file)) {
										synchronized (fileAdditionHandlers) {
											fileAdditionHandlers.remove(handler);
										}
										handled = true;
										break;
									}
								}
								if (!handled) {
									CCSServer.pushEvent("fileAdded", "path", ServerPathResolver.encodePath(filePath));
								}
							} else {
								// A folder already matching a workspace project is skipped;
								// otherwise a separate job waits for its project files before
								// importing.
								IProject p = wsr.getProject(file.getName());
								if (p.exists()) {
									continue;
								}
								try {
									FolderWatcherJob folderWatcherJob = new FolderWatcherJob(file);
									folderWatcherJob.schedule();
								} catch (IOException x) {
									CCSServerPlugin.log(x);
								}
							}
						} else if (StandardWatchEventKind.ENTRY_DELETE == e.kind()) {
							handleDelete(file);
						} else if (ExtendedWatchEventKind.ENTRY_RENAME_FROM == e.kind()) {
							// The rename source is kept across events and keys and is not cleared,
							// so each RENAME_TO pairs with the latest RENAME_FROM seen.
							renamedFrom = file;
						} else if (ExtendedWatchEventKind.ENTRY_RENAME_TO == e.kind() && renamedFrom != null) {
							handleRename(renamedFrom, file);
						}
					}
					// A false reset means the key is no longer valid, e.g. the watcher was closed,
					// so watching stops.
					if (!key.reset()) {
						break;
					}
				} else {
					// While disabled, events are drained and dropped so they are not acted on
					// after enable.
					key.pollEvents();
					if (!key.reset()) {
						break;
					}
				}
			}
			try {
				watcher.close();
			} catch (IOException x) {
			}
			return Status.OK_STATUS;
		}
		
	}
	
	private class FolderWatcherJob extends Job {
		
		private final File folder;
		
		private final WatchService watcher;
		
		/**
		 * Counts poll timeouts and is never reset, so at most ten timeouts (about ten seconds of
		 * quiet) happen before the job gives up.
		 */
		private int pollTimeoutCount;
		
		private boolean allRequiredFilesPresent;
		
		public FolderWatcherJob(File folder) throws IOException {
			super("");
			this.folder = folder;
			watcher = fs.newWatchService();
			Path folderPath = Paths.get(folder.getAbsolutePath());
			try {
				folderPath.register(watcher, 
						new WatchEvent.Kind[] {StandardWatchEventKind.ENTRY_CREATE},
						new WatchEvent.Modifier[] {ExtendedWatchEventModifier.ACCURATE});
			} catch (IOException x) {
				// The watch service is closed before rethrowing so a failed registration does not
				// leave it open; callers log the exception.
				watcher.close();
				throw x;
			}
		}
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			while (!monitor.isCanceled()) {
				WatchKey key = null;
				try {
					// A one-second timed poll lets quiet periods be detected; a null key means the
					// timeout elapsed.
					key = watcher.poll(1000L, TimeUnit.MILLISECONDS);
				} catch (Exception x) {
				}
				// && binds tighter than ||, so this breaks on an invalid key or cancellation,
				// while a null key from a timeout continues.
				if (key != null && !key.isValid() || monitor.isCanceled()) {
					break;
				}
				if (key != null) {
					for (WatchEvent<?> e : key.pollEvents()) {
						if (!(e.context() instanceof Path)) {
							continue;
						}
						if (StandardWatchEventKind.ENTRY_CREATE == e.kind()) {
							// If a project with the folder's name already exists, the job cancels
							// itself and stops without importing.
							IProject p = wsr.getProject(folder.getName());
							if (p.exists()) {
								cancel();
								break;
							}
							// Recomputed after each create event, so it reflects the folder's
							// latest contents rather than latching true.
							allRequiredFilesPresent = detectProjectRequiredFilesPresent(folder);
						}
					}
					if (!key.reset()) {
						break;
					}
				} else {
					// Poll timed out: import once the folder has settled with all project files present
					if (allRequiredFilesPresent || 
							(pollTimeoutCount == 0 && detectProjectRequiredFilesPresent(folder))) {
						handleCreate(folder);
						break;
					}
					// Example: a folder copied in with all three files before registration
					// produces no events, so the first timeout (count 0) imports it; if files stay
					// missing, the tenth timeout ends the job.
					if (++pollTimeoutCount >= 10) {
						break;
					}
				}
			}
			try {
				watcher.close();
			} catch (IOException x) {
			}
			return Status.OK_STATUS;
		}
		
	}
	
	/**
	 * Created when the class loads, which reads the workspace root, so the workspace must be open
	 * by then.
	 */
	public static final WorkspaceSynchronizer INSTANCE = new WorkspaceSynchronizer();
	
	/**
	 * All three must exist as regular files in a folder before it is imported.
	 */
	private static final String[] REQUIRED_FILE_NAMES = {".project", ".ccsproject", ".cproject"};
	
	private final IWorkspaceRoot wsr;
	
	private final FileSystem fs;
	
	private RootWatcherJob rootWatcherJob;
	
	/**
	 * Holds both paths of a rename this class reverses itself, so the matching rename event pair
	 * is skipped once.
	 */
	private final Set<File> ignoreFiles = new HashSet<File>();
	
	private final Set<IFileAdditionHandler> fileAdditionHandlers = new LinkedHashSet<IFileAdditionHandler>();
	
	private boolean isInitialized;
	
	/**
	 * Volatile so toggles made on other threads are seen by the root job's loop.
	 */
	private volatile boolean isDisabled;
	
	private WorkspaceSynchronizer() {
		wsr = ResourcesPlugin.getWorkspace().getRoot();
		fs = FileSystems.getDefault();
	}
	
	/**
	 * Runs once under the instance lock: removes projects whose location is gone from disk,
	 * deletes stale .bin outputs of external-makefile Energia sketch projects, then starts the
	 * root watcher.
	 */
	public synchronized void initialize() throws IOException {
		if (isInitialized) {
			return;
		}
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (!project.getLocation().toFile().exists()) {
				try {
					// Forced delete; on success the loop moves on, on failure the error is logged
					// and the sketch checks still run.
					project.delete(true, null);
					continue;
				} catch (CoreException cx) {
					CCSServerPlugin.log(cx);
				}
			}
			if (!EnergiaProjectUtils.isEnergiaSketchProject_externalMakefileBased(project)) {
				continue;
			}
			IManagedProject managedProject = CTIProjectCoreUtils.getManagedProject(project);
			SketchResource sketch = SketchResource.getInstance(project);
			if (managedProject == null || sketch == null) {
				continue;
			}
			for (IConfiguration configuration : managedProject.getConfigurations()) {
				// Target is the configuration's build directory plus the sketch's generated source
				// file name plus ".bin".
				File binFile = CTIProjectCoreUtils.getBuildDirectory(configuration).append(sketch.getGeneratedSourceFileName() + ".bin").toFile();
				if (binFile.isFile()) {
					binFile.delete();
				}
			}
		}
		// If registration throws, isInitialized stays false so a later call tries again.
		rootWatcherJob = new RootWatcherJob();
		rootWatcherJob.schedule();
		isInitialized = true;
	}
	
	/**
	 * Only the root job checks this flag; folder jobs already running still import.
	 */
	public void disable() {
		isDisabled = true;
	}
	
	public void enable() {
		isDisabled = false;
	}
	
	/**
	 * Stops only the root job; isInitialized stays true, so a later initialize returns without
	 * restarting it.
	 */
	public synchronized void dispose() {
		if (!isInitialized) {
			return;
		}
		rootWatcherJob.dispose();
	}
	
	public void queueFileAdditionHandler(IFileAdditionHandler handler) {
		synchronized (fileAdditionHandlers) {
			fileAdditionHandlers.add(handler);
		}
	}
	
	/**
	 * Imports a settled folder as a project; if its .project names an existing project and the
	 * folder name looks like a numbered copy of it, the <name> element is rewritten to the folder
	 * name first.
	 */
	private void handleCreate(File file) {
		IProject p = wsr.getProject(file.getName());
		if (p.exists()) {
			return;
		}
		ProjectImporter.ProjectImportCommand cmd = new ProjectImporter.ProjectImportCommand(CTIProjectCoreUtils.asPath(file.getAbsolutePath()));
		try {
			IPath pdPath = cmd.location.append(IProjectDescription.DESCRIPTION_FILE_NAME);
			IProjectDescription pd = ResourcesPlugin.getWorkspace().loadProjectDescription(pdPath);
			if (detectProjectCopyAndPaste(pd.getName(), file.getName())) {
				BufferedReader in = null;
				PrintWriter out = null;
				try {
					File pdFile = pdPath.toFile();
					in = new BufferedReader(new FileReader(pdFile));
					StringWriter temp = new StringWriter();
					boolean renamed = false;
					for (String line=in.readLine(); line != null; line=in.readLine()) {
						// Only the first line holding nothing but <name>OLD</name> is changed, and
						// the lookarounds replace only the text between the tags, e.g. "
						// <name>blink</name>" in folder "blink2" becomes "  <name>blink2</name>".
						if (!renamed && line.matches("\\s*" + Pattern.quote("<name>" + pd.getName() + "</name>") + "\\s*")) {
							line = line.replaceAll("(?<=\\>)" + Pattern.quote(pd.getName()) + "(?=\\<)", Matcher.quoteReplacement(file.getName()));
							renamed = true;
						}
						// Every line is written back with the platform line separator, so original
						// line endings are not kept.
						temp.write(line + System.getProperty("line.separator"));
					}
					// The reader is closed before the writer truncates the same file.
					in.close();
					in = null;
					out = new PrintWriter(new BufferedWriter(new FileWriter(pdFile)));
					out.print(temp.toString());
				} catch (IOException x) {
					CCSServerPlugin.log(x);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException x) {}
					}
					if (out != null) {
						out.close();
					}
				}
			}
			// Import runs even if the rewrite failed with an IOException, which is only logged.
			ProjectImporter.INSTANCE.importProject(cmd, null);
		} catch (CoreException x) {
			CCSServerPlugin.log(x);
		}
	}
	
	private void handleDelete(final File file) {
		// Runs as a workspace job under the root rule so it does not interleave with other
		// workspace changes.
		WorkspaceJob wj = new WorkspaceJob("") {
			
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				IProject p = wsr.getProject(file.getName());
				if (!p.exists()) {
					return Status.OK_STATUS;
				}
				try {
					// Removes the project from the workspace without deleting contents (force
					// true); if the folder still exists it is then deleted recursively.
					p.delete(false, true, null);
					if (file.exists()) {
						delete(file);
					}
				} catch (CoreException x) {
					CCSServerPlugin.log(x);
				}
				return Status.OK_STATUS;
			}
			
		};
		wj.setRule(wsr);
		wj.schedule();
	}
	
	private void handleRename(File renamedFrom, File renamedTo) {
		// && short-circuits, so renamedTo is removed only if renamedFrom was present; both must be
		// present for the pair to be skipped.
		boolean ignore = ignoreFiles.remove(renamedFrom) && ignoreFiles.remove(renamedTo);
		if (ignore) {
			return;
		}
		IProject pOrig = wsr.getProject(renamedFrom.getName());
		if (!pOrig.exists()) {
			return;
		}
		IProject pNew = wsr.getProject(renamedTo.getName());
		if (pNew.exists()) {
			return;
		}
		// Undo the file system rename and let the workspace move the project instead
		ignoreFiles.add(renamedFrom);
		ignoreFiles.add(renamedTo);
		// Renaming back restores the original folder so the workspace move below can rename it
		// with the project.
		renamedTo.renameTo(renamedFrom);
		try {
			pOrig.move(pNew.getFullPath(), IResource.FORCE|IResource.SHALLOW, null);
		} catch (CoreException x) {
			CCSServerPlugin.log(x);
		}
	}
	
	/**
	 * Returns false at the first required name that is not a regular file in the folder.
	 */
	private boolean detectProjectRequiredFilesPresent(File folder) {
		boolean allRequiredFilesPresent = true;
		for (String requiredFileName : REQUIRED_FILE_NAMES) {
			File requiredFile = new File(folder, requiredFileName);
			if (!requiredFile.isFile()) {
				allRequiredFilesPresent = false;
				break;
			}
		}
		return allRequiredFilesPresent;
	}
	
	// A copy is assumed when the names differ only by an optional numeric part between a common prefix and suffix
	private boolean detectProjectCopyAndPaste(String originalName, String newName) {
		IProject pTest = wsr.getProject(originalName);
		if (!pTest.exists() || newName.equals(originalName)) {
			return false;
		}
		// Example with original "blink" and new "blink2": no prefix mismatch within 5 characters,
		// so start becomes 5; the last characters differ, so end is 0; parts are "2" and "", both
		// accepted, giving true.
		int start = -1, end = -1;
		for (int i=0, minLength=Math.min(newName.length(), originalName.length()); i<minLength; i++) {
			if (start == -1 && newName.charAt(i) != originalName.charAt(i)) {
				start = i;
			}
			if (end == -1 && newName.charAt(newName.length()-1-i) != originalName.charAt(originalName.length()-1-i)) {
				end = i;
			}
			if (start != -1 && end != -1) {
				break;
			}
		}
		if (start == -1) {
			start = Math.min(newName.length(), originalName.length());
		}
		if (end == -1) {
			end = Math.min(newName.length(), originalName.length());
		}
		// Clamps end so prefix and suffix do not overlap: for "aa" and "aaa", start and end are
		// both 2, end becomes 0, parts are "a" and "", and "a" is not numeric, giving false.
		if (start+end > Math.min(newName.length(), originalName.length())) {
			end = Math.min(newName.length(), originalName.length()) - start;
		}
		String newNamePart = newName.substring(start, newName.length()-end);
		String originalNamePart = originalName.substring(start, originalName.length()-end);
		
		return (newNamePart.isEmpty() || newNamePart.matches("\\.?\\d+\\.?")) && (originalNamePart.isEmpty() || originalNamePart.matches("\\.?\\d+\\.?"));
	}
	
	/**
	 * Depth-first: children are deleted before their directory, and the first failed delete throws
	 * a CoreException naming that path.
	 */
	private static void delete(File file) throws CoreException {
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				delete(child);
			}
		}
		if (!file.delete()) {
			throw new CoreException(CCSServerPlugin
					.createStatus(IStatus.ERROR, 0, MessageFormat.format("Failed to delete file/directory '{0}'!", file.getPath()), null));
		}
	}

}
