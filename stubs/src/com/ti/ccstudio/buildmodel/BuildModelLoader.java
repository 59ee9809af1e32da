// Stand-in for the CCS host: loads the build model (code-generation tool chains and their tools) from
// data/buildmodel.json.
package com.ti.ccstudio.buildmodel;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ti.ccstudio.devicemodel.DeviceModelLoader;

import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.json.JSONArray;
import org.json.JSONObject;

public class BuildModelLoader {

	private static final Map<String, Tool> TOOLS = new LinkedHashMap<>();

	private static final Map<String, JSONObject> TOOL_CHAINS = new LinkedHashMap<>();

	public static synchronized void initialize() throws Exception {
		if (!TOOLS.isEmpty()) {
			return;
		}
		JSONObject model = DeviceModelLoader.readData("buildmodel.json"); //$NON-NLS-1$
		JSONArray tools = model.getJSONArray("tools"); //$NON-NLS-1$
		for (int i = 0; i < tools.length(); i++) {
			TOOLS.put(tools.getJSONObject(i).getString("id"), new Tool(null, tools.getJSONObject(i))); //$NON-NLS-1$
		}
		JSONObject toolChains = model.getJSONObject("toolChains"); //$NON-NLS-1$
		for (String key : toolChains.keySet()) {
			TOOL_CHAINS.put(key, toolChains.getJSONObject(key));
		}
	}

	/** The build-model tool of the given id, or null. */
	public static Tool getTool(String id) {
		return TOOLS.get(id);
	}

	/** The tool chain of a device family and tool-chain kind ("MSP430/TI"), or null when none is installed. */
	public static JSONObject getToolChain(String key) {
		return TOOL_CHAINS.get(key);
	}
}
