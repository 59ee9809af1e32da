// Stand-in for the CCS host: a device that belongs to a target.
package com.ti.ccstudio.devicemodel;

import org.json.JSONObject;

public class RealDevice extends Device {

	private final Target target;

	RealDevice(Target target, JSONObject json) {
		super(json);
		this.target = target;
	}

	public Target getTarget() {
		return target;
	}
}
