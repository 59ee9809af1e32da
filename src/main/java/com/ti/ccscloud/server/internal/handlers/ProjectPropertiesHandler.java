/*
 * Serves a fixed set of server commands about workspace projects: listing project attributes,
 * browsing, deleting and renaming linked resources, copying external files into a cache under the
 * workspace metadata folder, toggling build exclusion, reading and changing a project's
 * connection, and exporting projects to a zip archive. handle maps each command name to one
 * private method, which reads its fields from the request JSON and answers through the
 * ServerResponse. The nested listener reacts to project lifecycle events in cloud mode. It pushes
 * events built by the same static encoders, post-processes new or imported projects, and purges a
 * project's cache entries when the project unloads. The state shared across calls is the static
 * last-loaded project plus the two cache folders on disk, which dispose deletes entirely.
 */
package com.ti.ccscloud.server.internal.handlers;

import com.ti.ccscloud.server.internal.CCSServer;
import com.ti.ccscloud.server.internal.CCSServerMessages;
import com.ti.ccscloud.server.internal.CCSServerPlugin;
import com.ti.ccscloud.server.internal.core.ContentFilter;
import com.ti.ccscloud.server.internal.core.ProjectExporter;
import com.ti.ccscloud.server.internal.core.ServerPathResolver;
import com.ti.ccscloud.server.internal.events.IServerRequestHandler;
import com.ti.ccscloud.server.internal.events.ServerResponse;
import com.ti.ccstudio.core.target.config.TargetConfigurationManager;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.energia.core.internal.model.SketchResource;
import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.ccstudio.project.core.internal.build.HexOutputNameProvider;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectPropertiesHandler implements IServerRequestHandler {

	/**
	 * Command names returned by getSupportedCommands and compared in handle; each name leads to
	 * exactly one private method below.
	 */
	private static final String CMD__LIST_PROJECT_ATTRIBUTES = "listProjectProperties";
	private static final String CMD__LIST_LINKED_RESOURCES = "listLinkedResources";
	private static final String CMD__DELETE_LINKED_RESOURCE = "deleteLinkedResource";
	private static final String CMD__RENAME_LINKED_RESOURCE = "renameLinkedResource";
	private static final String CMD__LOCALIZE_PATH = "localizePath";
	private static final String CMD__EXCLUDE_FROM_BUILD = "excludeFromBuild";
	private static final String CMD__GET_PROJECT_PROPERTIES = "getProjectProperties";
	private static final String CMD__MODIFY_PROJECT_PROPERTIES = "modifyProjectProperties";
	private static final String CMD__EXPORT_PROJECTS = "exportProjects";

	// where to cache external files and exported archives -- under the
	// workspace metadata folder
	private static final IPath EXTERNAL_FILE_CACHE_SUBPATH = Path
			.fromOSString(".metadata/.externalFiles");
	/**
	 * Workspace-relative folder where exportProjects writes its archives. Per-project unload
	 * purges only "<name>.zip" and "<name>.tar" from it, and dispose removes the whole folder.
	 */
	private static final IPath EXPORTED_PROJECT_CACHE_SUBPATH = Path
			.fromOSString(".metadata/.exportedProjects");

	/**
	 * Lifecycle listener whose callbacks all return at once unless CommonCorePlugin.inCloudMode()
	 * is true, so outside cloud mode it pushes no events and touches no caches.
	 */
	public static class ProjectStateListener extends AProjectStateAdapter {
		/**
		 * Static and shared with listProjectAttributes, which reports its name. It is set on each
		 * load of a non-library project, and nothing in this class clears it, so it keeps the most
		 * recent such load.
		 */
		private static IProject lastLoadedProject;

		@Override
		public void onProjectLoaded(ICProjectDescription project)
				throws CoreException {
			if (!CommonCorePlugin.inCloudMode()) {
				return;
			}

			// Energia library projects do not replace the last loaded project, but the
			// projectLoaded event below is still pushed for them.
			if (EnergiaProjectUtils.isEnergiaLibraryProject(project.getProject())) {
				// Energia Library has been loaded. Don't record in
				// lastLoadedProject and then send event
			} else {
				lastLoadedProject = project.getProject();
			}

			CCSServer.pushEvent("projectLoaded", "name", project.getName());
		}

		@Override
		public void onProjectUnloaded(IProject project) throws CoreException {
			if (!CommonCorePlugin.inCloudMode()) {
				return;
			}

			// Removes this project's external-file mirror folder and its exported archives before
			// clients are told the project is gone.
			purgeExternalFileCache(project);
			purgeExportedProjectCache(project);
			CCSServer.pushEvent("projectUnloaded", "name", project.getName());
		}

		@Override
		public void onProjectCreated(ICProjectDescription project)
				throws CoreException {
			if (!CommonCorePlugin.inCloudMode()) {
				return;
			}

			// Runs before encoding so that the pushed attributes already reflect any hex tool or
			// post-build change and the portable path rewrites.
			postProcessNewProject(project);

			// Null means the project has no active build configuration or device, or encoding
			// failed; in that case neither event is pushed.
			JSONObject jsProject = encodeProjectAttributes(project.getProject());
			if (jsProject != null) {
				CCSServer.pushEvent("projectPropertiesChanged", "project",
						jsProject);

				CCSServer.pushEvent("projectCreated", "details",
						encodeProjectNameAndOrigin(project.getProject()));
			}
		}

		@Override
		public void onProjectImported(ICProjectDescription project)
				throws CoreException {
			if (!CommonCorePlugin.inCloudMode()) {
				return;
			}

			postProcessNewProject(project);

			JSONObject jsProject = encodeProjectAttributes(project.getProject());
			if (jsProject != null) {
				CCSServer.pushEvent("projectPropertiesChanged", "project",
						jsProject);

				CCSServer.pushEvent("projectImported", "details",
						encodeProjectNameAndOrigin(project.getProject()));
			}
		}

		/**
		 * projectPropertiesChanged is pushed after every build kind so artifact paths refresh.
		 * projectBuilt follows only for full and incremental builds, so clean and auto builds
		 * report properties alone.
		 */
		@Override
		public void onProjectBuild_Post(ICProjectDescription project,
				int buildKind) throws CoreException {
			if (!CommonCorePlugin.inCloudMode()) {
				return;
			}

			JSONObject jsProject = encodeProjectAttributes(project.getProject());
			if (jsProject != null) {
				CCSServer.pushEvent("projectPropertiesChanged", "project",
						jsProject);

				if (buildKind == IncrementalProjectBuilder.FULL_BUILD
						|| buildKind == IncrementalProjectBuilder.INCREMENTAL_BUILD)
				{
					CCSServer.pushEvent("projectBuilt", "details",
							encodeProjectNameAndOrigin(project.getProject()));
				}
			}
		}
	}

	/**
	 * Returns a new array of the nine command names on each call.
	 */
	@Override
	public String[] getSupportedCommands() {
		return new String[] { CMD__LIST_PROJECT_ATTRIBUTES,
				CMD__LIST_LINKED_RESOURCES, CMD__DELETE_LINKED_RESOURCE,
				CMD__RENAME_LINKED_RESOURCE, CMD__LOCALIZE_PATH,
				CMD__EXCLUDE_FROM_BUILD, CMD__GET_PROJECT_PROPERTIES,
				CMD__MODIFY_PROJECT_PROPERTIES, CMD__EXPORT_PROJECTS };
	}

	/**
	 * Unlike the per-project purges used on unload, this deletes both cache folders outright,
	 * covering every project and the multi-project "projects.zip".
	 */
	@Override
	public void dispose() {
		purgeExternalFileCache();
		purgeExportedProjectCache();
	}

	/**
	 * A command outside the nine names matches no branch, so nothing is pushed on the response.
	 */
	@Override
	public void handle(String command, JSONObject request,
			ServerResponse response) throws Exception {
		if (CMD__LIST_PROJECT_ATTRIBUTES.equals(command)) {
			listProjectAttributes(request, response);
		} else if (CMD__LIST_LINKED_RESOURCES.equals(command)) {
			listLinkedResources(request, response);
		} else if (CMD__DELETE_LINKED_RESOURCE.equals(command)) {
			deleteLinkedResource(request, response);
		} else if (CMD__RENAME_LINKED_RESOURCE.equals(command)) {
			renameLinkedResource(request, response);
		} else if (CMD__LOCALIZE_PATH.equals(command)) {
			localizePath(request, response);
		} else if (CMD__EXCLUDE_FROM_BUILD.equals(command)) {
			excludeFromBuild(request, response);
		} else if (CMD__GET_PROJECT_PROPERTIES.equals(command)) {
			getProjectProperties(request, response);
		} else if (CMD__MODIFY_PROJECT_PROPERTIES.equals(command)) {
			modifyProjectProperties(request, response);
		} else if (CMD__EXPORT_PROJECTS.equals(command)) {
			exportProjects(request, response);
		}
	}

	/**
	 * Projects without an active build configuration or device encode to null and are left out of
	 * "projects". "lastLoadedProject" is added only once the listener has recorded a load.
	 */
	private void listProjectAttributes(JSONObject request,
			ServerResponse response) throws Exception {
		JSONArray jsProjects = new JSONArray();

		for (IProject project : ResourcesPlugin.getWorkspace().getRoot()
				.getProjects()) {
			JSONObject jsProject = encodeProjectAttributes(project);
			if (jsProject != null) {
				jsProjects.put(jsProject);
			}
		}
		response.put("projects", jsProjects);
		if (ProjectStateListener.lastLoadedProject != null) {
			response.put("lastLoadedProject",
					ProjectStateListener.lastLoadedProject.getName());
		}

		response.push();
	}

	/**
	 * Lists a container's direct children in three groups: linked files, linked folders and
	 * virtual folders. For each folder it also ensures that a matching folder exists in the
	 * external-file cache, since folders are reported by their cache path.
	 */
	private void listLinkedResources(JSONObject request,
			ServerResponse response) throws Exception {
		String workspaceRelativePathText = request
				.getString("workspaceRelativePath");

		IPath workspaceRelativePath = Path.fromOSString(workspaceRelativePathText);
		// Clients may send either a workspace path or the cache path that encodeLinkedResource
		// gave a folder. Stripping the prefix makes both name the same resource; for example
		// ".metadata/.externalFiles/proj/lib" becomes "proj/lib".
		if (EXTERNAL_FILE_CACHE_SUBPATH.isPrefixOf(workspaceRelativePath)) {
			// make relative to cache
			workspaceRelativePath = workspaceRelativePath
					.makeRelativeTo(EXTERNAL_FILE_CACHE_SUBPATH);
		}

		final JSONArray jsLinkedFiles = new JSONArray();
		final JSONArray jsLinkedFolders = new JSONArray();
		final JSONArray jsVirtualFolders = new JSONArray();

		try {
			// When the path finds nothing or finds a file, the visitor never runs, and all three
			// arrays are pushed empty.
			final IResource r = ResourcesPlugin.getWorkspace().getRoot()
					.findMember(workspaceRelativePath);
			if (r instanceof IContainer) {
				// Absolute mirror of the container inside the cache; each reported folder gets a
				// subfolder here with the same name.
				final IPath mappedWorkspaceRelativePath = EXTERNAL_FILE_CACHE_SUBPATH
						.append(workspaceRelativePath);
				final IPath cacheLocation = ResourcesPlugin.getWorkspace()
						.getRoot().getLocation()
						.append(mappedWorkspaceRelativePath);

				// DEPTH_ONE visits the container and its direct children only, so returning false
				// just drops that child from the lists; no deeper level is reached either way.
				r.accept(new IResourceVisitor() {
					@Override
					public boolean visit(IResource resource)
							throws CoreException {
						// The container itself is visited first. It is skipped so that only its
						// children are reported.
						if (resource.equals(r)) {
							return true; // children only
						}

						// Virtual resources are reported only when they are folders, because a
						// virtual folder has no file-system location to check for access.
						if (resource.isVirtual()) {
							if (resource.getType() == IResource.FOLDER) {
								JSONObject jsLinkedResource = encodeLinkedResource(resource);
								if (jsLinkedResource != null) {
									jsVirtualFolders.put(jsLinkedResource);
								}

								File targetLocation = cacheLocation.append(
										resource.getName()).toFile();
								// mkdirs runs only when nothing at all exists at that path, so an
								// existing file or folder of the same name is left untouched.
								if (!targetLocation.isFile()
										&& !targetLocation.exists()) {
									targetLocation.mkdirs();
								}
							}
						} else if (resource.isLinked(IResource.CHECK_ANCESTORS)) {
							// A linked child is dropped when it has no local location or when
							// ServerPathResolver reports that location as not accessible.
							if (resource.getLocation() == null) {
								return false;
							}
							if (!ServerPathResolver
									.isAccessible(resource.getLocation())) {
								return false;
							}

							if (resource.getType() == IResource.FOLDER) {
								JSONObject jsLinkedResource = encodeLinkedResource(resource);
								if (jsLinkedResource != null) {
									jsLinkedFolders.put(jsLinkedResource);
								}

								File targetLocation = cacheLocation.append(
										resource.getName()).toFile();
								if (!targetLocation.isFile()
										&& !targetLocation.exists()) {
									targetLocation.mkdirs();
								}
							} else if (resource.getType() == IResource.FILE) {
								// Linked files are reported by an "@workspace" path rather than a
								// cache path, so no cache folder is created for them.
								JSONObject jsLinkedResource = encodeLinkedResource(resource);
								if (jsLinkedResource != null) {
									jsLinkedFiles.put(jsLinkedResource);
								}
							}
						}

						return true;
					}
				}, IResource.DEPTH_ONE, IResource.NONE);
			}
		} catch (CoreException e) {
			// A visiting failure is logged, and whatever the arrays hold so far is still pushed as
			// a normal response.
			CCSServerPlugin.log(e);
		}

		response.put("linkedFiles", jsLinkedFiles);
		response.put("linkedFolders", jsLinkedFolders);
		response.put("virtualFolders", jsVirtualFolders);

		response.push();
	}

	private void deleteLinkedResource(JSONObject request,
			ServerResponse response) throws Exception {
		String virtualPathText = request.getString("virtualPath");

		IPath virtualPath = Path.fromOSString(virtualPathText);
		IPath workspaceRelativePath = null;

		if ("@workspace".equals(virtualPath.segment(0))) {
			workspaceRelativePath = virtualPath.removeFirstSegments(1);
		} else if (EXTERNAL_FILE_CACHE_SUBPATH.isPrefixOf(virtualPath)) {
			workspaceRelativePath = virtualPath
					.makeRelativeTo(EXTERNAL_FILE_CACHE_SUBPATH);
		}

		String error = null;

		if (workspaceRelativePath != null) {
			IResource r = ResourcesPlugin.getWorkspace().getRoot()
					.findMember(workspaceRelativePath);
			if (r != null) {
				if (r.exists()) {
					if (r.isLinked(IResource.CHECK_ANCESTORS)) {
						if (r.isLinked()) {
							// For a link, Eclipse's delete removes the link from the workspace and
							// leaves the target files on disk.
							r.delete(true, null);
						} else {
							error = CCSServerMessages.projectPropertiesHandler_msg_linkedResourceCannotBeDeleted;
						}
					}
				}
			}
		}

		if (error == null) {
			response.pushAcknowledgement();
		} else {
			response.pushError(error);
		}
	}

	/**
	 * Same path forms and outcomes as deleteLinkedResource. The new name is cut to its last
	 * segment, so "a/b/c.txt" becomes "c.txt" and the resource can only be renamed within its own
	 * parent.
	 */
	private void renameLinkedResource(JSONObject request,
			ServerResponse response) throws Exception {
		String virtualPathText = request.getString("virtualPath");
		String newNameText = request.getString("newName");

		IPath virtualPath = Path.fromOSString(virtualPathText);
		IPath newName = Path.fromOSString(Path.fromOSString(newNameText)
				.lastSegment());
		IPath workspaceRelativePath = null;

		if ("@workspace".equals(virtualPath.segment(0))) {
			workspaceRelativePath = virtualPath.removeFirstSegments(1);
		} else if (EXTERNAL_FILE_CACHE_SUBPATH.isPrefixOf(virtualPath)) {
			workspaceRelativePath = virtualPath
					.makeRelativeTo(EXTERNAL_FILE_CACHE_SUBPATH);
		}

		String error = null;

		if (workspaceRelativePath != null) {
			IResource r = ResourcesPlugin.getWorkspace().getRoot()
					.findMember(workspaceRelativePath);
			if (r != null) {
				if (r.exists()) {
					if (r.isLinked(IResource.CHECK_ANCESTORS)) {
						if (r.isLinked()) {
							// A relative destination is resolved against the resource's parent.
							// SHALLOW moves the link itself rather than the contents of its
							// target.
							r.move(newName, IResource.SHALLOW, null);
						} else {
							error = CCSServerMessages.projectPropertiesHandler_msg_linkedResourceCannotBeRenamed;
						}
					}
				}
			}
		}

		if (error == null) {
			response.pushAcknowledgement();
		} else {
			response.pushError(error);
		}
	}

	private void localizePath(JSONObject request, ServerResponse response)
			throws Exception {
		String externalPathText = request.getString("externalPath");
		IPath externalPath = Path.fromOSString(externalPathText);

		String localizedPath = null;
		String fileSystemPath = null;

		// Only existing files are handled here; folders or missing resources leave localizedPath
		// null.
		if ("@workspace".equals(externalPath.segment(0))) {
			IPath workspaceRelativePath = externalPath.removeFirstSegments(1);
			IResource r = ResourcesPlugin.getWorkspace().getRoot()
					.findMember(workspaceRelativePath);
			if (r instanceof IFile) {
				if (r.exists()) {
					if (!r.isLinked(IResource.CHECK_ANCESTORS)) {
						// Actual file - return workspace-relative path
						localizedPath = r.getFullPath().makeRelative()
								.toString();
					} else {
						// Inside link - copy and return cache path
						IPath cachedFileLocation = cacheExternalFile(r
								.getLocation());
						if (cachedFileLocation != null) {
							localizedPath = cachedFileLocation.toString();
							fileSystemPath = ServerPathResolver.encodePath(r
									.getLocation());
						}
					}
				}
			}
		} else // not a virtual path - copy and return cache path
		{
			// The client's encoded path is decoded to a local one first; a null or inaccessible
			// result leaves localizedPath null and omits fileSystemPath.
			IPath cachedFileLocation = cacheExternalFile(ServerPathResolver
					.decodePath(externalPathText));
			if (cachedFileLocation != null) {
				localizedPath = cachedFileLocation.toString();
				fileSystemPath = ServerPathResolver.encodePath(externalPathText);
			}
		}

		response.put("localizedPath", localizedPath);
		if (fileSystemPath != null) {
			response.put("fileSystemPath", fileSystemPath);
		}

		response.push();
	}

	/**
	 * Paths are workspace-relative. Missing resources and projects without an active build
	 * configuration are skipped. A resource is changed only when its current exclusion differs
	 * from the requested one, so repeating a request changes nothing.
	 */
	private void excludeFromBuild(JSONObject request, ServerResponse response)
			throws Exception {
		JSONArray pathsJson = request.getJSONArray("paths");
		boolean exclude = request.getBoolean("exclude");

		// Insertion-ordered set so each project is saved once, in the order its first path
		// appeared.
		Set<IProject> modifiedProjects = new LinkedHashSet<IProject>();

		for (int i = 0; i < pathsJson.length(); ++i) {
			IPath path = Path.fromOSString(pathsJson.getString(i));
			IResource r = ResourcesPlugin.getWorkspace().getRoot()
					.findMember(path);
			if (r != null) {
				if (r.exists()) {
					IProject project = r.getProject();
					IConfiguration configuration = CTIProjectCoreUtils
							.getActiveBuildConfiguration(project);
					if (configuration != null) {
						if (CTIProjectCoreUtils.isExcludedFromBuild(r) != exclude) {
							CTIProjectCoreUtils.excludeFromBuild(r,
									configuration, exclude);
							modifiedProjects.add(project);
						}
					}
				}
			}
		}

		// if any modifications occurred, persist them
		for (IProject project : modifiedProjects) {
			// Saving runs after the loop, so a project touched by many paths is written once. Core
			// settings are updated before the build info is saved.
			ManagedBuildManager.updateCoreSettings(project);
			ManagedBuildManager.saveBuildInfo(project, true);
		}

		response.pushAcknowledgement();
	}

	/**
	 * getProject returns a handle even for unknown names, so existence is checked; an unknown
	 * project or one whose encoding is null yields a response without "project".
	 */
	private void getProjectProperties(JSONObject request,
			ServerResponse response) throws Exception {
		String projectNameText = request.getString("projectName");

		IProject project = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(projectNameText);
		if (project.exists()) {
			JSONObject jsProject = encodeProjectProperties(project);
			if (jsProject != null) {
				response.put("project", jsProject);
			}
		}

		response.push();
	}

	/**
	 * Changes the connection only when the project's device is a real device whose target lists a
	 * connection whose name exactly matches the request; the first match is applied. An event is
	 * pushed only after a change, and the request is always acknowledged.
	 */
	private void modifyProjectProperties(JSONObject request,
			ServerResponse response) throws Exception {
		String projectNameText = request.getString("projectName");
		String connectionName = request.optString("connection");

		boolean changesMade = false;

		IProject project = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(projectNameText);
		if (project.exists()) {
			if (connectionName != null) {
				Device device = ProjectCoreUtils.getDevice(project);
				if (device != null) {
					if (device.isReal()) {
						RealDevice realDevice = (RealDevice) device;
						Target target = realDevice.getTarget();
						for (SystemSetupWriter.SetupItem supportedConnection : target
								.getSupportedConnections()) {
							if (supportedConnection.name.equals(connectionName)) {
								ProjectCoreUtils.setConnection(project,
										supportedConnection);
								changesMade = true;
								break;
							}
						}
					}
				}
			}
		}

		if (changesMade) {
			JSONObject jsProject = encodeProjectAttributes(project);
			if (jsProject != null) {
				CCSServer.pushEvent("projectPropertiesChanged", "project",
						jsProject);
			}
		}

		response.pushAcknowledgement();
	}

	/**
	 * Existing projects are refreshed from disk before export so that files changed outside the
	 * workspace are included. Names that do not exist are skipped, and repeated names collapse in
	 * the set.
	 */
	private void exportProjects(JSONObject request, ServerResponse response)
			throws Exception {
		JSONArray projectNamesJson = request.getJSONArray("projectNames");
		boolean includeReferencedProjects = request
				.optBoolean("includeReferencedProjects");

		Set<IProject> projects = new LinkedHashSet<IProject>();
		for (int i = 0; i < projectNamesJson.length(); ++i) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot()
					.getProject(projectNamesJson.getString(i));
			if (project.exists()) {
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
				projects.add(project);
			}
		}

		String archiveFileName = "projects.zip";
		// The archive takes the project's name only when exactly one name was sent and it exists.
		// For example ["blinky"] gives "blinky.zip", while ["a","a"] has length 2 and gives
		// "projects.zip".
		if (projectNamesJson.length() == 1 && projects.size() == 1) {
			archiveFileName = projects.iterator().next().getName() + ".zip";
		}

		if (!projects.isEmpty()) {
			IPath workspaceRelativeArchiveFilePath = EXPORTED_PROJECT_CACHE_SUBPATH
					.append(archiveFileName);
			File archiveFile = ResourcesPlugin.getWorkspace().getRoot()
					.getLocation()
					.append(workspaceRelativeArchiveFilePath).toFile();
			// A previous archive of the same name is deleted so that the exporter writes a fresh
			// file.
			if (archiveFile.exists()) {
				archiveFile.delete();
			}
			if (!archiveFile.getParentFile().exists()) {
				archiveFile.getParentFile().mkdirs();
			}

			new ProjectExporter(projects, archiveFile,
					includeReferencedProjects).run();
			// The client receives the workspace-relative archive path; when none of the names
			// exist, no archive is written and "archiveFile" is absent.
			response.put("archiveFile", workspaceRelativeArchiveFilePath
					.toString());
		}

		response.push();
	}

	/**
	 * Origin falls back to "workspace" when the project has none; any JSON failure is logged and
	 * yields null.
	 */
	private static JSONObject encodeProjectNameAndOrigin(IProject project) {
		String origin = CCSProjectSettings.getOrigin(project);
		if (origin == null) {
			origin = "workspace";
		}

		try {
			JSONObject jsOrigin = new JSONObject();
			jsOrigin.put("name", project.getName());
			jsOrigin.put("origin", origin);
			return jsOrigin;
		} catch (Exception x) {
			CCSServerPlugin.log(x);
			return null;
		}
	}

	/**
	 * Builds the summary used by listProjectProperties and by the pushed events. It returns null
	 * when there is no active build configuration or device, or when any step throws, in which
	 * case the error is logged.
	 */
	private static JSONObject encodeProjectAttributes(IProject project) {
		IConfiguration configuration = CTIProjectCoreUtils
				.getActiveBuildConfiguration(project);
		if (configuration == null) {
			return null;
		}

		Device device = ProjectCoreUtils.getDevice(configuration);
		if (device == null) {
			return null;
		}

		IPath buildArtifactLocation = CTIProjectCoreUtils
				.getBuildArtifactLocation(configuration);
		// For external-makefile Energia sketches, the build artifact comes from the primary sketch
		// resource when one exists, replacing the configuration's location.
		if (EnergiaProjectUtils
				.isEnergiaSketchProject_externalMakefileBased(project)) {
			SketchResource primarySketch = SketchResource.getInstance(project);
			if (primarySketch != null) {
				buildArtifactLocation = primarySketch.getBuildArtifactLocation();
			}
		}

		try {
			JSONObject jsProject = new JSONObject();
			jsProject.put("name", project.getName());
			jsProject.put("isCCSProject", ProjectCoreUtils
					.isCCSProject(project));
			jsProject.put("isEnergiaSketch", EnergiaProjectUtils
					.isEnergiaSketchProject(project));
			jsProject.put("isEnergiaLibrary", EnergiaProjectUtils
					.isEnergiaLibraryProject(project));
			jsProject.put("deviceFamily", device.getISAFamily().toCommonType()
					.toString());
			jsProject.put("deviceId", device.getId());
			jsProject.put("deviceName", device.getName());
			jsProject.put("deviceVariant", device.toCommonType().toString());

			SystemSetupWriter.SetupItem connection = ProjectCoreUtils
					.getConnection(project);
			// The connection is shown only when ContentFilter allows it for this device. Its id is
			// the connection file name without folders or extension, so "conn/Foo.xml" gives
			// "Foo".
			if (connection != null
					&& ContentFilter.shouldShowConnection(connection, device)) {
				jsProject.put("connectionId", Path.fromOSString(
						connection.fileName).removeFileExtension()
						.lastSegment());
				jsProject.put("connectionName", connection.name);
			}

			IPath ccxmlFilePath = TargetConfigurationManager.INSTANCE
					.getActiveTargetConfiguration(project);
			// The target configuration is reported relative to the project folder, and only when
			// the file exists on disk.
			if (ccxmlFilePath != null && ccxmlFilePath.toFile().isFile()) {
				jsProject.put("targetConfiguration", ccxmlFilePath
						.makeRelativeTo(project.getLocation()).toString());
			}

			JSONArray jsConfigurations = new JSONArray();
			for (IConfiguration c : CTIProjectCoreUtils.getManagedProject(
					project).getConfigurations()) {
				jsConfigurations.put(c.getName());
			}
			jsProject.put("buildConfigurations", jsConfigurations);

			final JSONArray jsExcludedFromBuild = new JSONArray();
			// Walks the whole project. A resource whose name starts with "." is skipped together
			// with its subtree. An excluded resource is listed even when it is a generated folder,
			// but generated folders are not descended.
			project.accept(new IResourceVisitor() {
				@Override
				public boolean visit(IResource r) throws CoreException {
					if (r.getName().startsWith(".")) {
						return false; // just auxiliary resources
					}

					if (CTIProjectCoreUtils.isExcludedFromBuild(r)) {
						jsExcludedFromBuild.put(r.getProjectRelativePath()
								.toString());
					}

					if (r.getType() == IResource.FILE) {
						return false; // don't need to descend into files
					}

					if (CTIProjectCoreUtils.isGeneratedResource(r)) {
						return false; // don't need to descend into generated
										// folders
					}

					return true;
				}
			});
			jsProject.put("excludedFromBuild", jsExcludedFromBuild);

			// Paths are reported only for artifacts that currently exist as files, so they
			// disappear until the next successful build.
			if (buildArtifactLocation != null
					&& buildArtifactLocation.toFile().isFile()) {
				jsProject.put("buildArtifact", buildArtifactLocation
						.makeRelativeTo(project.getLocation()).toString());
			}

			ICommonTypes.DeviceFamily deviceFamily = device.getISAFamily()
					.toCommonType();
			// Hex-built devices are all MSP430 parts plus ARM parts named "Tiva " or "Stellaris "
			// followed by more text. For example "Tiva TM4C123GH6PM" matches, while "TivaC" does
			// not, because whitespace must follow the word.
			if (deviceFamily == ICommonTypes.DeviceFamily.MSP430
					|| (deviceFamily == ICommonTypes.DeviceFamily.ARM && device
							.getName().matches("(?:Tiva|Stellaris)\\s.*"))) // hex-built
																			// devices
			{
				String postBuildArtifact = null;

				// if HEX is active, figure out its output reference
				ITool hexTool = CTIProjectCoreUtils.getHexTool(configuration
						.getToolChain());
				if (hexTool != null) {
					IOption optToolEnable = ProjectCoreUtils
							.getToolEnableOption(hexTool);
					if (optToolEnable != null
							&& (Boolean) optToolEnable.getValue()) {
						IOption optOutputFile = ProjectCoreUtils
								.getOutputFileOption(hexTool);
						// The output name comes from the hex tool's own output option only when
						// the tool itself holds that option; otherwise the provider's default name
						// for the tool is used.
						if (optOutputFile != null
								&& optOutputFile.getOptionHolder() == hexTool) {
							postBuildArtifact = CTIProjectCoreUtils
									.unquote((String) optOutputFile.getValue());
						} else {
							postBuildArtifact = HexOutputNameProvider
									.getDefaultOutputFileName(hexTool);
						}
					}
				}

				if (postBuildArtifact == null) {
					// still can't figure it out - try the legacy method
					postBuildArtifact = HexOutputNameProvider
							.getLegacyOutputFileName(configuration);
				}

				// Macros in the name are expanded against the configuration, and the result is
				// resolved under the build directory. It is reported only if that file exists.
				if (postBuildArtifact != null && !postBuildArtifact.isEmpty()) {
					postBuildArtifact = CTIProjectCoreUtils.expandMacros(
							postBuildArtifact, configuration);
					IPath postBuildArtifactLocation = CTIProjectCoreUtils
							.getBuildDirectory(configuration).append(
									Path.fromOSString(postBuildArtifact));
					if (postBuildArtifactLocation.toFile().isFile()) {
						jsProject.put("postBuildArtifact",
								postBuildArtifactLocation.makeRelativeTo(
										project.getLocation()).toString());
					}
				}
			} else {
				// For other devices, the post-build artifact is the main build artifact itself.
				if (buildArtifactLocation != null
						&& buildArtifactLocation.toFile().isFile()) {
					jsProject.put("postBuildArtifact", buildArtifactLocation
							.makeRelativeTo(project.getLocation()).toString());
				}
			}

			return jsProject;
		} catch (Exception x) {
			CCSServerPlugin.log(x);
			return null;
		}
	}

	/**
	 * Detail view for getProjectProperties. It returns null on the same conditions as
	 * encodeProjectAttributes, and connection data appears only for real devices.
	 */
	private static JSONObject encodeProjectProperties(IProject project) {
		IConfiguration configuration = CTIProjectCoreUtils
				.getActiveBuildConfiguration(project);
		if (configuration == null) {
			return null;
		}

		Device device = ProjectCoreUtils.getDevice(configuration);
		if (device == null) {
			return null;
		}

		try {
			JSONObject jsProject = new JSONObject();
			jsProject.put("name", project.getName());
			jsProject.put("deviceFamily", device.getISAFamily().toCommonType()
					.toString());
			jsProject.put("deviceName", device.getName());

			if (device.isReal()) {
				RealDevice realDevice = (RealDevice) device;
				Target target = realDevice.getTarget();

				Set<SystemSetupWriter.SetupItem> supportedConnections = target
						.getSupportedConnections();
				// Only connections that ContentFilter shows for this device are kept, in the
				// target's order. The supported, default and current entries are all omitted when
				// none survive.
				Set<SystemSetupWriter.SetupItem> supportedConnections_filtered = new LinkedHashSet<SystemSetupWriter.SetupItem>();
				for (SystemSetupWriter.SetupItem supportedConnection : supportedConnections) {
					if (ContentFilter.shouldShowConnection(
							supportedConnection, device)) {
						supportedConnections_filtered.add(supportedConnection);
					}
				}

				if (!supportedConnections_filtered.isEmpty()) {
					JSONArray jsSupportedConnections = new JSONArray();
					for (SystemSetupWriter.SetupItem supportedConnection : supportedConnections_filtered) {
						jsSupportedConnections.put(supportedConnection.name);
					}
					jsProject.put("supportedConnections",
							jsSupportedConnections);

					// The default is picked from the filtered set, and the result is checked
					// against the filter again before it is reported.
					SystemSetupWriter.SetupItem defaultConnection = target
							.pickDefaultConnection(supportedConnections_filtered);
					if (defaultConnection != null
							&& ContentFilter.shouldShowConnection(
									defaultConnection, device)) {
						jsProject.put("defaultConnection",
								defaultConnection.name);
					}

					SystemSetupWriter.SetupItem connection = ProjectCoreUtils
							.getConnection(project);
					if (connection != null
							&& ContentFilter.shouldShowConnection(connection,
									device)) {
						jsProject.put("connectionName", connection.name);
					}
				}

			}

			// Two codegen versions are reported from getCodegenVersion called with different flag
			// arguments; each is omitted when null.
			Version toolVersion = ProjectCoreUtils.getCodegenVersion(
					configuration, false);
			if (toolVersion != null) {
				jsProject
						.put("toolVersion", toolVersion.toDisplayString(true));
			}

			Version effectiveToolVersion = ProjectCoreUtils.getCodegenVersion(
					configuration, true, true);
			if (effectiveToolVersion != null) {
				jsProject.put("effectiveToolVersion", effectiveToolVersion
						.toDisplayString(true));
			}

			JSONArray jsTools = new JSONArray();

			// Only enabled tools are listed. Local paths inside each tool's flag string are
			// rewritten by ServerPathResolver.encodeAllPathOccurrences, matching the encoded paths
			// used elsewhere in responses.
			for (ITool tool : configuration.getTools()) {
				if (!ProjectCoreUtils.isToolEnabled(tool)) {
					continue;
				}

				JSONObject jsTool = new JSONObject();

				jsTool.put("name", tool.getName());
				jsTool.put("buildFlags", ServerPathResolver
						.encodeAllPathOccurrences(tool
								.getToolCommandFlagsString(null, null)));

				jsTools.put(jsTool);
			}
			jsProject.put("tools", jsTools);

			return jsProject;
		} catch (Exception x) {
			CCSServerPlugin.log(x);
			return null;
		}
	}

	private static JSONObject encodeLinkedResource(IResource resource) {
		JSONObject jsLinkedResource = new JSONObject();

		try {
			IPath workspaceRelativePath = resource.getFullPath()
					.makeRelative();
			String encodedPath = null;
			if (resource.getType() == IResource.FILE) {
				encodedPath = Path.fromOSString("@workspace")
						.append(workspaceRelativePath).toString();
			} else // used as target folders for file copies
			{
				encodedPath = EXTERNAL_FILE_CACHE_SUBPATH.append(
						workspaceRelativePath).toString();
			}

			jsLinkedResource.put("name", resource.getName());
			jsLinkedResource.put("path", encodedPath);

			return jsLinkedResource;
		} catch (JSONException e) {
			// shouldn't happen
			return null;
		}
	}

	/**
	 * Copies a local file into the cache and returns its workspace-relative cache path, or null
	 * when the path is null, inaccessible or the copy leaves no file. The copy is named by the hex
	 * form of the path's hashCode, directly under the cache folder; a hash of 255 gives
	 * ".metadata/.externalFiles/ff".
	 */
	private static IPath cacheExternalFile(IPath externalPath)
			throws CoreException {
		if (externalPath == null) {
			return null;
		}
		if (!ServerPathResolver.isAccessible(externalPath)) {
			return null;
		}

		IPath mappedWorkspaceRelativePath = EXTERNAL_FILE_CACHE_SUBPATH
				.append(Integer.toHexString(externalPath.hashCode()));
		IPath cachedFileLocation = ResourcesPlugin.getWorkspace().getRoot()
				.getLocation().append(mappedWorkspaceRelativePath);
		File targetLocation = cachedFileLocation.toFile();

		// A file already cached under that name is reused without copying again.
		if (!targetLocation.isFile()) {
			if (!targetLocation.getParentFile().exists()) {
				targetLocation.getParentFile().mkdirs();
			}

			URI locationURI = externalPath.toFile().toURI();
			URI targetLocationURI = targetLocation.toURI();
			EFS.getStore(locationURI).copy(EFS.getStore(targetLocationURI),
					EFS.NONE, null);
		}

		if (targetLocation.isFile()) {
			// Marked read-only once present, on both fresh and reused copies.
			targetLocation.setReadOnly();
			return mappedWorkspaceRelativePath;
		} else {
			return null;
		}
	}

	/**
	 * Deletes only the mirror folder named after the project. The hash-named copies made by
	 * cacheExternalFile sit directly in the cache folder and are removed only by the no-argument
	 * overload.
	 */
	private static void purgeExternalFileCache(IProject project) {
		File cacheDirectory = ResourcesPlugin.getWorkspace().getRoot()
				.getLocation().append(EXTERNAL_FILE_CACHE_SUBPATH)
				.append(project.getName()).toFile();
		if (cacheDirectory.exists()) {
			CTIProjectCoreUtils.delete(cacheDirectory);
		}
	}

	private static void purgeExternalFileCache() {
		File cacheDirectory = ResourcesPlugin.getWorkspace().getRoot()
				.getLocation().append(EXTERNAL_FILE_CACHE_SUBPATH).toFile();
		if (cacheDirectory.exists()) {
			CTIProjectCoreUtils.delete(cacheDirectory);
		}
	}

	/**
	 * Removes both the ".zip" and ".tar" archive named after the project; the multi-project
	 * "projects.zip" is left for dispose.
	 */
	private static void purgeExportedProjectCache(IProject project) {
		File cacheFile = ResourcesPlugin
				.getWorkspace()
				.getRoot()
				.getLocation()
				.append(EXPORTED_PROJECT_CACHE_SUBPATH)
				.append(project.getName() + ".zip").toFile();
		if (cacheFile.exists()) {
			CTIProjectCoreUtils.delete(cacheFile);
		}

		cacheFile = ResourcesPlugin
				.getWorkspace()
				.getRoot()
				.getLocation()
				.append(EXPORTED_PROJECT_CACHE_SUBPATH)
				.append(project.getName() + ".tar").toFile();
		if (cacheFile.exists()) {
			CTIProjectCoreUtils.delete(cacheFile);
		}
	}

	private static void purgeExportedProjectCache() {
		File cacheDirectory = ResourcesPlugin.getWorkspace().getRoot()
				.getLocation().append(EXPORTED_PROJECT_CACHE_SUBPATH).toFile();
		if (cacheDirectory.exists()) {
			CTIProjectCoreUtils.delete(cacheDirectory);
		}
	}

	/**
	 * Prepares a newly created or imported project. It first ensures a hex step exists, then
	 * rewrites the origin, user path variables and build macros into portable form, saving the
	 * project description once and only if a macro changed. Failures in either loop are logged and
	 * the remaining steps still run.
	 */
	private static void postProcessNewProject(
			ICProjectDescription projectDescription) {
		IProject project = projectDescription.getProject();

		ensureProjectHexToolEnabled(project);

		// make sure the project origin field uses portable path
		String origin = CCSProjectSettings.getOrigin(project);
		if (origin != null) {
			CCSProjectSettings.setOrigin(project, ServerPathResolver
					.encodePath(origin), true);
		}

		// make sure all eligible project path variable bindings use portable
		// path
		IPathVariableManager pathVars = project.getPathVariableManager();
		IPathVariableManager workspacePathVars = ResourcesPlugin.getWorkspace()
				.getPathVariableManager();
		try {
			for (String varName : pathVars.getPathVariableNames()) {
				// Only user-defined variables are considered. One whose value equals the workspace
				// variable of the same name is left alone, and one is rewritten only when
				// makePortable actually changes its value.
				if (pathVars.isUserDefined(varName)) {
					// compare with the corresponding workspace path variable --
					// don't touch if the newly created value is the same as
					// workspace's
					URI uriVarValue = pathVars.getURIValue(varName);
					if (!uriVarValue.equals(workspacePathVars
							.getURIValue(varName))) {
						IPath varValue = CTIProjectCoreUtils.asPath(uriVarValue);
						IPath portableVarValue = ServerPathResolver
								.makePortable(varValue);
						if (!portableVarValue.equals(varValue)) {
							pathVars.setURIValue(varName,
									CTIProjectCoreUtils.asURI(portableVarValue));
						}
					}
				}
			}
		} catch (CoreException cx) {
			CCSServerPlugin.log(cx);
		}

		// make sure all eligible project macro bindings (per configuration) use
		// portable path
		IUserVarSupplier buildVarSupplier = CCorePlugin.getUserVarSupplier();
		try {
			boolean changesMade = false;
			for (ICConfigurationDescription configDescription : projectDescription
					.getConfigurations()) {
				for (ICdtVariable macro : buildVarSupplier
						.getMacros(configDescription)) {
					// Text and path macros are checked, and all other value types are skipped. A
					// changed value is written back through createMacro with the same name and
					// type for that configuration.
					switch (macro.getValueType()) {
					case ICdtVariable.VALUE_TEXT:
					case ICdtVariable.VALUE_PATH_FILE:
					case ICdtVariable.VALUE_PATH_DIR:
					case ICdtVariable.VALUE_PATH_ANY: {
						String varName = macro.getName();
						IPath varValue = CTIProjectCoreUtils.asPath(macro
								.getStringValue());
						IPath portableVarValue = ServerPathResolver
								.makePortable(varValue);
						if (portableVarValue.equals(varValue)) {
							break;
						}

						buildVarSupplier.createMacro(varName,
								macro.getValueType(),
								portableVarValue.toString(), configDescription);

						changesMade = true;
					}
						break;

					default:
						break;
					}
				}
			}

			// The description is stored once, after every configuration is processed, and only
			// when at least one macro was rewritten.
			if (changesMade) {
				CoreModel.getDefault().setProjectDescription(project,
						projectDescription);
			}
		} catch (CoreException cx) {
			CCSServerPlugin.log(cx);
		}
	}

	/*
	 * For executable projects that have neither a post-build step nor an
	 * enabled hex tool, enable the hex tool or add a hex post-build step,
	 * whichever is applicable.
	 */
	private static void ensureProjectHexToolEnabled(IProject project) {
		IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
		Device device = ProjectCoreUtils.getDevice(project);
		ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(project);
		OutputTypeReference outputType = CTIProjectCoreUtils.getOutputType(project);

		// Any missing configuration, device, tool chain or output type, or an output that is not
		// an executable, ends the method without changes.
		if (configuration == null || device == null || toolChain == null || outputType == null) {
			return;
		}
		if (!outputType.isSubTypeOf(OutputType.EXECUTABLE)) {
			return;
		}

		boolean isPostBuildStepSet = false, isHexToolEnabled = false;

		String postBuildStep = configuration.getPostbuildStep();
		// An empty post-build string counts as unset.
		if (postBuildStep != null && !postBuildStep.isEmpty()) {
			isPostBuildStepSet = true;
		}

		ITool hexTool = CTIProjectCoreUtils.getHexTool(configuration.getToolChain());
		if (hexTool != null) {
			IOption optToolEnable = ProjectCoreUtils.getToolEnableOption(hexTool);
			if (optToolEnable != null && (Boolean) optToolEnable.getValue()) {
				isHexToolEnabled = true;
			}
		}

		if (isPostBuildStepSet || isHexToolEnabled) {
			return; // there is at least one step already set up; assume it is
					// properly configured and be done.
		}

		// Neither a post-build step nor the HEX tool is enabled.
		// Enable the HEX tool or insert an appropriate post-build step,
		// whichever is applicable
		ProjectModifier.CCSProjectModificationCommand cmd = new ProjectModifier.CCSProjectModificationCommand(project);
		boolean runModificationCommand = false;
		String hexToolOptions = CreateProjectHandler.composeHexToolOptions(device, toolChain);

		// The hex tool is enabled only when CreateProjectHandler gives hex options and the chain
		// has a hex tool. If both exist but the tool has no enable option, nothing is changed.
		// Otherwise a composed post-build step is used when one is available.
		if (hexToolOptions != null && hexTool != null) {
			IOption optToolEnable = ProjectCoreUtils.getToolEnableOption(hexTool);
			if (optToolEnable != null && !((Boolean) optToolEnable.getValue())) {
				// If here then hexTool is currently disabled.
				cmd.enableHexTool = true;
				cmd.setHexBuildOptions(hexToolOptions);
				runModificationCommand = true;
			}
		} else {
			String hexPostBuildStep = CreateProjectHandler.composeHexPostBuildStep(device, toolChain);
			if (hexPostBuildStep != null) {
				cmd.setPostBuildStep(hexPostBuildStep, null);
				runModificationCommand = true;
			}
		}

		// Execute modification commands
		if (runModificationCommand) {
			try {
				CommonServiceCallback callback = new CommonServiceCallback(2);
				ProjectModifier.INSTANCE.modifyCCSProject(cmd, callback);
				// An ERROR severity on the callback's status is turned into a CoreException so it
				// is logged the same way as a thrown failure; the project is left as the modifier
				// left it.
				if (callback.getMultiStatus().getSeverity() == IStatus.ERROR)
					throw new CoreException(callback.getMultiStatus());
			} catch (CoreException cx) {
				CCSServerPlugin.log(cx);
			}
		}
	}
}
