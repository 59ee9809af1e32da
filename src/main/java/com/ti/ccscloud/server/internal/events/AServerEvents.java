/*
 * Defines, as string constants, the names of server events and the payload keys those events
 * carry; each key constant repeats its event's name before a double underscore.
 */
package com.ti.ccscloud.server.internal.events;

@SuppressWarnings({ "javadoc" })
public abstract class AServerEvents {
	// error
	public static final String	E__ERROR			= "error"; //$NON-NLS-1$
	public static final String	E__ERROR__MESSAGE	= "message"; //$NON-NLS-1$ 

	// notifications about synchronously-initiated changes
	public static final String E__PROJECT_CREATED = "projectCreated"; //$NON-NLS-1$
	// Several events reuse the same key string, so a payload key alone does not identify its
	// event, and the event name has to be checked first.
	public static final String E__PROJECT_CREATED__DETAILS = "details"; //$NON-NLS-1$
	
	public static final String E__PROJECT_IMPORTED = "projectImported"; //$NON-NLS-1$
	public static final String E__PROJECT_IMPORTED__DETAILS = "details"; //$NON-NLS-1$
	
	public static final String E__PROJECT_BUILT = "projectBuilt"; //$NON-NLS-1$
	public static final String E__PROJECT_BUILT__DETAILS = "details"; //$NON-NLS-1$

	// notifications about asynchronous changes
	public static final String E__PROJECT_LOADED = "projectLoaded"; //$NON-NLS-1$
	// The loaded and unloaded events both identify the project under the same key.
	public static final String E__PROJECT_LOADED__NAME = "name"; //$NON-NLS-1$ 
	
	public static final String E__PROJECT_UNLOADED = "projectUnloaded"; //$NON-NLS-1$
	public static final String E__PROJECT_UNLOADED__NAME = "name"; //$NON-NLS-1$
	
	public static final String E__FILE_ADDED = "fileAdded"; //$NON-NLS-1$ 
	public static final String E__FILE_ADDED__PATH = "path"; //$NON-NLS-1$ 
	
	public static final String E__PROJECT_PROPERTIES_CHANGED = "projectPropertiesChanged"; //$NON-NLS-1$
	public static final String E__PROJECT_PROPERTIES_CHANGED__PROJECT = "project"; //$NON-NLS-1$
}
