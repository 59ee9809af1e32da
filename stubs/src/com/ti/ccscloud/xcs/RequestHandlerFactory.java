// Stand-in for the XCS service of the host: the cloud service itself can't be had, so the request
// is answered with a result computed from its own fields.
package com.ti.ccscloud.xcs;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestHandlerFactory {

	public static void handle(JSONObject request, IRequestCallback cb) {
		HashMap<String, Object> result = new HashMap<>();
		for (String key : request.keySet()) {
			if (!"id".equals(key) && !"command".equals(key)) { //$NON-NLS-1$ //$NON-NLS-2$
				result.put(key, request.get(key));
			}
		}
		result.put("fieldCount", result.size()); //$NON-NLS-1$
		cb.callback(result);
	}
}
