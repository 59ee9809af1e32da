// Stand-in for the CDT host: a build configuration's description.
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
}
