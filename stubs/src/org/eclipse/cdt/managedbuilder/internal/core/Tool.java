// Stand-in for the CDT host: a build tool, either defined by the build model or a project's use of
// one (its super-class), whose properties and options it inherits unless it sets its own.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;
import org.json.JSONArray;
import org.json.JSONObject;

public class Tool implements ITool {

	private static final String DEFAULT_PATTERN = "${command} ${flags} ${output_flag}${output_prefix}${output} ${inputs}"; //$NON-NLS-1$

	public final Configuration configuration;
	private final JSONObject json;
	private final Tool superClass;
	private final List<IOption> options = new ArrayList<>();

	public Tool(Configuration configuration, JSONObject json) {
		this.configuration = configuration;
		this.json = json;
		superClass = configuration == null ? null : BuildModelLoader.getTool(json.optString("superClass")); //$NON-NLS-1$
		JSONObject values = json.optJSONObject("options"); //$NON-NLS-1$
		if (superClass == null) {
			JSONArray definitions = json.optJSONArray("options"); //$NON-NLS-1$
			for (int i = 0; definitions != null && i < definitions.length(); i++) {
				JSONObject definition = definitions.getJSONObject(i);
				options.add(new Option(this, definition, definition.opt("value"))); //$NON-NLS-1$
			}
		} else {
			for (IOption inherited : superClass.options) {
				String id = ((Option) inherited).definition.getString("id"); //$NON-NLS-1$
				options.add(values != null && values.has(id) ? new Option(this, ((Option) inherited).definition, values.get(id)) : inherited);
			}
		}
	}

	/** A property of this tool, or else of its super-class. */
	public Object property(String key) {
		return json.has(key) ? json.get(key) : superClass != null ? superClass.property(key) : null;
	}

	/** The option with the given role (enable, output, flags), or null. */
	public Option findOption(String role) {
		for (IOption option : options) {
			if (role.equals(((Option) option).definition.optString("role"))) { //$NON-NLS-1$
				return (Option) option;
			}
		}
		return null;
	}

	/** Sets this project tool's own value of the option with the given role. */
	public void setOption(String role, Object value) {
		if (!json.has("options")) { //$NON-NLS-1$
			json.put("options", new JSONObject()); //$NON-NLS-1$
		}
		json.getJSONObject("options").put(findOption(role).definition.getString("id"), value); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean getCustomBuildStep() {
		return Boolean.TRUE.equals(property("customBuildStep")); //$NON-NLS-1$
	}

	@Override
	public String getToolCommand() {
		return (String) property("command"); //$NON-NLS-1$
	}

	@Override
	public ITool getSuperClass() {
		return superClass;
	}

	@Override
	public String getCommandLinePattern() {
		Object pattern = property("commandLinePattern"); //$NON-NLS-1$
		return pattern != null ? (String) pattern : DEFAULT_PATTERN;
	}

	@Override
	public IOption[] getOptions() {
		return options.toArray(new IOption[0]);
	}

	@Override
	public String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) {
		// Both locations are ignored here, whereas CDT uses them to resolve file-specific macros
		// in option values.
		List<String> flags = new ArrayList<>();
		for (IOption option : options) {
			String command = ((Option) option).definition.optString("command"); //$NON-NLS-1$
			Object value = option.getValue();
			if (value instanceof List) {
				for (Object entry : (List<?>) value) {
					flags.add(command + entry);
				}
			} else if (value instanceof String && !((String) value).isEmpty() || Boolean.TRUE.equals(value) && !command.isEmpty()) {
				flags.add(value instanceof String ? command + value : command);
			}
		}
		flags.replaceAll(flag -> CTIProjectCoreUtils.expandMacros(flag, configuration));
		return flags.toArray(new String[0]);
	}

	@Override
	public IManagedCommandLineGenerator getCommandLineGenerator() {
		// Only the exact lowercase placeholders are replaced, so a pattern written with CDT's
		// uppercase names such as ${COMMAND} passes through unchanged.
		return (tool, commandName, flags, outputFlag, outputPrefix, outputName, inputResources, pattern) -> () -> pattern
				.replace("${command}", commandName).replace("${flags}", String.join(" ", flags)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.replace("${output_flag}", outputFlag).replace("${output_prefix}", outputPrefix) //$NON-NLS-1$ //$NON-NLS-2$
				.replace("${output}", outputName).replace("${inputs}", String.join(" ", inputResources)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String getOutputFlag() {
		Object flag = property("outputFlag"); //$NON-NLS-1$
		// With no flag set on this tool or any super-class, this stub gives "-o ", whereas CDT's
		// tool gives an empty string.
		return flag != null ? (String) flag : "-o "; //$NON-NLS-1$
	}

	@Override
	public String getOutputPrefix() {
		return json.optString("outputPrefix", superClass != null ? superClass.getOutputPrefix() : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean buildsFileType(String extension) {
		Object inputs = property("inputs"); //$NON-NLS-1$
		return inputs != null && ((JSONArray) inputs).toList().contains(extension);
	}

	@Override
	public String getName() {
		return (String) property("name"); //$NON-NLS-1$
	}

	@Override
	public String getToolCommandFlagsString(IPath inputFileLocation, IPath outputFileLocation) {
		return String.join(" ", getToolCommandFlags(inputFileLocation, outputFileLocation)); //$NON-NLS-1$
	}

	@Override
	public String getId() {
		return json.optString("id", superClass != null ? superClass.getId() : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
