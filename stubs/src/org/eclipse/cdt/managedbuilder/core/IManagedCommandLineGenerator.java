// Stand-in for the CDT host: builds a tool's command line.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedCommandLineGenerator {
	IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags, String outputFlag,
			String outputPrefix, String outputName, String[] inputResources, String commandLinePattern);
}
