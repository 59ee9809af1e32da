// Stand-in for the CCS host: loads the device model (targets, devices, connections) from data/devices.json.
package com.ti.ccstudio.devicemodel;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.ti.ccstudio.system.setup.SystemSetupWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.osgi.framework.FrameworkUtil;

public class DeviceModelLoader {

	public static final DeviceModelLoader INSTANCE = new DeviceModelLoader();

	private final Map<String, SystemSetupWriter.SetupItem> connections = new HashMap<>();

	/** Reads a JSON data file shipped in the host bundle. */
	public static JSONObject readData(String name) throws IOException {
		try (InputStream in = FrameworkUtil.getBundle(DeviceModelLoader.class).getEntry("data/" + name).openStream()) { //$NON-NLS-1$
			return new JSONObject(new JSONTokener(in));
		}
	}

	public synchronized void initialize(boolean wait) throws IOException {
		if (!Target.ALL.isEmpty()) {
			return;
		}
		JSONObject model = readData("devices.json"); //$NON-NLS-1$
		JSONObject files = model.getJSONObject("connections"); //$NON-NLS-1$
		for (String name : files.keySet()) {
			connections.put(name, new SystemSetupWriter.SetupItem(name, files.getString(name)));
		}
		for (Object filter : model.getJSONArray("indexFilters")) { //$NON-NLS-1$
			Target.INDEX_FILTERS.add((String) filter);
		}
		JSONArray targets = model.getJSONArray("targets"); //$NON-NLS-1$
		for (int i = 0; i < targets.length(); i++) {
			JSONObject jsTarget = targets.getJSONObject(i);
			Target target = new Target(jsTarget.getString("name")); //$NON-NLS-1$
			for (Object name : jsTarget.getJSONArray("connections")) { //$NON-NLS-1$
				target.connections.add(connections.get(name));
			}
			target.defaultConnection = connections.get(jsTarget.optString("defaultConnection")); //$NON-NLS-1$
			JSONArray devices = jsTarget.getJSONArray("devices"); //$NON-NLS-1$
			for (int j = 0; j < devices.length(); j++) {
				JSONObject jsDevice = devices.getJSONObject(j);
				if (!jsDevice.has("name")) { //$NON-NLS-1$
					jsDevice.put("name", target.name); //$NON-NLS-1$
				}
				Device device = new RealDevice(target, jsDevice);
				target.devices.add(device);
				Device.BY_ID.put(device.getId(), device);
			}
			Target.ALL.add(target);
		}
	}

	/** The debug connection of the given name, or null. */
	public SystemSetupWriter.SetupItem getConnection(String name) {
		return connections.get(name);
	}
}
