/*
 * Decides which target sub-families, devices and connections are shown, using rules read once from
 * a JSON file. initialize builds a single static instance. Its root may hold "targetSubFamilies",
 * "devices" and "connections" objects, each parsed into a Filter with a "show" or "hide" list of
 * patterns. The static shouldShow methods ask the matching Filter, and they return false when no
 * instance exists or the file could not be read or parsed. A section missing from a readable file
 * shows every non-null name.
 */
package com.ti.ccscloud.server.internal.core;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.system.setup.SystemSetupWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The ContentFilter allows the provisioning of rules to limit the targets,
 * devices and connections that are exposed to the end user.
 *
 */
public final class ContentFilter
{
	private final class Filter
	{
		// True if patterns should be shown, false if patterns should be hidden
		public final boolean show;
		// List of JAVA regex Strings or JSON objects to match the String against
		// to determine if the value should be shown
		public final Set<Object> patterns;

		public Filter( JSONObject jsObj )
		{
			JSONArray jsShow = jsObj != null ? jsObj.optJSONArray( "show" ) : null; //$NON-NLS-1$
			JSONArray jsHide = jsObj != null ? jsObj.optJSONArray( "hide" ) : null; //$NON-NLS-1$

			// When both lists are present only "show" is used; with neither, patterns stays null
			// and every non-null name is shown.
			if ( jsShow != null )
			{
				this.show = true;
				this.patterns = toSet( jsShow );
			}
			else if ( jsHide != null )
			{
				this.show = false;
				this.patterns = toSet( jsHide );
			}
			else
			{
				this.show = true;
				this.patterns = null;
			}
		}

		public boolean shouldShow( String s )
		{
			return shouldShow( s, null );
		}

		@SuppressWarnings( "unused" )
		public boolean shouldShow( String s, Map<String, String> context )
		{
			// A null name is hidden even under a hide list.
			if ( s == null )
			{
				return false;
			}

			if ( this.patterns == null )
			{
				return true;
			}

			boolean matchFound = false;
			try
			{
				for ( Object pattern : this.patterns )
				{
					if ( pattern instanceof String )
					{
						// Simple JAVA regex check
						if ( s.matches( (String)pattern ) )
						{
							matchFound = true;
							break;
						}
					}

					else
					{
						JSONObject patternObj = (JSONObject)pattern;
						boolean conditionsMatch = true;
						if ( context != null )
						{
							// Test each of the conditions
							for ( Map.Entry<String, String> e : context.entrySet() )
							{
								// Context keys the pattern object does not name add no condition.
								final String condition = patternObj.optString( e.getKey(), null );
								if ( condition != null
										&& !e.getValue().matches( condition ) )
								{
									conditionsMatch = false;
									break;
								}
							}
						}

						// An object without a "pattern" key throws JSONException, which ends the
						// whole scan; the result then rests on the patterns checked before it.
						if ( conditionsMatch && s.matches( patternObj.getString( "pattern" ) ) ) //$NON-NLS-1$
						{
							matchFound = true;
							break;
						}
					}
				}
			}
			catch ( JSONException ignored )
			{
			}

			// A show list shows only matches; a hide list shows everything except matches.
			return this.show ? matchFound : !matchFound;
		}

		private Set<Object> toSet( JSONArray jsArray )
		{
			// Insertion order keeps patterns in file order, and duplicate entries collapse into
			// one.
			Set<Object> set = new LinkedHashSet<Object>();
			try
			{
				for ( int i = 0; i < jsArray.length(); i++ )
				{
					set.add( jsArray.get( i ) );
				}
			}
			catch ( JSONException ignored )
			{
			}
			return set;
		}
	}

	private static ContentFilter instance;

	/**
	 * Only the first call builds the instance; later calls are ignored, even with another file.
	 */
	public static void initialize( File filterFile )
	{
		if( instance == null )
		{
			instance = new ContentFilter( filterFile );
		}
	}

	private final Filter targetSubFamilies;
	private final Filter devices;
	private final Filter connections;

	/**
	 * Any failure to open or parse the file, or a root that is not an object, leaves all three
	 * filters null, so every query hides.
	 */
	private ContentFilter( File filterFile )
	{
		Filter targetSubFamilies = null;
		Filter devices = null;
		Filter connections = null;

		BufferedInputStream is = null;
		try
		{
			is = new BufferedInputStream( new FileInputStream( filterFile ) );
	
			JSONTokener tokener = new JSONTokener( is );
			JSONObject root = (JSONObject)tokener.nextValue();
	
			targetSubFamilies = new Filter( root.optJSONObject( "targetSubFamilies" ) ); //$NON-NLS-1$
			devices = new Filter( root.optJSONObject( "devices" ) ); //$NON-NLS-1$
			connections = new Filter( root.optJSONObject( "connections" ) ); //$NON-NLS-1$
		}
		catch ( Exception ignored )
		{
		}
		finally
		{
			if ( is != null )
			{
				try
				{
					is.close();
				}
				catch ( IOException ignored )
				{
				}
			}
		}

		this.targetSubFamilies = targetSubFamilies;
		this.devices = devices;
		this.connections = connections;
	}

	public static boolean shouldShowTargetSubFamily( String targetSubFamily )
	{
		return instance != null && instance.targetSubFamilies != null ?
			instance.targetSubFamilies.shouldShow( targetSubFamily ) :
			false;
	}

	public static boolean shouldShowDevice( Device device )
	{
		return instance != null && instance.devices != null ?
			instance.devices.shouldShow( device.getName() ) :
			false;
	}

	public static boolean shouldShowConnection(
		SystemSetupWriter.SetupItem connection,
		Device device )
	{
		// The device name is passed as the "device" condition, so a connection pattern with a
		// "device" regex applies only to matching devices.
		Map<String, String> conditions = new HashMap<String, String>();
		conditions.put( "device", device.getName() ); //$NON-NLS-1$
		return instance != null && instance.connections != null ?
			instance.connections.shouldShow( connection.name, conditions ) :
			false;
	}
}
