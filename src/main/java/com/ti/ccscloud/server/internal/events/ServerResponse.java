/*
 * Answers one request: it copies the request's id, uses type "response", and echoes the request's
 * command. pushIncrement sends partial messages, while pushResult and pushError each build and
 * push a fresh response.
 */
package com.ti.ccscloud.server.internal.events;

import com.ti.ccscloud.server.internal.CCSServerPlugin;
import com.ti.ccscloud.server.internal.core.ServerPathResolver;

import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse extends ServerEvent
{
	private static final String	TYPE__RESPONSE	= "response"; //$NON-NLS-1$	
	
	private static final String	KEY__MORE		= "moreToCome"; //$NON-NLS-1$
	private static final String	KEY__RESULT		= "result"; //$NON-NLS-1$
	private static final String	KEY__ERROR		= "error"; //$NON-NLS-1$

	private JSONObject			request;

	public ServerResponse(JSONObject request, Writer writer) throws JSONException
	{
		// getString throws JSONException if the request lacks "id" or "command".
		super(request.getString(KEY__ID), TYPE__RESPONSE, writer);
		this.request = request;
		put("command", this.request.getString("command")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// Sends the current part marked as incomplete and starts a new message
	public void pushIncrement() throws JSONException
	{
		// The flag tells the client that more messages with this id will follow.
		buffer.key(KEY__MORE).value(true);
		push();
		// The restarted message holds only id and type, so later parts do not repeat "command".
		beginMessage();
	}

	public void pushAcknowledgement()
	{
		pushResult(null);
	}

	public void pushResult(String result)
	{

		try
		{
			// A fresh response is used, so fields put on this instance are not sent with the
			// result.
			ServerResponse response = new ServerResponse(request, this.writer);
			// A null result becomes "OK", which is what pushAcknowledgement sends.
			response.put(KEY__RESULT, (result != null) ? result : "OK"); //$NON-NLS-1$
			response.push();
		}
		catch (Exception x)
		{
			// Failures are logged, not thrown.
			CCSServerPlugin.log(x);
		}
	}

	public void pushError(String error)
	{
		try
		{
			ServerResponse response = new ServerResponse(this.request, this.writer);
			response.put(KEY__ERROR, ServerPathResolver.encodeAllPathOccurrences(error));
			response.push();
		}
		catch (Exception x)
		{
			CCSServerPlugin.log(x);
		}
	}
}
