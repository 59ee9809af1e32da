// Stand-in for the CCS host: tells listeners about project creation, import, builds, and (from
// workspace changes) projects loaded and unloaded.
package com.ti.common.project.core.internal.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class ProjectStateMonitor implements IResourceChangeListener {

	public static final ProjectStateMonitor INSTANCE = new ProjectStateMonitor();

	public interface Event {
		void fire(AProjectStateAdapter listener) throws CoreException;
	}

	private final List<AProjectStateAdapter> listeners = new CopyOnWriteArrayList<>();

	public void addListener(AProjectStateAdapter listener) {
		listeners.add(listener);
	}

	public void removeListener(AProjectStateAdapter listener) {
		listeners.remove(listener);
	}

	public void fire(Event event) {
		for (AProjectStateAdapter listener : listeners) {
			try {
				event.fire(listener);
			} catch (CoreException | RuntimeException x) {
				Platform.getLog(ProjectStateMonitor.class).log(Status.error(String.valueOf(x.getMessage()), x));
			}
		}
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		if (event.getType() != IResourceChangeEvent.POST_CHANGE) { // deleted (or moved away) or closed
			IProject project = (IProject) event.getResource();
			fire(l -> l.onProjectUnloaded(project));
			return;
		}
		for (IResourceDelta delta : event.getDelta().getAffectedChildren()) {
			IProject project = (IProject) delta.getResource();
			boolean opened = (delta.getFlags() & IResourceDelta.OPEN) != 0 && project.isOpen();
			if (delta.getKind() == IResourceDelta.ADDED && project.isOpen() || opened) {
				fire(l -> l.onProjectLoaded(CoreModel.getDefault().getProjectDescription(project)));
			}
		}
	}

	/** Event mask of the workspace changes this monitor follows. */
	public static final int EVENTS = IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.PRE_CLOSE;
}
