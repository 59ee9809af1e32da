/*
 * Forwards "xcs" requests to RequestHandlerFactory and answers through a callback, which wraps the
 * result map in a JSONObject and pushes it under "result".
 */
package com.ti.ccscloud.server.internal.handlers;

import com.ti.ccscloud.server.internal.events.IServerRequestHandler;
import com.ti.ccscloud.server.internal.events.ServerResponse;
import com.ti.ccscloud.xcs.IRequestCallback;
import com.ti.ccscloud.xcs.RequestHandlerFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class XCSHandler implements IServerRequestHandler {
	
	private static final String CMD__XCS = "xcs";
	
	@Override
	public String[] getSupportedCommands() {
		return new String[] {
			CMD__XCS
		};
	}
	
	@Override
	public void dispose() {}
	
	@Override
	public void handle(String command, JSONObject request, final ServerResponse response) throws Exception {
		if (CMD__XCS.equals(command)) {
			IRequestCallback cb = new IRequestCallback() {
				@Override
				public void callback(HashMap<String, Object> result) {
					JSONObject jsOutput = new JSONObject(result);
					try {
						response.put("result", jsOutput);
						response.push();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			RequestHandlerFactory.handle(request, cb);
		}
	}
}
