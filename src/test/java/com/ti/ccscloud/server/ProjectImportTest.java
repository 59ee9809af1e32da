/*
 * Tests how a server, with the whole test folder registered as @ext, brings projects into its
 * workspace. It covers importing a folder, importing the folders written during an upload window,
 * following project folders created, renamed and deleted on disk, and cleanup at start. Files are
 * changed on disk directly, and the test then waits for the events the server pushes.
 */
package com.ti.ccscloud.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProjectImportTest extends ServerCase {

	static Path ws;

	@BeforeAll
	static void start() throws Exception {
		// ext=dir makes every path under the test folder reachable as @ext.
		server = new Server(dir.resolve("ws"), "-ccs.accessibleExternalLocations", "ext=" + dir);
		ws = server.workspace;
	}

	@Test
	void importsProjectFoldersIntoTheWorkspace() throws Exception {
		Server.project(dir.resolve("src/Imp"), "Imp", "", "");
		// The imported event records the location as given, as origin.
		assertEquals("OK", client.request("importProject", "location", "@ext/src/Imp").getString("result"));
		assertEquals("@ext/src/Imp", client.event("projectImported", "Imp").getJSONObject("details").getString("origin"));
		client.event("projectLoaded", "Imp");
		assertTrue(Files.isRegularFile(ws.resolve("Imp/main.c")));
		Files.createDirectories(dir.resolve("src/Empty"));
		// An absolute location is reported back in its @ext form, and the error ends in two
		// newlines.
		assertEquals("No project found in @ext/src/Empty\n\n", client.request("importProject", "location", dir.resolve("src/Empty").toString()).getString("error"));
	}

	@Test
	void importsTheFoldersOfAnUploadWhileTheSynchronizerIsQuiet() throws Exception {
		// Between begin and end, files written into the workspace must raise no events. The 1.5 s
		// sleep gives them time to be noticed before end.
		assertEquals("OK", client.request("uploadProjects_begin").getString("result"));
		Server.project(ws.resolve("Up"), "Up", "", "");
		Server.write(ws.resolve("during.txt"), "x");
		Thread.sleep(1500);
		assertEquals("OK", client.request("uploadProjects_end").getString("result"));
		client.event("projectImported", "Up");
		// After end, new files are reported again, and at that point nothing pending mentions
		// during.txt.
		Server.write(ws.resolve("after.txt"), "x");
		client.event("fileAdded", "@workspace/after.txt");
		assertFalse(client.pending.toString().contains("during.txt"));

		client.request("uploadProjects_begin");
		// Cancel is sent raw with id c. The next request waits for a round trip, and then a new
		// file must give fileAdded, so cancel also ends the quiet period.
		client.send(new JSONObject().put("id", "c").put("command", "uploadProjects_cancel"));
		client.request("listProjectProperties");
		Server.write(ws.resolve("cancelled.txt"), "x");
		client.event("fileAdded", "@workspace/cancelled.txt");
	}

	@Test
	void synchronizesProjectFoldersAddedRenamedAndDeletedInTheWorkspace() throws Exception {
		Server.write(ws.resolve("notes.txt"), "x");
		client.event("fileAdded", "@workspace/notes.txt");
		Server.project(ws.resolve("Sync"), "Sync", "", "");
		client.event("projectImported", "Sync");
		// A second folder declaring the same name Sync is imported under its folder name, and its
		// .project is rewritten to Sync2.
		Server.project(ws.resolve("Sync2"), "Sync", "", "");
		client.event("projectImported", "Sync2");
		assertTrue(Files.readString(ws.resolve("Sync2/.project")).contains("<name>Sync2</name>"));
		// A rename on disk shows up as an unload of the old name and a load of the new one.
		Files.move(ws.resolve("Sync2"), ws.resolve("Sync3"));
		client.event("projectUnloaded", "Sync2");
		client.event("projectLoaded", "Sync3");
		Server.delete(ws.resolve("Sync3"));
		client.event("projectUnloaded", "Sync3");
		// Polls up to 50 times, 100 ms apart (about 5 s), for the list to drop Sync3 after its
		// unload event.
		for (int i = 0; i < 50 && client.request("listProjectProperties").getJSONArray("projects").toString().contains("Sync3"); i++) {
			Thread.sleep(100);
		}
		assertFalse(client.request("listProjectProperties").getJSONArray("projects").toString().contains("Sync3"));
	}

	@Test
	void removesProjectsWhoseFolderIsGoneAndStaleSketchBinariesAtStart() throws Exception {
		// The first run creates a project and builds a sketch, then close stops the server before
		// a project folder is deleted and a second run starts on the same workspace.
		try (Server other = new Server(dir.resolve("ws2"))) {
			Server.Client c = other.connect();
			c.request("createProject", "projectName", "Gone", "deviceId", "MSP430G2553");
			c.request("importSketch", "sketchFile", "@ccs/energia/examples/01.Basics/Blink/Blink.ino", "boardId", "MSP-EXP430G2553LP");
			c.request("buildProjects", "projectNames", new org.json.JSONArray().put("Blink"));
			assertTrue(Files.isRegularFile(dir.resolve("ws2/Blink/Debug/Blink.bin")));
		}
		Server.delete(dir.resolve("ws2/Gone"));
		try (Server other = new Server(dir.resolve("ws2"))) {
			// At restart the project whose folder is gone is dropped, leaving Blink as the first
			// project, and the binary built by the earlier run is removed.
			assertEquals("Blink", other.connect().request("listProjectProperties").getJSONArray("projects").getJSONObject(0).getString("name"));
			assertFalse(Files.exists(dir.resolve("ws2/Blink/Debug/Blink.bin")));
			assertFalse(Files.exists(dir.resolve("ws2/Gone")));
		}
	}
}
