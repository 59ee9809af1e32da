// Stand-in for the CCS host: collects the issues a CCS service reports.
package com.ti.common.project.core.services;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class CommonServiceCallback {

	private static final String ID = "com.ti.ccscloud.host"; //$NON-NLS-1$

	/** Issues at or above the threshold severity. */
	public final List<IStatus> issues = new ArrayList<>();

	private final int threshold;

	private final MultiStatus status = new MultiStatus(ID, 0, "", null); //$NON-NLS-1$

	public CommonServiceCallback(int threshold) {
		this.threshold = threshold;
	}

	public MultiStatus getMultiStatus() {
		return status;
	}

	public void handleError(String message, int code, Throwable t) {
		IStatus issue = new Status(IStatus.ERROR, ID, code, message, t);
		status.add(issue);
		if (issue.getSeverity() >= threshold) {
			issues.add(issue);
		}
	}
}
