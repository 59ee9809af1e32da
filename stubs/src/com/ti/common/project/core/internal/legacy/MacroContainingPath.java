// Stand-in for the CCS host: a path that starts with a build macro reference such as ${VAR}.
package com.ti.common.project.core.internal.legacy;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class MacroContainingPath {

	public static IPath fromOSString(String path) {
		return Path.fromOSString(path);
	}
}
