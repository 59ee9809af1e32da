// Stand-in for the CCS host: the kind of artifact a project builds.
package com.ti.common.project.core;

public enum OutputType {
	EXECUTABLE, LIBRARY
}
