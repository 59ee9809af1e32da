// Stand-in for the CDT host: a build variable.
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.core.runtime.CoreException;

public interface ICdtVariable {
	int VALUE_TEXT = 1;
	int VALUE_PATH_FILE = 3;
	int VALUE_PATH_DIR = 5;
	int VALUE_PATH_ANY = 7;

	String getName();

	int getValueType();

	String getStringValue() throws CoreException;
}
