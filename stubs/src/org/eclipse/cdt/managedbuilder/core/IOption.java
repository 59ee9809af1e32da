// Stand-in for the CDT host: a tool option.
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	int BROWSE_FILE = 1;
	int BROWSE_DIR = 2;
	int STRING = 2;
	int STRING_LIST = 3;

	IHoldsOptions getOptionHolder();

	int getBrowseType();

	int getBasicValueType() throws BuildException;

	Object getValue();
}
