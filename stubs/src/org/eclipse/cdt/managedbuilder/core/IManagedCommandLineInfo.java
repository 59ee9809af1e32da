// Stand-in for the CDT host: a generated command line.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedCommandLineInfo {
	String getCommandLine();
}
