// Stand-in for the CDT host: a configuration's builder settings.
package org.eclipse.cdt.managedbuilder.core;

public interface IBuilder {
	boolean isInternalBuilder();

	boolean isCustomBuilder();

	boolean isManagedBuildOn();

	boolean isParallelBuildOn();

	boolean isDefaultBuildCmd();
}
