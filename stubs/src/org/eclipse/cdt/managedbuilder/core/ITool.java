// Stand-in for the CDT host: a build tool.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface ITool extends IHoldsOptions {
	boolean getCustomBuildStep();

	String getToolCommand();

	ITool getSuperClass();

	String getCommandLinePattern();

	IOption[] getOptions();

	String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) throws BuildException;

	IManagedCommandLineGenerator getCommandLineGenerator();

	String getOutputFlag();

	String getOutputPrefix();

	boolean buildsFileType(String extension);

	String getName();

	String getToolCommandFlagsString(IPath inputFileLocation, IPath outputFileLocation) throws BuildException;

	String getId();
}
