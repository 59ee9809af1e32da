// Stand-in for the CDT host: a managed build configuration.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IConfiguration {
	IBuilder getBuilder();

	String getPrebuildStep();

	String getPostbuildStep();

	ITool[] getTools();

	IResourceConfiguration[] getResourceConfigurations();

	IResource getOwner();

	String getName();

	IToolChain getToolChain();
}
