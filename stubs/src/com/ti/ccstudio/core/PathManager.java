// Stand-in for the CCS host: well-known CCS paths.
package com.ti.ccstudio.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class PathManager {

	public static final PathManager INSTANCE = new PathManager();

	/** The product (CCS install) directory: the Eclipse install location. */
	public IPath getProductDir() {
		return new Path(Platform.getInstallLocation().getURL().getPath()).removeTrailingSeparator();
	}
}
