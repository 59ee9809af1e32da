/*
 * Feeds the buffering build console directly, with a dynamic proxy as its project. It checks that
 * an over-long line is cut with a marker and that the ulimit prefix is dropped. It also checks
 * that a build whose output keeps overflowing gets a stop message, a pending hard kill and then no
 * more buffer.
 */
package com.ti.ccscloud.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import com.ti.ccscloud.server.internal.core.BufferingBuildConsole;
import com.ti.ccstudio.project.core.internal.build.CCSGmakeLauncher;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

class BufferingBuildConsoleTest {

	@Test
	void truncatesLongOutputAndKillsABuildThatKeepsOverflowing() throws Exception {
		// The proxy answers getName, hashCode and equals (by identity) and returns null for any
		// other call the console makes on the project.
		IProject project = (IProject) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IProject.class },
				(p, m, args) -> switch (m.getName()) {
					case "getName" -> "Noisy";
					case "hashCode" -> 7;
					case "equals" -> p == args[0];
					default -> null;
				});
		BufferingBuildConsole console = new BufferingBuildConsole();
		console.start(project);
		BufferingBuildConsole.BufferingOutputStream out = console.getOutputStream();
		// The line after the dropped ulimit prefix is "cl430 " plus 1200 x's, 1206 chars, so it
		// must come back cut, with the marker before "next".
		out.write(("ulimit -t 1; cl430 " + "x".repeat(1200) + "\nnext\n").getBytes());
		String text = out.readBuffer();
		assertTrue(text.startsWith("cl430 xxx") && text.contains("...(line truncated)...\nnext\n"), text);
		String last = null;
		// 51 rounds of 500 lines each. Every round but the last must report truncated output; the
		// last is checked for the stop message instead.
		for (int i = 0; i <= 50; i++) {
			out.write("line of output\n".repeat(400).getBytes());
			out.write("more output\n".repeat(100).getBytes());
			last = out.readBuffer();
			assertTrue(i == 50 || last.contains("...(output truncated)..."), last);
		}
		assertTrue(last.contains("The build of project Noisy was stopped: its output exceeded the limit"), last);
		// After the hard kill is taken, readBuffer returns null, so the stopped build hands out no
		// more output.
		assertEquals("The build of project Noisy was stopped: its output exceeded the limit", CCSGmakeLauncher.takeHardKill(project));
		assertNull(out.readBuffer());
	}
}
