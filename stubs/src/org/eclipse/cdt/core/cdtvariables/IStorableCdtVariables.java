// Stand-in for the CDT host: a set of build variables that can be stored.
package org.eclipse.cdt.core.cdtvariables;

public interface IStorableCdtVariables {
	ICdtVariable createMacro(String name, int type, String value);
}
