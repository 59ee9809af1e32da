// Stand-in for the CDT host: user-defined build variables, of the workspace and of configurations.
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.runtime.CoreException;

public interface IUserVarSupplier {
	IStorableCdtVariables getWorkspaceVariablesCopy();

	boolean setWorkspaceVariables(IStorableCdtVariables vars) throws CoreException;

	ICdtVariable[] getMacros(ICConfigurationDescription cfg);

	ICdtVariable createMacro(String name, int type, String value, ICConfigurationDescription cfg);
}
