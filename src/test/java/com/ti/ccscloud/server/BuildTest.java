/*
 * Runs buildProjects against a started server. A build of a project with a reference streams
 * incremental responses before the final one, and the test joins their outputs to check build
 * order, command lines and the artifacts reported after projectBuilt events. A second test imports
 * projects whose settings or links must be refused for a remote build and checks each error text.
 * It also covers two define values whose quoting decides the outcome.
 */
package com.ti.ccscloud.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BuildTest extends ServerCase {

	@BeforeAll
	static void start() throws Exception {
		// Assigns the server shared by this class's tests, on a fresh workspace folder under dir.
		server = new Server(dir.resolve("ws"));
	}

	/** Builds and returns the final response; the increments before it are taken into outputs. */
	private JSONObject build(JSONArray increments, String buildType, String... projects) throws Exception {
		// request returns only the final response. The incremental responses with the same id stay
		// in pending until this loop moves them, in arrival order, into increments.
		JSONObject done = client.request("buildProjects", "projectNames", new JSONArray(List.of(projects)), "buildType", buildType);
		// Iterates over a copy because matching messages are removed from pending inside the loop.
		for (JSONObject m : List.copyOf(client.pending)) {
			if (m.getString("id").equals(done.getString("id"))) {
				increments.put(m);
				client.pending.remove(m);
			}
		}
		return done;
	}

	/**
	 * Finds a project by name in listProjectProperties. It returns null when none matches, so a
	 * caller's getString then throws NullPointerException.
	 */
	private JSONObject properties(String name) throws Exception {
		for (Object p : client.request("listProjectProperties").getJSONArray("projects")) {
			if (((JSONObject) p).getString("name").equals(name)) {
				return (JSONObject) p;
			}
		}
		return null;
	}

	@Test
	void buildsReferencedProjectsFirstStreamingTheirOutputAndCleans() throws Exception {
		client.request("createProject", "projectName", "Lib", "deviceId", "MSP430G2553");
		client.request("importProject", "location", Server.project(dir.resolve("src/App"), "App", "", "", "Lib").toString());
		JSONArray increments = new JSONArray();
		JSONObject done = build(increments, "full", "App");
		// The first increment lists the requested project before the one it references.
		assertEquals(List.of("App", "Lib"), increments.getJSONObject(0).getJSONArray("affectedProjects").toList());
		JSONArray outputs = new JSONArray();
		// Skips the first increment, which carries affectedProjects rather than outputs, then
		// joins the outputs of the rest and of the final response in order.
		for (Object m : increments.toList().subList(1, increments.length())) {
			outputs.putAll((List<?>) ((Map<?, ?>) m).get("outputs"));
		}
		outputs.putAll(done.getJSONArray("outputs"));
		String text = outputs.toString();
		// In the output the block for Lib comes first, with affectedProjects in build order (Lib,
		// App), the reverse of the first increment.
		assertTrue(text.contains("{\"affectedProjects\":[\"Lib\",\"App\"],\"project\":\"Lib\""), text);
		assertTrue(text.contains("cl430 --include_path=@ccs/tools/compiler/ti-cgt-msp430_21.6.1.LTS/include --include_path=@workspace/App --opt_level=0 --output_file=main.obj @workspace/App/main.c\\n"), text);
		// The ulimit prefix of the command line must not reach the client.
		assertFalse(text.contains("ulimit"));
		// The artifacts are read only after both projectBuilt events have been taken.
		client.event("projectBuilt", "\"Lib\"");
		client.event("projectBuilt", "\"App\"");
		assertEquals("Debug/Lib.hex", properties("Lib").getString("postBuildArtifact"));
		assertEquals("Debug/App.out", properties("App").getString("buildArtifact"));
		assertEquals("Debug/App.hex", properties("App").getString("postBuildArtifact"));

		// A clean of App affects only App: afterwards App has no buildArtifact while Lib keeps its
		// own.
		increments = new JSONArray();
		build(increments, "clean", "App");
		assertEquals(List.of("App"), increments.getJSONObject(0).getJSONArray("affectedProjects").toList());
		client.event("projectPropertiesChanged", "\"App\"");
		assertFalse(properties("App").has("buildArtifact"));
		assertTrue(properties("Lib").has("buildArtifact"));
	}

	@Test
	void refusesProjectsThatAreNotSecureForARemoteBuild() throws Exception {
		String outside = dir.resolve("outside").toString();
		// Each project name carries the case it holds: P170 a prebuild step, P180 a postbuild
		// step, P220 an include path outside the accessible locations, P300 a define with a
		// semicolon.
		Map<String, String> cases = Map.of("P170", "\"prebuildStep\": \"echo\"", "P180", "\"postbuildStep\": \"rm -rf x\"",
				"P220", options("include", outside), "P300", options("define", "A;B"));
		for (Map.Entry<String, String> c : cases.entrySet()) {
			client.request("importProject", "location", Server.project(dir.resolve(c.getKey()), c.getKey(), c.getValue(), "").toString());
		}
		// P190 links a folder outside the accessible locations; P160 is a project folder that also
		// holds its own makefile.
		client.request("importProject", "location", Server.project(dir.resolve("P190"), "P190", "", "<link><name>o</name><type>2</type><location>" + outside + "</location></link>").toString());
		Server.write(Server.project(dir.resolve("P160"), "P160", "", "").resolve("makefile"), "all:\n");
		client.request("importProject", "location", dir.resolve("P160").toString());
		for (String name : List.of("P160", "P170", "P180", "P190", "P220", "P300")) {
			// The expected code is the name without its leading P, e.g. P220 gives "code 220".
			assertEquals("Project " + name + " cannot be built remotely: it is not secure (code " + name.substring(1) + ")",
					build(new JSONArray(), "", name).getString("error"));
		}
		// After Java and JSON unescaping, the define is backslash, quote, A;B, backslash, quote,
		// and it is still refused with code 300.
		client.request("importProject", "location", Server.project(dir.resolve("Escaped"), "Escaped", options("define", "\\\\\\\"A;B\\\\\\\""), "").toString());
		assertEquals("Project Escaped cannot be built remotely: it is not secure (code 300)", build(new JSONArray(), "", "Escaped").getString("error"));
		// This value splits into two defines: A;B inside real quotes, and 1200 L's. The build
		// runs, and the long command line shows the truncation marker.
		client.request("importProject", "location", Server.project(dir.resolve("Quoted"), "Quoted", options("define", "\\\"A;B\\\"\", \"" + "L".repeat(1200)), "").toString());
		JSONObject done = build(new JSONArray(), "", "Quoted");
		assertTrue(done.getJSONArray("outputs").toString().contains("--define=\\\"A;B\\\" --define=LLL"), done.toString());
		assertTrue(done.getJSONArray("outputs").toString().contains("...(line truncated)..."), done.toString());
	}

	/**
	 * Builds a cfg fragment that gives the compiler one option with one value. The value goes into
	 * the JSON string as is, so callers escape quotes themselves, as the Escaped and Quoted cases
	 * do.
	 */
	private static String options(String option, String value) {
		return "\"tools\": [{\"superClass\": \"msp430.compiler\", \"options\": {\"msp430.compiler." + option + "\": [\"" + value + "\"]}}]";
	}
}
