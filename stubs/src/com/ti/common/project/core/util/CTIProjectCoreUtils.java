// Stand-in for the CCS host: utilities over the managed-build model and CCS settings of projects.
package com.ti.common.project.core.util;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.json.JSONArray;
import org.json.JSONObject;

public class CTIProjectCoreUtils {

	private static final Pattern MACRO = Pattern.compile("\\$\\{([^}$]+)\\}"); //$NON-NLS-1$

	public static IConfiguration getActiveBuildConfiguration(org.eclipse.core.resources.IProject project) {
		ManagedProject info = ManagedBuildManager.getBuildInfo(project);
		return info == null ? null : info.getActiveConfiguration();
	}

	public static IManagedProject getManagedProject(org.eclipse.core.resources.IProject project) {
		return ManagedBuildManager.getBuildInfo(project);
	}

	public static IPath getBuildDirectory(IConfiguration configuration) {
		return configuration.getOwner().getLocation().append(configuration.getName());
	}

	public static IPath getBuildArtifactLocation(IConfiguration configuration) {
		return getBuildDirectory(configuration).append(expandMacros("${BuildArtifactFileName}", configuration)); //$NON-NLS-1$
	}

	public static IPath asPath(String path) {
		return Path.fromOSString(path);
	}

	public static IPath asPath(URI uri) {
		return URIUtil.toPath(uri);
	}

	public static URI asURI(IPath path) {
		return URIUtil.toURI(path);
	}

