// Stand-in for the CCS host: a device of the device model (read by DeviceModelLoader from data/devices.json).
package com.ti.ccstudio.devicemodel;

import java.util.HashMap;
import java.util.Map;

import com.ti.common.core.ICommonTypes;

import org.json.JSONObject;

public abstract class Device {

	public enum Type { REAL, LEGACY }

	static final Map<String, Device> BY_ID = new HashMap<>();

	private final JSONObject json;

	Device(JSONObject json) {
		this.json = json;
	}

	public static Device getInstance(String deviceId) {
		return BY_ID.get(deviceId);
	}

	public boolean isReal() {
		return this instanceof RealDevice;
	}

	public Type getType() {
		return Type.valueOf(json.optString("type", "REAL")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getDeviceIndexFilterKey() {
		return json.getString("filter"); //$NON-NLS-1$
	}

	public String getName() {
		return json.getString("name"); //$NON-NLS-1$
	}

	public String getId() {
		return json.getString("id"); //$NON-NLS-1$
	}

	public ISA getISA() {
		return new ISA(json.getString("isa")); //$NON-NLS-1$
	}

	public ISAFamily getISAFamily() {
		return new ISAFamily(ICommonTypes.DeviceFamily.valueOf(json.getString("family"))); //$NON-NLS-1$
	}

	/** The device variant. */
	public String toCommonType() {
		return json.optString("variant", getISAFamily().toCommonType() + "_" + getId()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public ICommonTypes.ToolChain getDefaultToolChain() {
		return json.has("toolChain") ? ICommonTypes.ToolChain.valueOf(json.getString("toolChain")) : null; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
