// Stand-in for the CCS host: creates CCS projects on disk and in the workspace, from a name and a
// device, or from a project spec (<projectSpec><project name=".."><file path=".."/></project></projectSpec>).
package com.ti.ccstudio.project.core.services;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.services.CommonServiceCallback;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProjectCreator {

	public static final ProjectCreator INSTANCE = new ProjectCreator();

	public static final String[] CCS_NATURES = { ProjectCoreUtils.CCS_NATURE, "org.eclipse.cdt.core.cnature", //$NON-NLS-1$
			"org.eclipse.cdt.managedbuilder.core.managedBuildNature" }; //$NON-NLS-1$

	public static class CCSProjectCreationCommand extends ProjectModifier.HexSettings {
		public ICommonTypes.ToolChain toolChain;
		public SystemSetupWriter.SetupItem connection;
		public String templateId;
		public String name;
		public IPath location;
		private final String projectName;
		private final File projectSpec;
		private final Device device;
		private final List<URI> copiedFiles = new ArrayList<>();

		public CCSProjectCreationCommand(String projectName, Device device) {
			this(projectName, null, device);
		}

		public CCSProjectCreationCommand(File projectSpec, Device device) {
			this(null, projectSpec, device);
		}

		private CCSProjectCreationCommand(String projectName, File projectSpec, Device device) {
			this.projectName = projectName;
			this.projectSpec = projectSpec;
			this.device = device;
		}

		public void copyFile(URI source, String targetName, String description) {
			copiedFiles.add(source);
		}
	}

	public void createCCSProject(CCSProjectCreationCommand cmd, CommonServiceCallback callback) {
		String name = cmd.name != null ? cmd.name : cmd.projectName;
		List<URI> files = new ArrayList<>(cmd.copiedFiles);
		Properties settings = new Properties();
		try {
			if (cmd.projectSpec != null) {
				Element project = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cmd.projectSpec)
						.getElementsByTagName("project").item(0); //$NON-NLS-1$
				name = name != null ? name : project.getAttribute("name"); //$NON-NLS-1$
				NodeList specFiles = project.getElementsByTagName("file"); //$NON-NLS-1$
				for (int i = 0; i < specFiles.getLength(); i++) {
					files.add(new File(cmd.projectSpec.getParentFile(), ((Element) specFiles.item(i)).getAttribute("path")).toURI()); //$NON-NLS-1$
				}
				settings.setProperty("origin", cmd.projectSpec.getAbsolutePath()); //$NON-NLS-1$
			}
			ICommonTypes.ToolChain toolChain = cmd.toolChain != null ? cmd.toolChain : ICommonTypes.ToolChain.TI;
			ManagedProject info = create(name, cmd.location, cmd.device, toolChain, settings, CCS_NATURES);
			IProject project = info.getProject();
			cmd.applyTo(info);
			ManagedBuildManager.save(info);
			if (cmd.templateId != null) {
				try (Writer out = new FileWriter(project.getLocation().append("main.c").toFile())) { //$NON-NLS-1$
					out.write("\nint main(void)\n{\n\treturn 0;\n}\n"); //$NON-NLS-1$
				}
			}
			for (URI file : files) {
				EFS.getStore(file).copy(EFS.getStore(URIUtil.toURI(project.getLocation().append(new File(file).getName()))), EFS.OVERWRITE, null);
			}
			if (cmd.connection != null) {
				ProjectCoreUtils.setConnection(project, cmd.connection);
			}
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			ProjectStateMonitor.INSTANCE.fire(l -> l.onProjectCreated(CoreModel.getDefault().getProjectDescription(project)));
		} catch (Exception x) {
			callback.handleError(x.getMessage() != null ? x.getMessage() : x.toString(), 0, x);
		}
	}

	/**
	 * Creates and opens a CCS project of a device with the given settings, and gives it the build
	 * model of the device's tool chain (a Debug and a Release configuration).
	 */
	public static ManagedProject create(String name, IPath location, Device device, ICommonTypes.ToolChain toolChain,
			Properties settings, String[] natures) throws CoreException, IOException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(name);
		if (project.exists()) {
			throw new IOException(MessageFormat.format("A project named ''{0}'' already exists in the workspace.", name)); //$NON-NLS-1$
		}
		IProjectDescription description = workspace.newProjectDescription(name);
		description.setNatureIds(natures);
		description.setLocation(location);
		String key = device.getISAFamily().toCommonType() + "/" + toolChain; //$NON-NLS-1$
		JSONObject toolChainModel = BuildModelLoader.getToolChain(key);
		JSONArray tools = new JSONArray();
		for (Object id : toolChainModel != null ? toolChainModel.getJSONArray("tools") : new JSONArray()) { //$NON-NLS-1$
			tools.put(new JSONObject().put("superClass", id)); //$NON-NLS-1$
		}
		JSONArray configurations = new JSONArray();
		for (String cfg : new String[] { "Debug", "Release" }) { //$NON-NLS-1$ //$NON-NLS-2$
			configurations.put(new JSONObject().put("name", cfg).put("toolChain", key).put("tools", new JSONArray(tools.toString())) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.put("toolVersion", toolChainModel != null ? toolChainModel.getString("version") : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		settings.setProperty("device", device.getId()); //$NON-NLS-1$
		settings.setProperty("toolChain", toolChain.name()); //$NON-NLS-1$
		settings.putIfAbsent("outputType", "EXECUTABLE"); //$NON-NLS-1$ //$NON-NLS-2$
		workspace.run(monitor -> {
			project.create(description, null);
			project.open(null);
			try (Writer out = new FileWriter(project.getLocation().append(CCSProjectSettings.FILE).toFile())) {
				settings.store(out, null);
			} catch (IOException x) {
				throw new CoreException(Status.error(x.getMessage(), x));
			}
			ManagedBuildManager.save(new ManagedProject(project, new JSONObject().put("active", "Debug").put("configurations", configurations), 0)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		}, null);
		return ManagedBuildManager.getBuildInfo(project);
	}
}
