// Stand-in for the CCS host: builds projects through the build console named by the
// org.eclipse.cdt.core.console property. It runs no compiler: for each source file it writes the tool's
// command line to the console and an object file recording it, then the artifact and hex/bin outputs.
package com.ti.ccstudio.project.core.services;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.ti.ccstudio.energia.core.internal.model.SketchResource;
import com.ti.ccstudio.project.core.internal.build.CCSGmakeLauncher;
import com.ti.ccstudio.project.core.internal.build.HexOutputNameProvider;
import com.ti.common.project.core.internal.build.BuildSecurityPolicy;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;

public class ProjectBuilder {

	public static final ProjectBuilder INSTANCE = new ProjectBuilder();

	public enum BuildType { INCREMENTAL, FULL, CLEAN }

	public static class ProjectBuildCommand {
		public BuildType buildType = BuildType.INCREMENTAL;
		private final Set<IProject> projects;

		public ProjectBuildCommand(Set<IProject> projects) {
			this.projects = projects;
		}
	}

	/** Builds the projects, each after the projects it references (except on a clean). */
	public void buildProjects(ProjectBuildCommand cmd, CommonServiceCallback callback) throws CoreException {
		Set<IProject> ordered = new LinkedHashSet<>();
		for (IProject project : cmd.projects) {
			order(project, ordered, cmd.buildType != BuildType.CLEAN);
		}
		for (IProject project : ordered) {
			build(project, cmd.buildType);
		}
	}

	private static void order(IProject project, Set<IProject> ordered, boolean withReferences) throws CoreException {
		for (IProject referenced : withReferences ? project.getReferencedProjects() : new IProject[0]) {
			if (referenced.isAccessible() && !ordered.contains(referenced)) {
				order(referenced, ordered, true);
			}
		}
		ordered.add(project);
	}

