// Stand-in for the CDT host: the tool settings of one resource.
package org.eclipse.cdt.managedbuilder.core;

public interface IResourceConfiguration {
	ITool[] getTools();
}
