// Stand-in for the XCS service of the host: the callback through which a request's result is reported.
package com.ti.ccscloud.xcs;

import java.util.HashMap;

public interface IRequestCallback {
	void callback(HashMap<String, Object> result);
}
