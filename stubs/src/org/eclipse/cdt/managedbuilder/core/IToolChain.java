// Stand-in for the CDT host: a configuration's tool chain.
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {
}
