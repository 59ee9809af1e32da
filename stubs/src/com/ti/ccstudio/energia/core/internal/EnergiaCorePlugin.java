// Stand-in for the CCS host: activator of the host bundle; on start it has the project-state monitor
// follow workspace changes.
package com.ti.ccstudio.energia.core.internal;

import com.ti.common.project.core.internal.events.ProjectStateMonitor;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class EnergiaCorePlugin extends Plugin {

	private static EnergiaCorePlugin plugin;

	public static EnergiaCorePlugin getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		ResourcesPlugin.getWorkspace().addResourceChangeListener(ProjectStateMonitor.INSTANCE, ProjectStateMonitor.EVENTS);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(ProjectStateMonitor.INSTANCE);
		plugin = null;
		super.stop(context);
	}
}
