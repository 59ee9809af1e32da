/*
 * Tests project creation against a server started with a content filter file and one named
 * external folder reachable as @ext. The filter hides a subfamily pattern, one device, and one
 * connection for one device. The tests check that createProject_fields lists only what remains,
 * that createProject writes settings and pushes loaded, properties-changed and created events, and
 * that generateExample builds projects from a project spec or from a copied file, also outside the
 * workspace.
 */
package com.ti.ccscloud.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProjectCreationTest extends ServerCase {

	@BeforeAll
	static void start() throws Exception {
		// The subfamily entry C6.* hides every subfamily matching it. The connection entry hides
		// that connection only for the named device, not for others.
		Server.write(dir.resolve("filters.json"), new JSONObject()
				.put("targetSubFamilies", new JSONObject().put("hide", List.of("C6.*")))
				.put("devices", new JSONObject().put("hide", List.of("MSP430F5529")))
				.put("connections", new JSONObject().put("hide", List.of(new JSONObject().put("pattern", "TI MSP430 USB2").put("device", "MSP430G2553")))).toString());
		// The ext folder, under the name EXT_ROOT, is the location the @ext paths of
		// generateExample resolve into.
		server = new Server(dir.resolve("ws"), "-ccs.contentFilters", dir.resolve("filters.json").toString(),
				"-ccs.accessibleExternalLocations", "ext[EXT_ROOT]=" + dir.resolve("ext"));
	}

	@Test
	void listsTheTargetsDevicesAndConnectionsThatTheFilterShows() throws Exception {
		JSONObject fields = client.request("createProject_fields");
		// The target filters come back in this fixed order.
		assertEquals(List.of("MSP430", "ARM", "C2000"), fields.getJSONArray("targetFilters").toList());
		JSONArray devices = fields.getJSONArray("devices");
		// Device ids in list order; the hidden device is absent.
		assertEquals("[MSP430G2553, TM4C123GH6PM, AM5728_CortexA15, AM5728_CortexM4]",
				devices.toList().stream().map(d -> ((java.util.Map<?, ?>) d).get("id")).toList().toString());
		// The second USB connection is hidden for this device, so one remains and is also the
		// default.
		assertEquals(List.of("TI MSP430 USB1"), devices.getJSONObject(0).getJSONArray("connections").toList());
		assertEquals("TI MSP430 USB1", devices.getJSONObject(0).getString("defaultConnection"));
		// The name holds two spaces before the bracket and is compared exactly.
		assertEquals("AM5728  [Cortex A]", devices.getJSONObject(2).getString("name"));
		// The ARM filter leaves three devices, TM4C123GH6PM first.
		JSONArray arm = client.request("createProject_fields", "targetFilter", "ARM").getJSONArray("devices");
		assertEquals(3, arm.length());
		assertEquals("Tiva TM4C123GH6PM", arm.getJSONObject(0).getString("name"));
	}

	@Test
	void createsProjectsWithDeviceConnectionAndHexSettingsAndPushesEvents() throws Exception {
		// One createProject pushes three events: loaded, properties changed, then created with
		// origin workspace.
		assertEquals("OK", client.request("createProject", "projectName", "Msp", "deviceId", "MSP430G2553", "connection", "TI MSP430 USB1").getString("result"));
		assertEquals("Msp", client.event("projectLoaded").getString("name"));
		JSONObject changed = client.event("projectPropertiesChanged").getJSONObject("project");
		assertEquals("TI MSP430 USB1", changed.getString("connectionName"));
		assertEquals("targetConfigs/MSP430G2553.ccxml", changed.getString("targetConfiguration"));
		assertEquals("workspace", client.event("projectCreated").getJSONObject("details").getString("origin"));
		JSONObject msp = client.request("getProjectProperties", "projectName", "Msp").getJSONObject("project");
		// The third tool (index 2) carries the hex conversion flags, including the trailing space.
		assertEquals("--intel --memwidth=8 --romwidth=8 --exclude=.eeprom ", msp.getJSONArray("tools").getJSONObject(2).getString("buildFlags"));
		assertTrue(Files.isRegularFile(server.workspace.resolve("Msp/main.c")));

		assertEquals("OK", client.request("createProject", "projectName", "Tiva", "deviceId", "TM4C123GH6PM").getString("result"));
		// For this device .cproject is JSON, and its Debug configuration gets a postbuild step
		// that runs a bash script under CCS_INSTALL_ROOT.
		JSONObject settings = new JSONObject(Files.readString(server.workspace.resolve("Tiva/.cproject")));
		assertTrue(settings.getJSONArray("configurations").getJSONObject(0).getString("postbuildStep").startsWith("bash \"${CCS_INSTALL_ROOT}/utils/tiobj2bin/tiobj2bin\""));

		// Reusing an existing name gives the workspace error, which ends in two newlines.
		assertEquals("A project named 'Tiva' already exists in the workspace.\n\n",
				client.request("createProject", "projectName", "Tiva", "deviceId", "TM4C123GH6PM").getString("error"));
	}

	@Test
	void generatesExamplesFromProjectSpecsAndCopiedFiles() throws Exception {
		Server.write(dir.resolve("ext/specs/blinky.c"), "int main(void) { return 1; }\n");
		Server.write(dir.resolve("ext/specs/blinky.projectspec"), "<projectSpec><project name=\"Blinky\"><file path=\"blinky.c\"/></project></projectSpec>");
		// The spec's file path is taken relative to the spec, so blinky.c lands in the new project
		// folder; origin keeps the @ext path of the spec.
		assertEquals("OK", client.request("generateExample", "projectName", "Blinky", "deviceId", "MSP430G2553", "projectSpec", "@ext/specs/blinky.projectspec").getString("result"));
		JSONObject created = client.event("projectCreated").getJSONObject("details");
		assertEquals("Blinky", created.getString("name"));
		assertEquals("@ext/specs/blinky.projectspec", created.getString("origin"));
		assertTrue(Files.isRegularFile(server.workspace.resolve("Blinky/blinky.c")));

		// With location, the project is created in that external folder and not in the workspace;
		// copyFile places the file there.
		assertEquals("OK", client.request("generateExample", "projectName", "Copied", "deviceId", "TM4C123GH6PM",
				"copyFile", "@ext/specs/blinky.c", "location", "@ext/projects/Copied").getString("result"));
		assertTrue(Files.isRegularFile(dir.resolve("ext/projects/Copied/blinky.c")));
		assertTrue(Files.isRegularFile(dir.resolve("ext/projects/Copied/.ccsproject")));
		assertFalse(Files.exists(server.workspace.resolve("Copied")));
	}
}
