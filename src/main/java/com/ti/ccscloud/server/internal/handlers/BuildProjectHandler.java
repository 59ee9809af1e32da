package com.ti.ccscloud.server.internal.handlers;

import com.ti.ccscloud.server.internal.CCSServerMessages;
import com.ti.ccscloud.server.internal.CCSServerPlugin;
import com.ti.ccscloud.server.internal.core.BufferingBuildConsole;
import com.ti.ccscloud.server.internal.core.ServerPathResolver;
import com.ti.ccscloud.server.internal.events.IServerRequestHandler;
import com.ti.ccscloud.server.internal.events.ServerResponse;
import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.ccstudio.project.core.internal.build.CCSGmakeLauncher;
import com.ti.ccstudio.project.core.services.ProjectBuilder;
import com.ti.ccstudio.project.core.services.ProjectBuilder.BuildType;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.internal.build.BuildSecurityPolicy;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildProjectHandler implements IServerRequestHandler {

	private static final String CMD__BUILD_PROJECTS = "buildProjects";
	private static final String STR__EMPTY = "";

	/** Maps build job to all affected projects (could be multiple per job) */
	private final Map<Job, Set<IProject>> buildJobsInProgress = 
	                Collections.synchronizedMap(new LinkedHashMap<Job, Set<IProject>>()); // keep insertion order

	@Override
	public String[] getSupportedCommands() {
		return new String[] { CMD__BUILD_PROJECTS };
	}

	@Override
	public void dispose() {
		
		// copy map for use in the thread below
		final Map<Job, Set<IProject>> buildJobsInProgress_copy;
		// Iterating a synchronized map needs its lock, and build jobs remove themselves from it
		// concurrently; the copy lets the kill thread iterate without holding that lock.
		synchronized (buildJobsInProgress) {
			buildJobsInProgress_copy = new LinkedHashMap<>(buildJobsInProgress);
		}
		
		if (!buildJobsInProgress_copy.isEmpty()) { //build(s) still running
			// spawn a thread to kill the build(s)
			final Thread t = new Thread() {
				@Override
				public void run() {
					for (Map.Entry<Job, Set<IProject>> e : buildJobsInProgress_copy.entrySet()) {
						final Job buildJob = e.getKey();
						final Set<IProject> projects = e.getValue();
						// request hard kill for build job
						for (final IProject project : projects) {
							// Every project of a job gets a hard kill request before that job is
							// cancelled and joined; an interrupt while joining moves on to the
							// next job.
							CCSGmakeLauncher.requestHardKill(project, STR__EMPTY);
						}
						// Just unconditionally cancel build job.
						try { 
							buildJob.cancel();
							buildJob.join();
						} catch (final InterruptedException e2) {
							// ignore and keep iterating to clean up all build jobs
						}
					}

				}
			};
			// The wait grows with the job count: three jobs allow 30,000 ms. If it runs out,
			// dispose returns while the thread keeps cancelling.
			try {
				t.start();
				/** wait up to 10 sec per build job for the thread spawned above to finish */
				t.join(10000 * buildJobsInProgress_copy.size());
			} catch (final InterruptedException e) {
				// stop waiting
			}
		}
	}

	@Override
	public void handle(final String command, final JSONObject request, final ServerResponse response)
	                throws Exception {
		// Other commands get no response.
		if (CMD__BUILD_PROJECTS.equals(command))
			buildProjects(request, response);
	}

	private void buildProjects(final JSONObject request, final ServerResponse response) throws Exception {
		final JSONArray projectNames = request.getJSONArray("projectNames"); //$NON-NLS-1$
		// A missing buildType gives an empty string, which, like any value other than clean or
		// full, means an incremental build.
		final String buildType = request.optString("buildType");
		final Set<IProject> projects = new LinkedHashSet<>();

		for (int i = 0; i < projectNames.length(); ++i) {
			final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectNames.getString(i));
			if (!project.exists())
				continue;
			
			project.refreshLocal(IResource.DEPTH_INFINITE, null); //sync project with fs...
			
			// The first project that fails the scan aborts the whole request: nothing is built and
			// the error names the project and its code. Names of projects that do not exist were
			// skipped silently above.
			final int errorCode = isSecureForBuild(project);
			if (errorCode != 0) {
				final String error = NLS.bind(CCSServerMessages.buildProjectHandler_msg_projectNotSecure, project.getName(), errorCode);
				CCSServerPlugin.log(CCSServerPlugin.createStatus(IStatus.ERROR, 0, error, null));
				response.pushError(error);
				return;
			}
			projects.add(project);
		}
		
		final ProjectBuilder.ProjectBuildCommand cmd = new ProjectBuilder.ProjectBuildCommand(projects);
		if ("clean".equals(buildType)) //$NON-NLS-1$
			cmd.buildType = BuildType.CLEAN;
		else if ("full".equals(buildType)) //$NON-NLS-1$
			cmd.buildType = BuildType.FULL;
		else
			cmd.buildType = BuildType.INCREMENTAL;

		final AtomicBoolean buildInProgress = new AtomicBoolean(true);
		final Job buildJob = new Job(STR__EMPTY) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				try {
					ProjectBuilder.INSTANCE.buildProjects(cmd, null);
				} catch (final CoreException x) {
					CCSServerPlugin.log(x);
				} finally {
					// Both happen in finally, so the output loop ends and the map entry goes away
					// even when the build throws.
					buildJobsInProgress.remove(this);
					buildInProgress.set(false);
				}
				return Status.OK_STATUS;
			}
		};

		final Job outputJob = new Job(STR__EMPTY) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				try {
					// Polling ends only when the build job clears the flag; an interrupted sleep
					// just starts the next poll.
					while (buildInProgress.get()) {
						final JSONArray jsOutputs = encodeOutputs(projects);
						if (jsOutputs.length() != 0) {
							response.put("outputs", jsOutputs); //$NON-NLS-1$
							response.pushIncrement();
						}
						try {
							// if there is something to return to client, poll for the next increment sooner
							Thread.sleep(jsOutputs.length() != 0 ? 100 : 300);
						} catch (final InterruptedException e) {
						}
					}
					// A last read after the build ends picks up output written after the final
					// poll, and push sends it as the closing response.
					response.put("outputs", encodeOutputs(projects)); //$NON-NLS-1$
					response.push();
				} catch (final JSONException x) {
					CCSServerPlugin.log(x);
				}
				return Status.OK_STATUS;
			}
		};

		// collect the set of affected projects
		final Set<IProject> affectedProjects = new LinkedHashSet<>();
		// Non-clean builds report referenced projects as affected too; a clean reports only the
		// requested ones.
		if (cmd.buildType != BuildType.CLEAN) {
			for (final IProject project : projects) {
				affectedProjects.addAll(collectReferencedProjects(project));
			}
		} else { // on clean, don't traverse references, just return that list
			affectedProjects.addAll(projects);
		}
		final JSONArray jsAffectedProjects = new JSONArray();
		for (final IProject p : affectedProjects) {
			jsAffectedProjects.put(p.getName());
		}
		response.put("affectedProjects", jsAffectedProjects);
		response.pushIncrement();
		
		// The job is registered before it is scheduled, so its own remove in the finally block
		// cannot run before this put and leave a stale entry.
		buildJobsInProgress.put(buildJob, projects);
		buildJob.schedule();
		outputJob.schedule(100);
	}

	/**
	 * Returns the project followed by all projects it references, directly or transitively; if
	 * references cannot be read, the project alone.
	 */
	private static Set<IProject> collectReferencedProjects(final IProject project) {
		Set<IProject> projects = new LinkedHashSet<>();
		projects.add(project);
		try {
			for (IProject referencedProject : project.getReferencedProjects())
				projects.addAll(collectReferencedProjects(referencedProject));
		} catch (CoreException x) {
		}
		return projects;
	}

	/**
	 * Reads the console of every workspace project, not only the requested ones, so output of
	 * referenced projects is included. Empty buffers are left out; an empty array means nothing
	 * new.
	 */
	private static JSONArray encodeOutputs(Set<IProject> projectsThatTriggeredBuild) throws JSONException {
		final JSONArray jsOutputs = new JSONArray();

		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			final BufferingBuildConsole console = BufferingBuildConsole.findInstance(project);
			if (console != null) {
				String output = console.getOutputStream().readBuffer();
				if (output != null && !output.isEmpty()) {
					output = ServerPathResolver.encodeAllPathOccurrences(output);
					final JSONObject jsOutput = new JSONObject();
					jsOutput.put("text", output); //$NON-NLS-1$
					jsOutput.put("project", project.getName()); //$NON-NLS-1$
					jsOutput.put("affectedProjects", collectReferencingProjectNames(project, true, projectsThatTriggeredBuild));
					jsOutputs.put(jsOutput);
				}
			}
		}
		return jsOutputs;
	}

	/**
	 * Returns the name of project itself (on the first call) and of every project that depends on
	 * it directly or transitively and is among those that triggered the build. Projects outside
	 * that set are passed through but not named. Example: C references B, B references A, only C
	 * was requested; output of A lists A and C.
	 */
	private static Set<String> collectReferencingProjectNames(final IProject project, final boolean isProjectBeingBuilt, 
	                Set<IProject> projectsThatTriggeredBuild) {
		Set<String> names = new LinkedHashSet<>();
		if (isProjectBeingBuilt || projectsThatTriggeredBuild.contains(project))
			names.add(project.getName()); //starting project
		for (IProject referencingProject : project.getReferencingProjects())
			names.addAll(collectReferencingProjectNames(referencingProject, false, projectsThatTriggeredBuild));
		return names;
	}

	/**
	 *
	 * @param project
	 *            Project to scan.
	 * @return 0 if project is secure enough for remote build, otherwise a non-zero value.
	 */
	private static int isSecureForBuild(final IProject project) {
		// Checks run in a fixed order and the first failure decides the code: 1xx for project
		// settings, 2xx from a tool, 3xx from a command line.
		if (!ProjectCoreUtils.isCCSProject(project))
			return 100;
		if (!ManagedBuildManager.manages(project))
			return 100;

		final IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
		if (configuration == null)
			return 110;
		IBuilder builder = configuration.getBuilder();
		if (builder.isInternalBuilder() || builder.isCustomBuilder())
			return 120;
		if (!builder.isManagedBuildOn()) {
			// Energia sketch projects built from an externally generated makefile are allowed
			if (!EnergiaProjectUtils.isEnergiaSketchProject_externalMakefileBased(project)) {
				return 130;
			}
		}
		if (builder.isParallelBuildOn())
			return 140;
		if (!builder.isDefaultBuildCmd())
			return 150;

		final File projectDirectory = project.getLocation().toFile();
		// Any top-level name beginning with lowercase makefile rejects the project; the match is
		// case-sensitive.
		final String[] list = projectDirectory.list(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				return name.startsWith("makefile"); //$NON-NLS-1$
			}
		});
		if (list.length > 0)
			return 160;
		// Any non-empty pre-build step is rejected, while a post-build step may only run one of
		// the tools listed below.
		if (configuration.getPrebuildStep() != null && !configuration.getPrebuildStep().isEmpty())
			return 170;
		if (configuration.getPostbuildStep() != null && !configuration.getPostbuildStep().isEmpty()) {
			String step = configuration.getPostbuildStep();
			boolean isSecure = false;
			List<String> tokenizedStep = ToolArgumentParser.preParseLine(step, true);
			if (!tokenizedStep.isEmpty()) {
				// Only the first token is compared, or the second when the step starts with bash;
				// the whole expanded step is scanned for metacharacters afterwards.
				String commandString = tokenizedStep.get(0);
				if ("bash".equals(commandString) && tokenizedStep.size() > 1) //$NON-NLS-1$
					commandString = tokenizedStep.get(1);
				IPath command = Path.fromOSString(CTIProjectCoreUtils.expandMacros(CTIProjectCoreUtils.unquote(commandString), configuration));
				String[] allowedCommandStrings = {
						CTIProjectCoreUtils.createMacroRef("CG_TOOL_HEX"), //$NON-NLS-1$
						CTIProjectCoreUtils.createMacroRef("CG_TOOL_OBJCOPY"), //$NON-NLS-1$
						CTIProjectCoreUtils.createMacroRef("CCS_INSTALL_ROOT", "/utils/tiobj2bin/tiobj2bin", false), //$NON-NLS-1$ //$NON-NLS-2$
				};
				for (String allowedCommandString : allowedCommandStrings) {
					IPath allowedCommand = Path.fromOSString(CTIProjectCoreUtils.expandMacros(allowedCommandString,
					                configuration));
					// Both sides are compared as paths after macro expansion, so a quoted or macro
					// form of an allowed tool matches as well.
					if (command.equals(allowedCommand)) {
						isSecure = true;
						break;
					}
				}
			}
			if (!isSecure)
				return 180;

			// check the expanded step for active shell metacharacters
			int stepCode = isSecureForBuild(CTIProjectCoreUtils.expandMacros(step, configuration));
			if (stepCode != 0)
				return stepCode;
		}

		// check project resource tree for disallowed files and/or linked paths
		try {
			// A one-element array lets the visitor report the result, since captured locals must
			// be effectively final.
			final boolean[] isSecure = new boolean[] { true };
			project.accept(new IResourceVisitor() {
				@Override
				public boolean visit(final IResource r) throws CoreException {
					// Generated resources and their children are skipped; after a bad link is
					// found, nothing further is descended into.
					if (CTIProjectCoreUtils.isGeneratedResource(r))
						return false;
					if (!isSecure[0])
						return false;
					// A resource counts as linked when it or any ancestor is a link; only such
					// locations must be accessible.
					if (r.isLinked(IResource.CHECK_ANCESTORS)) {
						IPath location = r.getLocation();
						if (location != null && !ServerPathResolver.isAccessible(location))
							isSecure[0] = false;
					}
					if (r.getType() != IResource.FILE && isSecure[0]) {
						return true; // only examine files, not directories, if all is still well
					}
					return false;
				}
			});
			if (!isSecure[0])
				return 190;
		} catch (CoreException x) {
			return 199;
		}

		for (final ITool tool : configuration.getTools()) {
			final int toolCode = isSecureForBuild(tool);
			if (toolCode != 0) {
				return toolCode;
			}
		}

		// Tools of per-resource configurations are scanned as well as those of the configuration
		// itself.
		for (final IResourceConfiguration rConfiguration : configuration.getResourceConfigurations()) {
			for (final ITool tool : rConfiguration.getTools()) {
				final int toolCode = isSecureForBuild(tool);
				if (toolCode != 0) {
					return toolCode;
				}
			}
		}
		return 0;
	}

	/**
	 *
	 * @param tool
	 *            Tool to scan.
	 * @return 0 if tool is secure enough for remote build, otherwise a non-zero value.
	 */
	private static int isSecureForBuild(final ITool tool) {
		// A custom build step with an empty command is inactive and passes; with any other command
		// it goes through every check below.
		if (tool.getCustomBuildStep())
			if (tool.getToolCommand() != null &&
		    tool.getToolCommand().isEmpty())
				// tool is deactivated
				return 0;

		final ITool superTool = tool.getSuperClass();
		if (superTool == null)
			return 200;
		if (tool.getToolCommand() != null && !tool.getToolCommand().equals(superTool.getToolCommand()))
			return 210;
		// The pattern must begin with the literal ${command} followed by whitespace: "${command}
		// ${flags}" passes, "sh -c ${command}" gives 215.
		if (tool.getCommandLinePattern() != null &&
		!tool.getCommandLinePattern().matches("\\Q${command}\\E\\s.*"))
			// modified command line, bail out
			return 215;

		// check path options
		try {
			for (final IOption option : tool.getOptions()) {
				if (option.getOptionHolder() != tool)
					continue; // skip options inherited from superclass
				if (option.getBrowseType() == IOption.BROWSE_DIR || option.getBrowseType() == IOption.BROWSE_FILE) {
					if (option.getBasicValueType() == IOption.STRING) { // specified path option
						String value = (String) option.getValue();
						// Values under ${workspace_loc: are not checked; others are expanded, and
						// only absolute results must be accessible, so relative paths pass.
						if (!CTIProjectCoreUtils.unquote(value).startsWith("${workspace_loc:")) { //$NON-NLS-1$
							value = CTIProjectCoreUtils.expandMacros(value, option, tool);
							if (value != null) {
								final IPath location = Path.fromOSString(value);
								if (location.isAbsolute() && !ServerPathResolver.isAccessible(location))
									return 220;
							}
						}
					} else if (option.getBasicValueType() == IOption.STRING_LIST) {
						// Entries are removed from a copy, so the option's own value is left as
						// is.
						@SuppressWarnings("unchecked")
						List<String> value = new LinkedList<>((List<String>) option.getValue());
						// remove all entries starting with "${workspace_loc:" since we aren't interested in them
						for (Iterator<String> iterator = value.iterator(); iterator.hasNext(); ) {
							final String entry = iterator.next();
							if (CTIProjectCoreUtils.unquote(entry).startsWith("${workspace_loc:")) //$NON-NLS-1$
								iterator.remove();
						}
						value = CTIProjectCoreUtils.expandMacros(value, option, tool);
						// resolve absolute paths and make server-side checks
						for (String entry : value) {
							if (entry == null)
								continue; 
							final IPath location = Path.fromOSString(entry);
							if (location.isAbsolute() && !ServerPathResolver.isAccessible(location))
								return 220;
						}
					}
				}
			}
		} catch (BuildException x) { // just bail out
			return 229;
		}

		try {
			final String[] flagList = tool.getToolCommandFlags(null, null);
			final IManagedCommandLineGenerator clg = tool.getCommandLineGenerator();
			// The command line is generated with empty output and input names, so the command and
			// flags as they would run are what gets scanned.
			final IManagedCommandLineInfo mcli = clg.generateCommandLineInfo(tool, STR__EMPTY, flagList,
					tool.getOutputFlag(), tool.getOutputPrefix(), STR__EMPTY, new String[] { STR__EMPTY },
					tool.getCommandLinePattern());
			final String commandLine = mcli.getCommandLine();
			final int commandCode = isSecureForBuild(commandLine);
			if (commandCode != 0) {
				return commandCode;
			}
		} catch (BuildException x) {
			return 239;
		}


		try {
			// special case: scan XDC-based projects for unauthorized files
			final String xdcBasetoolId = "com.ti.rtsc.buildDefinitions.XDC.baseTool";  //$NON-NLS-1$
			// Only tools whose root superclass has this ID get the file scan; all other tools pass
			// here.
			if (!xdcBasetoolId.equals(CTIProjectCoreUtils.getRootSuperClass(tool).getId()))
				return 0; 

			// only check XDC-based projects for unauthorized files
			final boolean[] isSecure = new boolean[] { true };
			CTIProjectCoreUtils.getConfiguration(tool).getOwner().getProject().accept(new IResourceVisitor() {
				@Override
				public boolean visit(final IResource r) throws CoreException {
					if (CTIProjectCoreUtils.isGeneratedResource(r) || CTIProjectCoreUtils.isExcludedFromBuild(r))
						return false;
					if (!isSecure[0])
						return false;
					// Every file this tool builds that is neither generated nor excluded must be
					// read-only or linked from a trusted location; one failure gives 240.
					if (r.getType() == IResource.FILE) {
						IFile f = (IFile) r;
						if (tool.buildsFileType(f.getFileExtension())) {
							boolean isTrusted = false;
							// only files linked from a trusted location or read-only files are allowed
							if (f.isLinked(IResource.CHECK_ANCESTORS)) {
								final IPath location = f.getLocation();
								if (location != null && ServerPathResolver.isTrusted(location))
									isTrusted = true;
							}
							if (!isTrusted && !f.isReadOnly())
								isSecure[0] = false;
						}
					}
					if (r.getType() != IResource.FILE && isSecure[0]) {
						return true; // only examine files, not directories, if all is still well
					}
					return false;
				}
			});
			if (isSecure[0])
				return 0;
			else
				return 240;
		} catch (CoreException x) {
			return 249;
		}
	}

	/**
	 *
	 * @param command
	 *            Command line to scan.
	 * @return 0 if command line is secure enough for remote build, otherwise a non-zero value.
	 */
	private static int isSecureForBuild(String command) {
		// strip per-file resources portion, if any
		final String limitCommand = BuildSecurityPolicy.INSTANCE.limitPerFileResources();
		// The per-file resources prefix is removed only when the command starts with it exactly;
		// only the rest is scanned.
		if (limitCommand != null && command.startsWith(limitCommand)) {
			command = command.substring(limitCommand.length());
		}

		// command substitution is expanded by the shell even inside double quotes
		for (String sequence : new String[] { "`", "$(" }) { //$NON-NLS-1$ //$NON-NLS-2$
			// Backticks and $( are rejected anywhere, quoted or not, with the same code 300 as an
			// active metacharacter.
			if (command.contains(sequence)) {
				return 300;
			}
		}

		// check for undesired shell metacharacters
		for (String sequence : new String[] { "`", "<", ">", ";", "$", "&", "|" }) { //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$  //$NON-NLS-5$  //$NON-NLS-6$  //$NON-NLS-7$
			// This is a BLACKLIST check; we must make sure that none of these appear outside of
			// a quoted token. Examples:
			//    foo|bar  --> fails
			//    "foo|bar" --> OK
			//    foo"bar|baz" --> OK
			//    "foo|bar --> fails
			if (findActiveSequence(sequence, command)) {
				return 300;
			}
		}
		return 0;
	}

	/**
	 * An occurrence is treated as quoted only if the active quotes before it and after it are both
	 * odd in number; otherwise it is active and the command fails. Example: in "foo|bar there is 1
	 * quote before the bar and 0 after, so it is active; in foo"bar|baz" there is 1 before and 1
	 * after, so it is not.
	 */
	private static boolean findActiveSequence(String sequence, String command) {
		final int commandQuotes = countActiveQuotes(command);
		for (int previous = 0, i = command.indexOf(sequence, previous); i != -1;
				i = command.indexOf(sequence, previous)) {
			final String leadingChunk = command.substring(0, i);
			final int leadingChunkQuotes = countActiveQuotes(leadingChunk);
			if (leadingChunkQuotes % 2 == 0) {
				// we have an even number of quotes before this chunk, so it is not quoted
				return true;
			}
			final int trailingChunkQuotes = commandQuotes - leadingChunkQuotes;
			if (trailingChunkQuotes % 2 == 0) {
				// we have an even number of quotes after this chunk, so it is not quoted
				return true;
			}
			// Searching resumes one character past this match, so overlapping occurrences are
			// tested too; the loop stops once no character is left to search.
			previous = i + 1;
			if (previous >= command.length())
				break;
		}
		// command is acceptable
		return false;
	}

	/** Counts the double quotes that the shell takes as quotes: not escaped, not inside single quotes. */
	private static int countActiveQuotes(String command) {
		int count = 0;
		boolean singleQuoted = false;
		for (int i = 0; i < command.length(); i++) {
			final char c = command.charAt(i);
			// A backslash outside single quotes hides the next character, so \" is not counted;
			// inside single quotes a backslash is literal.
			if (c == '\\' && !singleQuoted)
				i++; // the next character is escaped
			else if (c == '\'' && count % 2 == 0)
				singleQuoted = !singleQuoted;
			else if (c == '"' && !singleQuoted)
				count++;
		}
		return count;
	}
}