	public static String createMacroRef(String name) {
		return "${" + name + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static String createMacroRef(String name, String suffix, boolean quote) {
		String ref = createMacroRef(name) + (suffix != null ? suffix : ""); //$NON-NLS-1$
		return quote ? '"' + ref + '"' : ref;
	}

	public static String unquote(String s) {
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Resolves the build macros of a configuration (its own, the workspace's, the built-in ones); unknown ones stay. */
	public static String expandMacros(String s, IConfiguration configuration) {
		for (int depth = 0; depth < 10 && s.contains("${"); depth++) { //$NON-NLS-1$
			Matcher m = MACRO.matcher(s);
			StringBuilder sb = new StringBuilder();
			while (m.find()) {
				String value = resolveMacro(m.group(1), (Configuration) configuration);
				m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
			}
			String expanded = m.appendTail(sb).toString();
			if (expanded.equals(s)) {
				break;
			}
			s = expanded;
		}
		return s;
	}

	private static String resolveMacro(String name, Configuration cfg) {
		if (name.startsWith("workspace_loc:")) { //$NON-NLS-1$
			// workspace_loc here joins the path to the workspace root location; Eclipse resolves
			// the resource's own location, which differs for projects stored outside the
			// workspace.
			return ResourcesPlugin.getWorkspace().getRoot().getLocation().append(name.substring(14)).toString();
		}
		if (name.equals("CCS_INSTALL_ROOT")) { //$NON-NLS-1$
			return PathManager.INSTANCE.getProductDir().toString();
		}
		String value = CCorePlugin.getWorkspaceVariable(name);
		if (value != null || cfg == null) {
			return value;
		}
		JSONObject macros = cfg.json.optJSONObject("macros"); //$NON-NLS-1$
		if (macros != null && macros.has(name)) {
			return macros.getJSONObject(name).getString("value"); //$NON-NLS-1$
		}
		JSONObject toolChain = BuildModelLoader.getToolChain(cfg.json.optString("toolChain")); //$NON-NLS-1$
		String toolRoot = toolChain == null ? null : PathManager.INSTANCE.getProductDir().append(toolChain.getString("root")).toString(); //$NON-NLS-1$
		switch (name) {
		case "ProjName": //$NON-NLS-1$
			return cfg.getOwner().getName();
		case "ConfigName": //$NON-NLS-1$
			return cfg.getName();
		case "PROJECT_ROOT": //$NON-NLS-1$
		case "PROJECT_LOC": //$NON-NLS-1$
			return cfg.getOwner().getLocation().toString();
		case "BuildArtifactFileBaseName": //$NON-NLS-1$
			return cfg.json.optString("artifactName", "${ProjName}"); //$NON-NLS-1$ //$NON-NLS-2$
		case "BuildArtifactFileName": //$NON-NLS-1$
			return "${BuildArtifactFileBaseName}." + cfg.json.optString("artifactExtension", "out"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		case "CG_TOOL_ROOT": //$NON-NLS-1$
			return toolRoot;
		case "CG_TOOL_HEX": //$NON-NLS-1$
		case "CG_TOOL_OBJCOPY": //$NON-NLS-1$
			return toolRoot == null || !toolChain.has(name) ? null : toolRoot + "/bin/" + toolChain.getString(name); //$NON-NLS-1$
		default:
			return null;
		}
	}

	public static String expandMacros(String s, IOption option, ITool tool) {
		return expandMacros(s, ((Tool) tool).configuration);
	}

	public static List<String> expandMacros(List<String> list, IOption option, ITool tool) {
		List<String> result = new ArrayList<>();
		for (String s : list) {
			result.add(expandMacros(s, option, tool));
		}
		return result;
	}

	/** True for a configuration's build output folder and what it holds. */
	public static boolean isGeneratedResource(IResource r) {
		IManagedProject info = getManagedProject(r.getProject());
		for (IConfiguration c : info == null ? new IConfiguration[0] : info.getConfigurations()) {
			if (r.getLocation() != null && getBuildDirectory(c).isPrefixOf(r.getLocation())) {
				return true;
			}
		}
		return false;
	}

	/** True for a resource excluded from the active configuration's build, itself or through a folder. */
	public static boolean isExcludedFromBuild(IResource r) {
		Configuration cfg = (Configuration) getActiveBuildConfiguration(r.getProject());
		JSONArray excluded = cfg == null ? null : cfg.json.optJSONArray("excluded"); //$NON-NLS-1$
		for (IPath p = r.getProjectRelativePath(); excluded != null && !p.isEmpty(); p = p.removeLastSegments(1)) {
			if (excluded.toList().contains(p.toString())) {
				return true;
			}
		}
		return false;
	}

	public static void excludeFromBuild(IResource r, IConfiguration configuration, boolean exclude) {
		JSONObject json = ((Configuration) configuration).json;
		List<Object> excluded = json.has("excluded") ? json.getJSONArray("excluded").toList() : new ArrayList<>(); //$NON-NLS-1$ //$NON-NLS-2$
		excluded.remove(r.getProjectRelativePath().toString());
		if (exclude) {
			excluded.add(r.getProjectRelativePath().toString());
		}
		json.put("excluded", excluded); //$NON-NLS-1$
	}

	public static ITool getRootSuperClass(ITool tool) {
		while (tool.getSuperClass() != null) {
			tool = tool.getSuperClass();
		}
		return tool;
	}

	public static IConfiguration getConfiguration(ITool tool) {
		return ((Tool) tool).configuration;
	}

	public static ITool getHexTool(IToolChain toolChain) {
		return ((Configuration) toolChain).findTool("hex"); //$NON-NLS-1$
	}

	public static OutputTypeReference getOutputType(org.eclipse.core.resources.IProject project) {
		String type = CCSProjectSettings.get(project, "outputType"); //$NON-NLS-1$
		return type == null ? null : new OutputTypeReference(OutputType.valueOf(type));
	}

	public static ICommonTypes.ToolChain getToolChain(org.eclipse.core.resources.IProject project) {
		String toolChain = CCSProjectSettings.get(project, "toolChain"); //$NON-NLS-1$
		return toolChain == null ? null : ICommonTypes.ToolChain.valueOf(toolChain);
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			delete(child);
		}
		file.delete();
	}
}
