// Stand-in for the CDT host: a C/C++ project's description.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public interface ICProjectDescription {
	IProject getProject();

	String getName();

	ICConfigurationDescription[] getConfigurations();
}
