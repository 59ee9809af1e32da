// Stand-in for the CCS host: utilities over the CCS settings of projects.
package com.ti.ccstudio.project.core.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.DeviceModelLoader;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.project.core.Version;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.json.JSONObject;

public class ProjectCoreUtils {

	public static final String CCS_NATURE = "com.ti.ccstudio.core.ccsNature"; //$NON-NLS-1$

	public static boolean isCCSProject(IProject project) {
		try {
			return project.isAccessible() && project.hasNature(CCS_NATURE);
		} catch (CoreException x) {
			return false;
		}
	}

	public static Device getDevice(IProject project) {
		String id = CCSProjectSettings.get(project, "device"); //$NON-NLS-1$
		return id == null ? null : Device.getInstance(id);
	}

	public static Device getDevice(IConfiguration configuration) {
		return getDevice(configuration.getOwner().getProject());
	}

	public static SystemSetupWriter.SetupItem getConnection(IProject project) {
		String name = CCSProjectSettings.get(project, "connection"); //$NON-NLS-1$
		return name == null ? null : DeviceModelLoader.INSTANCE.getConnection(name);
	}

	/** Sets the project's debug connection, and writes its target configuration (targetConfigs/<device>.ccxml). */
	public static void setConnection(IProject project, SystemSetupWriter.SetupItem connection) {
		CCSProjectSettings.set(project, "connection", connection.name); //$NON-NLS-1$
		String device = CCSProjectSettings.get(project, "device"); //$NON-NLS-1$
		IPath ccxml = project.getLocation().append("targetConfigs").append(device + ".ccxml"); //$NON-NLS-1$ //$NON-NLS-2$
		ccxml.toFile().getParentFile().mkdirs();
		try (Writer out = new FileWriter(ccxml.toFile())) {
			out.write(MessageFormat.format("<configurations><configuration connection=\"{0}\" file=\"{1}\" device=\"{2}\"/></configurations>\n", //$NON-NLS-1$
					connection.name, connection.fileName, device));
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (IOException | CoreException x) {
			throw new IllegalStateException(x);
		}
	}

	public static Version getCodegenVersion(IConfiguration configuration, boolean effective) {
		return new Version(((Configuration) configuration).json.getString("toolVersion")); //$NON-NLS-1$
	}

	/** The version installed for the configuration's tool chain, which the build uses; null when none is. */
	public static Version getCodegenVersion(IConfiguration configuration, boolean effective, boolean resolve) {
		JSONObject toolChain = BuildModelLoader.getToolChain(((Configuration) configuration).json.optString("toolChain")); //$NON-NLS-1$
		return toolChain == null ? null : new Version(toolChain.getString("version")); //$NON-NLS-1$
	}

	public static boolean isToolEnabled(ITool tool) {
		IOption enable = getToolEnableOption(tool);
		return enable == null || Boolean.TRUE.equals(enable.getValue());
	}

	public static IOption getToolEnableOption(ITool tool) {
		return ((Tool) tool).findOption("enable"); //$NON-NLS-1$
	}

	public static IOption getOutputFileOption(ITool tool) {
		return ((Tool) tool).findOption("output"); //$NON-NLS-1$
	}
}
