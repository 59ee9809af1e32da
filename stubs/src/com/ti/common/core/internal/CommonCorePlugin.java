// Stand-in for the CCS host: whether the product runs in cloud mode (a setting of the product's config.ini).
package com.ti.common.core.internal;

import org.osgi.framework.FrameworkUtil;

public class CommonCorePlugin {

	public static boolean inCloudMode() {
		return Boolean.parseBoolean(FrameworkUtil.getBundle(CommonCorePlugin.class).getBundleContext().getProperty("com.ti.common.cloudMode")); //$NON-NLS-1$
	}
}
