// Stand-in for the CDT host: one build configuration of a .cproject file, with its builder and tool chain.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IResource;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configuration is its own builder, tool chain and configuration description here, and
 * getBuilder and getToolChain return this same object; in CDT, Configuration implements none of
 * those three, and its builder and tool chain are separate objects.
 */
public class Configuration implements IConfiguration, IBuilder, IToolChain, ICConfigurationDescription {

	public final ManagedProject owner;
	public final JSONObject json;
	private final Tool[] tools;
	private final IResourceConfiguration[] resourceConfigurations;

	Configuration(ManagedProject owner, JSONObject json) {
		this.owner = owner;
		this.json = json;
		tools = parseTools(json.optJSONArray("tools")); //$NON-NLS-1$
		JSONObject resources = json.optJSONObject("resources"); //$NON-NLS-1$
		resourceConfigurations = new IResourceConfiguration[resources == null ? 0 : resources.length()];
		int i = 0;
		for (String path : resources == null ? new JSONObject().keySet() : resources.keySet()) {
			Tool[] resourceTools = parseTools(resources.getJSONArray(path));
			resourceConfigurations[i++] = () -> resourceTools;
		}
	}

	private Tool[] parseTools(JSONArray array) {
		Tool[] result = new Tool[array == null ? 0 : array.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Tool(this, array.getJSONObject(i));
		}
		return result;
	}

	/** The tool of the given kind (compiler, linker, hex), or null. */
	public Tool findTool(String kind) {
		for (Tool tool : tools) {
			if (kind.equals(tool.property("kind"))) { //$NON-NLS-1$
				return tool;
			}
		}
		return null;
	}

	private boolean builder(String key, boolean defaultValue) {
		JSONObject builder = json.optJSONObject("builder"); //$NON-NLS-1$
		return builder == null ? defaultValue : builder.optBoolean(key, defaultValue);
	}

	@Override
	public boolean isInternalBuilder() {
		return builder("internalBuilder", false); //$NON-NLS-1$
	}

	@Override
	public boolean isCustomBuilder() {
		return builder("customBuilder", false); //$NON-NLS-1$
	}

	@Override
	public boolean isManagedBuildOn() {
		return builder("managedBuildOn", true); //$NON-NLS-1$
	}

	@Override
	public boolean isParallelBuildOn() {
		return builder("parallelBuildOn", false); //$NON-NLS-1$
	}

	@Override
	public boolean isDefaultBuildCmd() {
		return builder("defaultBuildCmd", true); //$NON-NLS-1$
	}

	@Override
	public IBuilder getBuilder() {
		return this;
	}

	@Override
	public String getPrebuildStep() {
		return json.optString("prebuildStep"); //$NON-NLS-1$
	}

	@Override
	public String getPostbuildStep() {
		return json.optString("postbuildStep"); //$NON-NLS-1$
	}

	@Override
	public Tool[] getTools() {
		return tools;
	}

	@Override
	public IResourceConfiguration[] getResourceConfigurations() {
		return resourceConfigurations;
	}

	@Override
	public IResource getOwner() {
		return owner.getProject();
	}

	@Override
	public String getName() {
		return json.getString("name"); //$NON-NLS-1$
	}

	@Override
	public IToolChain getToolChain() {
		return this;
	}
}
