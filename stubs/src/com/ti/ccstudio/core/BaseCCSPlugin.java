// Stand-in for the CCS host: base of CCS plug-in activators.
package com.ti.ccstudio.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public abstract class BaseCCSPlugin extends Plugin {

	protected abstract void singletonInit();

	protected abstract void singletonDispose();

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		singletonInit();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		singletonDispose();
		super.stop(context);
	}

	protected IStatus doCreateStatus(int severity, int code, String msg, Throwable t) {
		return new Status(severity, getBundle().getSymbolicName(), code, msg, t);
	}

	protected void doLog(IStatus status) {
		getLog().log(status);
	}

	protected void doLog(Throwable t) {
		doLog(t.getMessage(), t);
	}

	protected void doLog(String message, Throwable t) {
		doLog(doCreateStatus(IStatus.ERROR, 0, message, t));
	}
}
