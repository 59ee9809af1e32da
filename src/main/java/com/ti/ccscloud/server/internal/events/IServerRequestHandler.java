package com.ti.ccscloud.server.internal.events;

import org.json.JSONObject;

/**
 * Serves a set of commands, answering each request through its ServerResponse.
 */
public interface IServerRequestHandler
{
	String[] getSupportedCommands();

	// This method may assume that the response.pushResult(String) method
	// will be called before passing control back to the caller, or if an
	// exception is thrown.
	void handle(String command, JSONObject request, ServerResponse response) throws Exception;

	// called when all handled commands should dispose of their allocated resources
	void dispose();
}
