package com.ti.ccscloud.server.internal;

import com.ti.ccstudio.core.BaseCCSPlugin;

import org.eclipse.core.runtime.IStatus;

/**
 * CCS Server plug-in class
 */
public class CCSServerPlugin extends BaseCCSPlugin {
	
	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "com.ti.ccscloud.server"; //$NON-NLS-1$
	
	/**
	 * Set by singletonInit and cleared by singletonDispose. Every static helper below dereferences
	 * it, so calling one outside the plug-in's lifetime throws a NullPointerException.
	 */
	private static CCSServerPlugin plugin;
	
	/**
	 * Returns the singleton instance of this plug-in.
	 * 
	 * @return the singleton instance
	 */
	public static CCSServerPlugin getDefault() {
		return plugin;
	}
	
	/* (non-Javadoc)
	 * @see com.ti.ccstudio.core.BaseCCSPlugin#singletonInit()
	 */
	@Override
	protected void singletonInit() {
		plugin = this;
	}
	
	/* (non-Javadoc)
	 * @see com.ti.ccstudio.core.BaseCCSPlugin#singletonDispose()
	 */
	@Override
	protected void singletonDispose() {
		plugin = null;
	}
	
	/**
	 * Creates a new {@link IStatus} with the given <code>severity</code>,
	 * <code>code</code>, <code>msg</code>, and <code>t</code> values.
	 * 
	 * @param severity the severity of the status
	 * @param code the status code
	 * @param msg a message
	 * @param t a exception. This value may be <code>null</code>.
	 * @return a new status instance
	 */
	public static IStatus createStatus(int severity, int code, String msg, Throwable t) {
		// The status is built by the base plug-in class, which supplies this plug-in's identity.
		return getDefault().doCreateStatus(severity, code, msg, t);
	}
	
	/**
	 * Logs an {@link IStatus} to this plug-in's log.
	 * 
	 * @param status the status to log
	 */
	public static void log(IStatus status) {
		getDefault().doLog(status);
	}
	
	/**
	 * Logs an {@link Throwable} to this plug-in's log.
	 * 
	 * @param t the {@link Throwable} to log
	 */
	public static void log(Throwable t) {
		getDefault().doLog(t);
	}
	
	/**
	 * Logs a message and a {@link Throwable} to this plug-in's log.
	 * 
	 * @param message the message to log
	 * @param t the {@link Throwable} to log
	 */
	public static void log(String message, Throwable t) {
		getDefault().doLog(message, t);
	}
	
}
