/*
 * Each test runs a Server process over its own temporary workspace and checks the behaviour the
 * assertions pin down. It binds the first free port of a range and writes that port into
 * .metadata/ccsserver.info. It exits with code 0 after a stop command and leaves the workspace's
 * projects for the next start. It reports when no port of the range can be bound, and answers
 * unknown commands and handler failures while going on. It echoes xcs requests and exits on its
 * own when no client comes or the last one is lost.
 */
package com.ti.ccscloud.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {

	@TempDir
	Path ws;

	@Test
	void bindsFirstFreePortOfRangeAndStopsOnRequestKeepingTheWorkspace() throws Exception {
		// Holding port 23456 open makes the first port of the range 23456-23460 busy, so the
		// server is expected on 23457; the server's output is the assertion message, so a failure
		// shows its log.
		try (ServerSocket taken = new ServerSocket(23456); Server server = new Server(ws, "-ccs.port", "23456-23460")) {
			assertEquals(23457, server.port, server.output.toString());
			assertTrue(Files.readString(ws.resolve(".metadata/ccsserver.info")).contains("ccs.port = 23457"));
			Server.Client client = server.connect();
			assertEquals("OK", client.request("createProject", "projectName", "Kept", "deviceId", "MSP430G2553").getString("result"));
			// The stop command goes through send rather than request, and the test then waits for
			// the process to end with exit code 0.
			client.send(new JSONObject().put("id", "9").put("command", "stop"));
			assertTrue(server.waitForExit(30));
			assertEquals(0, server.process.exitValue());
		}
		// A second server on the same workspace must list the project made before the stop, which
		// shows the workspace outlived the first process.
		try (Server server = new Server(ws)) {
			assertEquals("Kept", server.connect().request("listProjectProperties").getJSONArray("projects").getJSONObject(0).getString("name"));
		}
	}

	@Test
	void reportsBindFailureWhenNoPortOfTheRangeIsFree() throws Exception {
		// A one-port range whose only port is held open leaves nothing to bind, so the process is
		// expected to exit and name the range in its output.
		try (ServerSocket taken = new ServerSocket(23470); Server server = new Server(ws, "-ccs.port", "23470-23470")) {
			assertTrue(server.waitForExit(30));
			assertTrue(server.output.toString().contains("failed to bind to a port in the range 23470-23470"), server.output.toString());
		}
	}

	@Test
	void answersUnknownCommandsAndHandlerFailuresAndGoesOn() throws Exception {
		// The content-filters path points at a file that is never created, yet
		// createProject_fields is still expected to answer, with an empty devices list.
		try (Server server = new Server(ws, "-ccs.contentFilters", ws.resolve("missing.json").toString())) {
			Server.Client client = server.connect();
			assertEquals(0, client.request("createProject_fields").getJSONArray("devices").length());
			assertEquals("Unknown command: frobnicate", client.request("frobnicate").getString("error"));
			// getProjectProperties without arguments is expected to fail inside its handler; the
			// reply carries the error, and the request after it still gets answered.
			assertTrue(client.request("getProjectProperties").getString("error").startsWith("Unexpected error: "));
			// The xcs reply is expected to carry back the service and args it was given, so the
			// nested core value 1 must come back intact.
			JSONObject xcs = client.request("xcs", "service", "debug", "args", new JSONObject().put("core", 1));
			assertEquals("debug", xcs.getJSONObject("result").getString("service"));
			assertEquals(1, xcs.getJSONObject("result").getJSONObject("args").getInt("core"));
		}
	}

	@Test
	void stopsByItselfWithoutClients() throws Exception {
		try (Server server = new Server(ws, "-ccs.firstConnectionTimeout", "1000")) {
			assertTrue(server.waitForExit(30));
		}
		try (Server server = new Server(ws, "-ccs.lostConnectionTimeout", "1000")) {
			// Closing the only client's socket is what starts the 1000 ms lost-connection
			// countdown.
			server.connect().socket.close();
			assertTrue(server.waitForExit(30));
		}
		// Here the client stays open, so with a 3000 ms lost-connection timeout the server must
		// still be running when the wait gives up.
		try (Server server = new Server(ws, "-ccs.lostConnectionTimeout", "3000")) {
			server.connect();
			assertFalse(server.waitForExit(5));
		}
	}
}