	private static void build(IProject project, BuildType type) throws CoreException {
		ManagedProject info = ManagedBuildManager.getBuildInfo(project);
		if (info == null) {
			return;
		}
		Configuration cfg = info.getActiveConfiguration();
		IConsole console = CCorePlugin.getConsole();
		console.start(project);
		OutputStream out = console.getOutputStream();
		IPath buildDir = CTIProjectCoreUtils.getBuildDirectory(cfg);
		CCSGmakeLauncher.takeHardKill(project);
		try {
			print(out, "**** " + (type == BuildType.CLEAN ? "Clean-only build" : "Build") + " of configuration " + cfg.getName() + " for project " + project.getName() + " ****"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			if (type != BuildType.INCREMENTAL) {
				CTIProjectCoreUtils.delete(buildDir.toFile());
			}
			if (type != BuildType.CLEAN) {
				buildDir.toFile().mkdirs();
				if (!cfg.isManagedBuildOn()) {
					SketchResource sketch = SketchResource.getInstance(project);
					print(out, "gmake -k all"); //$NON-NLS-1$
					if (sketch != null) {
						write(sketch.getBuildArtifactLocation(), "built from " + sketch.getGeneratedSourceFileName()); //$NON-NLS-1$
					}
				} else if (compileAndLink(project, cfg, buildDir, type, out)) {
					Tool hex = cfg.findTool("hex"); //$NON-NLS-1$
					String artifact = CTIProjectCoreUtils.getBuildArtifactLocation(cfg).lastSegment();
					if (hex != null && Boolean.TRUE.equals(hex.findOption("enable").getValue())) { //$NON-NLS-1$
						String output = (String) hex.findOption("output").getValue(); //$NON-NLS-1$
						output = CTIProjectCoreUtils.expandMacros(output != null && !output.isEmpty() ? CTIProjectCoreUtils.unquote(output) : HexOutputNameProvider.getDefaultOutputFileName(hex), cfg);
						print(out, run(hex, cfg, output, artifact));
						write(buildDir.append(output), "converted from " + artifact); //$NON-NLS-1$
					}
					if (!cfg.getPostbuildStep().isEmpty()) {
						print(out, CTIProjectCoreUtils.expandMacros(cfg.getPostbuildStep(), cfg));
						String output = HexOutputNameProvider.getLegacyOutputFileName(cfg);
						if (output != null) {
							write(buildDir.append(CTIProjectCoreUtils.expandMacros(output, cfg)), "converted from " + artifact); //$NON-NLS-1$
						}
					}
				}
			}
			print(out, "**** Build Finished ****"); //$NON-NLS-1$
		} catch (IOException x) {
			throw new CoreException(Status.error(x.getMessage(), x));
		}
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		int kind = type == BuildType.CLEAN ? IncrementalProjectBuilder.CLEAN_BUILD
				: type == BuildType.FULL ? IncrementalProjectBuilder.FULL_BUILD : IncrementalProjectBuilder.INCREMENTAL_BUILD;
		ProjectStateMonitor.INSTANCE.fire(l -> l.onProjectBuild_Post(CoreModel.getDefault().getProjectDescription(project), kind));
	}

	/** Compiles the out-of-date sources and links them; false when a hard kill stopped the build. */
	private static boolean compileAndLink(IProject project, Configuration cfg, IPath buildDir, BuildType type, OutputStream out)
			throws CoreException, IOException {
		Tool compiler = cfg.findTool("compiler"); //$NON-NLS-1$
		List<IFile> sources = new ArrayList<>();
		project.accept(r -> {
			if (r.getName().startsWith(".") || CTIProjectCoreUtils.isGeneratedResource(r) || CTIProjectCoreUtils.isExcludedFromBuild(r)) { //$NON-NLS-1$
				return false;
			}
			if (r.getType() == IResource.FILE && compiler != null && compiler.buildsFileType(r.getFileExtension())) {
				sources.add((IFile) r);
			}
			return true;
		});
		List<String> objects = new ArrayList<>();
		boolean changed = type == BuildType.FULL;
		for (IFile source : sources) {
			IPath object = buildDir.append(source.getProjectRelativePath().removeFileExtension().addFileExtension("obj")); //$NON-NLS-1$
			objects.add(object.makeRelativeTo(buildDir).toString());
			if (object.toFile().lastModified() <= source.getLocation().toFile().lastModified()) {
				String limit = BuildSecurityPolicy.INSTANCE.limitPerFileResources();
				print(out, (limit != null ? limit : "") + run(compiler, cfg, objects.get(objects.size() - 1), source.getLocation().toString())); //$NON-NLS-1$
				write(object, "compiled from " + source.getProjectRelativePath()); //$NON-NLS-1$
				changed = true;
			}
			String kill = CCSGmakeLauncher.takeHardKill(project);
			if (kill != null) {
				print(out, "gmake: *** [all] Killed " + kill); //$NON-NLS-1$
				return false;
			}
		}
		Tool linker = cfg.findTool("linker"); //$NON-NLS-1$
		IPath artifact = CTIProjectCoreUtils.getBuildArtifactLocation(cfg);
		if (linker != null && (changed || !artifact.toFile().isFile())) {
			print(out, run(linker, cfg, artifact.lastSegment(), String.join(" ", objects))); //$NON-NLS-1$
			write(artifact, String.join("\n", objects)); //$NON-NLS-1$
		}
		return true;
	}

	private static String run(Tool tool, Configuration cfg, String output, String inputs) {
		return tool.getCommandLineGenerator().generateCommandLineInfo(tool, tool.getToolCommand(), tool.getToolCommandFlags(null, null),
				tool.getOutputFlag(), tool.getOutputPrefix(), output, new String[] { inputs }, tool.getCommandLinePattern()).getCommandLine();
	}

	private static void print(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
	}

	private static void write(IPath file, String content) throws IOException {
		file.toFile().getParentFile().mkdirs();
		Files.writeString(file.toFile().toPath(), content);
	}
}
