// Stand-in for the CCS host: debug connections of the device model.
package com.ti.ccstudio.system.setup;

public class SystemSetupWriter {

	public static class SetupItem {
		public final String name;
		public final String fileName;

		public SetupItem(String name, String fileName) {
			this.name = name;
			this.fileName = fileName;
		}
	}
}
