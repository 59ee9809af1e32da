/*
 * Holds the server's message texts as static string fields, which Eclipse NLS fills from a
 * properties bundle when the class loads.
 */
package com.ti.ccscloud.server.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Messages specific to the CCS Server
 */
public class CCSServerMessages extends NLS {
	/**
	 * Bundle base name, which NLS resolves to a messages properties file in this package.
	 */
	private static final String BUNDLE_NAME = "com.ti.ccscloud.server.internal.messages"; //$NON-NLS-1$
	
	public static String server_msg_started;
	public static String server_msg_bindFailed;
	public static String server_msg_unknownCommand;
	public static String server_msg_unexpectedError;
	public static String server_msg_unfinishedMessage;
	
	public static String bufferingBuildConsole_msg_outputLimitExceeded;
	
	public static String buildProjectHandler_msg_projectNotSecure;
	
	public static String importProjectHandler_msg_noUploadInProgress;
	
	public static String projectPropertiesHandler_msg_linkedResourceCannotBeDeleted;
	public static String projectPropertiesHandler_msg_linkedResourceCannotBeRenamed;
	
	static {
		// Runs when the class loads and sets each field to the bundle value whose key matches the
		// field's name.
		initializeMessages(BUNDLE_NAME, CCSServerMessages.class);
	}
}
