/*
 * Builds one JSON object at a time in a JSONStringer and writes it as a framed message. The
 * constructor opens the object and writes the id and type, put adds fields, and push closes the
 * object and writes it. After push the stringer is finished, so further put calls fail until
 * beginMessage starts a new object.
 */
package com.ti.ccscloud.server.internal.events;

import com.ti.ccscloud.server.internal.CCSServerMessages;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ServerEvent
{	
	protected static final String	KEY__ID		= "id"; //$NON-NLS-1$ 
	protected static final String	KEY__TYPE	= "type"; //$NON-NLS-1$ 

	protected static final String	TYPE__EVENT	= "event"; //$NON-NLS-1$ 
	
	protected final String			id;
	protected final String			type;
	protected final Writer			writer;
	/**
	 * Not final because beginMessage replaces the stringer for each new message.
	 */
	protected JSONStringer			buffer;

	public ServerEvent(String id, Writer writer) throws JSONException
	{
		this(id, TYPE__EVENT, writer);
	}

	protected ServerEvent(String id, String type, Writer writer) throws JSONException
	{
		this.id = id;
		this.type = type;
		this.writer = writer;
		beginMessage();
	}

	protected void beginMessage() throws JSONException
	{
		buffer = new JSONStringer();
		buffer.object();
		buffer.key(KEY__ID).value(this.id);
		buffer.key(KEY__TYPE).value(this.type);
	}

	// Frames the message as 0xFF <json> 0x00 and writes it to the shared socket writer
	public void push() throws JSONException
	{
		buffer.endObject();
		String s = buffer.toString();
		// JSONStringer.toString yields null while the stringer is unfinished.
		if (s == null)
		{
			throw new JSONException(CCSServerMessages.server_msg_unfinishedMessage);
		}
		// The lock is static, so pushes from every instance on the shared writer are serialized
		// and frames cannot interleave.
		synchronized (SOCKET_LOCK)
		{
			try
			{
				writer.write(255);
				writer.write(s);
				writer.write(0);
				writer.flush();
			}
			catch (IOException x)
			{
				// IOException is wrapped so callers handle only JSONException.
				throw new JSONException(x);
			}
		}
	}
	/**
	 * Created with new String, so it is a distinct object rather than the interned literal, which
	 * other code could also lock on.
	 */
	private static final String SOCKET_LOCK = new String("SOCKET_LOCK"); //$NON-NLS-1$

	public void put(String key, String value) throws JSONException
	{
		buffer.key(key).value(value);
	}

	public void put(String key, JSONArray value) throws JSONException
	{
		buffer.key(key).value(value);
	}

	public void put(String key, JSONObject value) throws JSONException
	{
		buffer.key(key).value(value);
	}

}
