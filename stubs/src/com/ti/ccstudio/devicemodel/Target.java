// Stand-in for the CCS host: a target (a board or chip, with one device per core) of the device model.
package com.ti.ccstudio.devicemodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.ti.ccstudio.system.setup.SystemSetupWriter;

public class Target {

	static final Set<Target> ALL = new LinkedHashSet<>();
	static final Set<String> INDEX_FILTERS = new LinkedHashSet<>();

	final String name;
	final List<Device> devices = new ArrayList<>();
	final Set<SystemSetupWriter.SetupItem> connections = new LinkedHashSet<>();
	SystemSetupWriter.SetupItem defaultConnection;

	Target(String name) {
		this.name = name;
	}

	public static Set<Target> getInstances() {
		return ALL;
	}

	public static Set<Target> getInstances(String indexFilter) {
		Set<Target> result = new LinkedHashSet<>();
		for (Target target : ALL) {
			for (Device device : target.devices) {
				if (device.getDeviceIndexFilterKey().equals(indexFilter)) {
					result.add(target);
				}
			}
		}
		return result;
	}

	public static Iterable<String> getIndexFilters() {
		return INDEX_FILTERS;
	}

	public Set<SystemSetupWriter.SetupItem> getSupportedConnections() {
		return connections;
	}

	public List<Device> getDevices() {
		return devices;
	}

	public String getName() {
		return name;
	}

	public SystemSetupWriter.SetupItem pickDefaultConnection(Set<SystemSetupWriter.SetupItem> candidates) {
		if (candidates.contains(defaultConnection)) {
			return defaultConnection;
		}
		return candidates.isEmpty() ? null : candidates.iterator().next();
	}
}
