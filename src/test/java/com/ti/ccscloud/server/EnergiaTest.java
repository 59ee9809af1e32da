/*
 * Checks the sketch commands of a started server. It covers the targets, boards and example groups
 * offered, importing a workspace sketch file as a project and adding a library to it, and the
 * expectSketchUpload flow, in which a sketch file later written into the workspace becomes a
 * project. Responses are taken per request, while events are looked up among the messages the
 * inherited client keeps pending, so they need not be taken in arrival order.
 */
package com.ti.ccscloud.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnergiaTest extends ServerCase {

	/**
	 * Workspace folder of the shared server, used to write sketch files and check project folders.
	 */
	static Path ws;

	@BeforeAll
	static void start() throws Exception {
		server = new Server(dir.resolve("ws"));
		ws = server.workspace;
	}

	@Test
	void listsTargetsBoardsAndExampleSketches() throws Exception {
		JSONArray targets = client.request("importSketch_fields").getJSONArray("targets");
		// Index 1 is expected to be the tivac target with its single board, compared as exact JSON
		// text.
		assertEquals("{\"name\":\"Energia Tiva C\",\"boards\":[{\"name\":\"Tiva C Series LaunchPad\",\"id\":\"EK-TM4C123GXL\"}],\"id\":\"tivac\"}", targets.getJSONObject(1).toString());
		String examples = client.request("importSketch_examples", "targetId", "tivac").getString("examples");
		// matches needs the whole string to match, so the list must start with the Basic group and
		// end with the closing groups tag; .* absorbs the varying template path and the further
		// sketches.
		assertTrue(examples.matches("<groups><group name=\"Basic\"><sketch name=\"Empty Sketch\" path=\"@ccs/.*/templates/blank.ino\"/></group>"
				+ "<group name=\"examples\"><subgroup name=\"01.Basics\"><sketch name=\"Blink\" path=\"@ccs/energia/examples/01.Basics/Blink/Blink.ino\"/>.*"
				+ "<group name=\"examples\"><subgroup name=\"Basics\"><sketch name=\"master_writer\" .*</groups>"), examples);
	}

	@Test
	void importsSketchesAndTheirLibraries() throws Exception {
		// The sketch file is moved, not copied: it leaves the workspace root and shows up as
		// Sketch.ino in a folder named after projectName.
		Server.write(ws.resolve("Root.ino"), "void setup() {}\nvoid loop() {}\n");
		assertEquals("OK", client.request("importSketch", "sketchFile", "@workspace/Root.ino", "boardId", "EK-TM4C123GXL", "projectName", "Sketch").getString("result"));
		client.event("projectLoaded", "Sketch");
		// The created event records the original @workspace path of the sketch as origin.
		assertEquals("@workspace/Root.ino", client.event("projectCreated", "Sketch").getJSONObject("details").getString("origin"));
		assertFalse(Files.exists(ws.resolve("Root.ino")));
		assertTrue(Files.isRegularFile(ws.resolve("Sketch/Sketch.ino")));
		// A missing sketch file gives an error response.
		assertTrue(client.request("importSketch", "sketchFile", "@workspace/Missing.ino", "boardId", "EK-TM4C123GXL").has("error"));

		String libraries = client.request("importLibraries_fields", "projectName", "Sketch").getString("libraries");
		// Libraries are grouped by the folder they come from, the common folder before the
		// target's own.
		assertEquals("<groups><group name=\"@ccs/energia/libraries\"><library name=\"SPI\" path=\"@ccs/energia/libraries/SPI\"/></group>"
				+ "<group name=\"@ccs/energia/tivac/libraries\"><library name=\"Wire\" path=\"@ccs/energia/tivac/libraries/Wire\"/></group></groups>", libraries);
		// Importing a library adds a project named Wire and a reference to it in the sketch's
		// .project.
		assertEquals("OK", client.request("importLibraries", "projectName", "Sketch", "libraries", new JSONArray().put("@ccs/energia/tivac/libraries/Wire")).getString("result"));
		client.event("projectImported", "Wire");
		assertTrue(Files.readString(ws.resolve("Sketch/.project")).contains("<project>Wire</project>"));
		JSONObject list = client.request("listProjectProperties");
		assertEquals("Sketch", list.getString("lastLoadedProject"));
		// Only the Wire project is flagged isEnergiaLibrary; every other listed project must
		// report false.
		for (Object p : list.getJSONArray("projects")) {
			assertEquals(((JSONObject) p).getString("name").equals("Wire"), ((JSONObject) p).getBoolean("isEnergiaLibrary"));
		}
		assertTrue(client.request("importLibraries", "projectName", "Sketch", "libraries", new JSONArray().put("@ccs/energia/nowhere")).has("error"));

		// A library project and an unknown name get the same refusal.
		assertEquals("Project Wire is not an Energia sketch project", client.request("importLibraries_fields", "projectName", "Wire").getString("error"));
		assertEquals("Project Nope is not an Energia sketch project", client.request("importLibraries_fields", "projectName", "Nope").getString("error"));
		// Rewriting the board line of .ccsproject to an unknown id makes the board impossible to
		// determine.
		Server.write(ws.resolve("Sketch/.ccsproject"), Files.readString(ws.resolve("Sketch/.ccsproject")).replace("board=EK-TM4C123GXL", "board=Unknown"));
		assertEquals("The board of project Sketch cannot be determined", client.request("importLibraries_fields", "projectName", "Sketch").getString("error"));
	}

	@Test
	void importsAnExpectedSketchUploadAndReportsAFailedOne() throws Exception {
		// The command is sent raw with the fixed id e, so its response stays pending. The request
		// after it waits for a round trip before the sketch file is written.
		client.send(new JSONObject().put("id", "e").put("command", "expectSketchUpload").put("sketchFile", "@workspace/Up.ino").put("boardId", "MSP-EXP430G2553LP"));
		client.request("listProjectProperties");
		Server.write(ws.resolve("Up.ino"), "void setup() {}\nvoid loop() {}\n");
		client.event("projectCreated", "Up");
		client.send(new JSONObject().put("id", "e").put("command", "expectSketchUpload").put("sketchFile", "@workspace/Up.ino").put("boardId", "MSP-EXP430G2553LP"));
		client.request("listProjectProperties");
		Server.write(ws.resolve("Up.ino"), "void setup() {}\nvoid loop() {}\n");
		// A second upload under the same name fails with an error event, and at that point no
		// fileAdded event is pending for the file.
		assertEquals("A project named 'Up' already exists in the workspace.\n\n", client.event("error").getString("message"));
		assertFalse(client.pending.toString().contains("fileAdded"));
	}
}
