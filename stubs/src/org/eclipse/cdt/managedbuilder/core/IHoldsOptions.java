// Stand-in for the CDT host: something that holds build options.
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions {
}
