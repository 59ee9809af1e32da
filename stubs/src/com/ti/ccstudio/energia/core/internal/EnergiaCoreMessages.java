// Stand-in for the CCS host: Energia messages.
package com.ti.ccstudio.energia.core.internal;

import org.eclipse.osgi.util.NLS;

public class EnergiaCoreMessages extends NLS {
	private static final String BUNDLE_NAME = "com.ti.ccstudio.energia.core.internal.messages"; //$NON-NLS-1$

	public static String sketchImporter_msg_notEnergiaProject;
	public static String sketchImporter_msg_boardNotDetermined;

	static {
		initializeMessages(BUNDLE_NAME, EnergiaCoreMessages.class);
	}
}
