package com.ti.ccscloud.server;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Tests of a class share one server, started by the class; each test has a client connection of its own. */
abstract class ServerCase {

	@TempDir
	static Path dir;
	/**
	 * Must be started by each subclass before its first test; connect() and stop() use it without
	 * a null check.
	 */
	static Server server;
	Server.Client client;

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@BeforeEach
	void connect() throws Exception {
		client = server.connect();
	}
}
