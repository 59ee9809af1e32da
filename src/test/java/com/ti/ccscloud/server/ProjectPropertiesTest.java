/*
 * Tests project property commands against a server with an empty content filter and the ext folder
 * registered as @ext under the name EXT_ROOT. Setup imports a project Linked whose include option
 * uses ${EXT_ROOT}. Its links cover a file by an EXT_ROOT URI, a folder inside ext, a folder
 * outside it and a virtual folder, and later tests rely on that project. The tests read and change
 * a connection, toggle build exclusion, export archives, manage linked resources and map paths
 * between their forms. After all tests, the export folder must be gone.
 */
package com.ti.ccscloud.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProjectPropertiesTest extends ServerCase {

	@BeforeAll
	static void start() throws Exception {
		// An empty filter object hides nothing, so both connections of the device stay listed.
		Server.write(dir.resolve("filters.json"), "{}");
		server = new Server(dir.resolve("ws"), "-ccs.contentFilters", dir.resolve("filters.json").toString(),
				"-ccs.accessibleExternalLocations", "ext[EXT_ROOT]=" + dir.resolve("ext"));
		Server.write(dir.resolve("ext/lib/util.c"), "int util;\n");
		Server.write(dir.resolve("ext/lib/inner.c"), "int inner;\n");
		Server.write(dir.resolve("outside/other.c"), "int other;\n");
		// The links are util.c by an EXT_ROOT URI, lib by an absolute path inside ext, outside by
		// an absolute path outside it, and virt by a virtual: URI.
		Server.project(dir.resolve("src/Linked"), "Linked", "\"tools\": [{\"superClass\": \"msp430.compiler\", \"options\": {\"msp430.compiler.include\": [\"${EXT_ROOT}/include\"]}}]", "<link><name>util.c</name><type>1</type><locationURI>EXT_ROOT/lib/util.c</locationURI></link>"
				+ "<link><name>lib</name><type>2</type><location>" + dir.resolve("ext/lib") + "</location></link>"
				+ "<link><name>outside</name><type>2</type><location>" + dir.resolve("outside") + "</location></link>"
				+ "<link><name>virt</name><type>2</type><locationURI>virtual:/virtual</locationURI></link>");
		// Imported once during setup with its own connection, so every test finds Linked.
		assertEquals("OK", server.connect().request("importProject", "location", dir.resolve("src/Linked").toString()).getString("result"));
	}

	@AfterAll
	static void stop() throws Exception {
		// Closing the server must remove the exported archives.
		server.close();
		assertFalse(Files.exists(server.workspace.resolve(".metadata/.exportedProjects")));
	}

	@Test
	void getsAndModifiesTheConnection() throws Exception {
		client.request("createProject", "projectName", "Conn", "deviceId", "MSP430G2553", "connection", "TI MSP430 USB1");
		client.event("projectCreated");
		// Drops the events from creation so the event call below cannot match an earlier
		// projectPropertiesChanged.
		client.pending.clear();
		JSONObject p = client.request("getProjectProperties", "projectName", "Conn").getJSONObject("project");
		assertEquals(List.of("TI MSP430 USB1", "TI MSP430 USB2"), p.getJSONArray("supportedConnections").toList());
		assertEquals("TI MSP430 USB1", p.getString("defaultConnection"));
		// The tool version comes from the project's own settings.
		assertEquals("21.6.1.LTS", p.getString("effectiveToolVersion"));
		assertEquals("MSP430 Compiler", p.getJSONArray("tools").getJSONObject(0).getString("name"));
		// An unknown project gives a response without a project field.
		assertFalse(client.request("getProjectProperties", "projectName", "Nope").has("project"));

		assertEquals("OK", client.request("modifyProjectProperties", "projectName", "Conn", "connection", "TI MSP430 USB2").getString("result"));
		assertEquals("TI MSP430 USB2", client.event("projectPropertiesChanged").getJSONObject("project").getString("connectionName"));
		assertTrue(Files.readString(server.workspace.resolve("Conn/.ccsproject")).contains("connection=TI MSP430 USB2"));
		// An unsupported connection name leaves the stored connection unchanged.
		client.request("modifyProjectProperties", "projectName", "Conn", "connection", "Bogus");
		assertEquals("TI MSP430 USB2", client.request("getProjectProperties", "projectName", "Conn").getJSONObject("project").getString("connectionName"));
	}

	@Test
	void excludesResourcesFromTheBuildAndBack() throws Exception {
		client.request("createProject", "projectName", "Excl", "deviceId", "TM4C123GH6PM");
		// Paths are workspace-relative with the project first; the list and .cproject hold the
		// path relative to the project.
		client.request("excludeFromBuild", "paths", new JSONArray().put("Excl/main.c"), "exclude", true);
		assertEquals(List.of("main.c"), project(client.request("listProjectProperties"), "Excl").getJSONArray("excludedFromBuild").toList());
		assertTrue(Files.readString(server.workspace.resolve("Excl/.cproject")).contains("\"main.c\""));
		client.request("excludeFromBuild", "paths", new JSONArray().put("Excl/main.c"), "exclude", false);
		assertTrue(project(client.request("listProjectProperties"), "Excl").getJSONArray("excludedFromBuild").isEmpty());
	}

	@Test
	void exportsProjectsWithoutGeneratedOrLinkedResources() throws Exception {
		Server.project(dir.resolve("src/Base"), "Base", "", "");
		Server.project(dir.resolve("src/App"), "App", "", "", "Base");
		client.request("importProject", "location", dir.resolve("src/App").toString());
		Files.createDirectories(server.workspace.resolve("App/empty"));
		// A file under Debug must be left out of archives, while the empty folder appears as a
		// directory entry.
		Server.write(server.workspace.resolve("App/Debug/App.out"), "generated");
		// A single project exports to its name plus .zip, several to projects.zip, both under
		// .metadata/.exportedProjects and returned relative to the workspace.
		assertEquals(".metadata/.exportedProjects/Linked.zip", client.request("exportProjects", "projectNames", new JSONArray().put("Linked")).getString("archiveFile"));
		// The archive of Linked holds only its own files, none of its linked resources.
		assertEquals(List.of("Linked/.ccsproject", "Linked/.cproject", "Linked/.project", "Linked/main.c"), entries("Linked.zip"));
		// includeReferencedProjects adds Base, which App references.
		String archive = client.request("exportProjects", "projectNames", new JSONArray().put("App").put("Linked"), "includeReferencedProjects", true).getString("archiveFile");
		assertEquals(".metadata/.exportedProjects/projects.zip", archive);
		List<String> entries = entries("projects.zip");
		assertTrue(entries.containsAll(List.of("App/main.c", "App/empty/", "Base/main.c", "Linked/main.c")), entries.toString());
		assertFalse(entries.toString().contains("Debug"), entries.toString());
		client.request("exportProjects", "projectNames", new JSONArray().put("Base"));
		assertTrue(Files.exists(server.workspace.resolve(".metadata/.exportedProjects/Base.zip")));
		// Deleting Base on disk, and taking its unload event, also removes its archive.
		Server.delete(server.workspace.resolve("Base"));
		client.event("projectUnloaded", "Base");
		assertFalse(Files.exists(server.workspace.resolve(".metadata/.exportedProjects/Base.zip")));
	}

	@Test
	void listsRenamesAndDeletesLinkedResources() throws Exception {
		// util.c is listed at its workspace path and lib at a path under .metadata/.externalFiles;
		// the outside folder is not listed.
		JSONObject links = client.request("listLinkedResources", "workspaceRelativePath", "Linked");
		assertEquals("[{\"path\":\"@workspace/Linked/util.c\",\"name\":\"util.c\"}]", links.getJSONArray("linkedFiles").toString());
		assertEquals("[{\"path\":\".metadata/.externalFiles/Linked/lib\",\"name\":\"lib\"}]", links.getJSONArray("linkedFolders").toString());
		assertEquals("virt", links.getJSONArray("virtualFolders").getJSONObject(0).getString("name"));
		// Only a link itself can be deleted or renamed, not a resource inside a linked folder.
		assertEquals("A resource inside a linked folder cannot be deleted", client.request("deleteLinkedResource", "virtualPath", "@workspace/Linked/lib/inner.c").getString("error"));
		assertEquals("A resource inside a linked folder cannot be renamed",
				client.request("renameLinkedResource", "virtualPath", "@workspace/Linked/lib/inner.c", "newName", "x.c").getString("error"));
		// The virtual folder is addressed by its .metadata/.externalFiles path when renamed.
		assertEquals("OK", client.request("renameLinkedResource", "virtualPath", ".metadata/.externalFiles/Linked/virt", "newName", "virtual2").getString("result"));
		assertEquals("virtual2", client.request("listLinkedResources", "workspaceRelativePath", "Linked").getJSONArray("virtualFolders").getJSONObject(0).getString("name"));
		// Deleting the link leaves the target file on disk.
		assertEquals("OK", client.request("deleteLinkedResource", "virtualPath", "@workspace/Linked/util.c").getString("result"));
		assertTrue(client.request("listLinkedResources", "workspaceRelativePath", "Linked").getJSONArray("linkedFiles").isEmpty());
		assertTrue(Files.exists(dir.resolve("ext/lib/util.c")));
	}

	@Test
	void localizesWorkspaceAndExternalPathsAndUsesTheLocationVariable() throws Exception {
		// A plain workspace file localizes to its workspace-relative path.
		assertEquals("Linked/main.c", client.request("localizePath", "externalPath", "@workspace/Linked/main.c").getString("localizedPath"));
		// A file inside a linked folder gets a copy under .metadata/.externalFiles with the same
		// content and no owner write permission, and its fileSystemPath in @ext form.
		JSONObject inLink = client.request("localizePath", "externalPath", "@workspace/Linked/lib/inner.c");
		assertEquals("@ext/lib/inner.c", inLink.getString("fileSystemPath"));
		Path copy = server.workspace.resolve(inLink.getString("localizedPath"));
		assertTrue(inLink.getString("localizedPath").startsWith(".metadata/.externalFiles/"));
		assertEquals("int inner;\n", Files.readString(copy));
		assertFalse(Files.getPosixFilePermissions(copy).contains(PosixFilePermission.OWNER_WRITE));
		// Asking by the @ext path gives the same localized copy as asking by the workspace path.
		assertEquals(inLink.getString("localizedPath"), client.request("localizePath", "externalPath", "@ext/lib/inner.c").getString("localizedPath"));
		// ${EXT_ROOT} in the include option is shown as @ext in the build flags.
		assertEquals("--include_path=@ext/include --opt_level=0",
				client.request("getProjectProperties", "projectName", "Linked").getJSONObject("project").getJSONArray("tools").getJSONObject(0).getString("buildFlags"));
	}

	/**
	 * Finds a project by name in a list response, or null when none matches.
	 */
	private static JSONObject project(JSONObject list, String name) {
		for (Object p : list.getJSONArray("projects")) {
			if (((JSONObject) p).getString("name").equals(name)) {
				return (JSONObject) p;
			}
		}
		return null;
	}

	/**
	 * Reads the entry names of an exported archive and sorts them in natural order, so tests can
	 * compare them with a fixed list.
	 */
	private static List<String> entries(String archive) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(server.workspace.resolve(".metadata/.exportedProjects/" + archive).toFile())) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		names.sort(null);
		return names;
	}
}
