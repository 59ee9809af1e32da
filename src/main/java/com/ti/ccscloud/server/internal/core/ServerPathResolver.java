package com.ti.ccscloud.server.internal.core;

import com.ti.ccscloud.server.internal.CCSServerPlugin;
import com.ti.ccstudio.core.PathManager;
import com.ti.common.project.core.internal.legacy.MacroContainingPath;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Resolves CCSCloud project paths relative to the server's file system
 *
 */
public abstract class ServerPathResolver
{
	/**
	 * The token used to refer to the CCS install path
	 */
	public static final String TOK__CCS = "@ccs"; //$NON-NLS-1$

	/**
	 * The token used to refer to the parent of the CCS install path
	 */
	public static final String TOK__ROOT = "@root"; //$NON-NLS-1$

	/**
	 * The token used to refer to the workspace path
	 */
	public static final String TOK__WORKSPACE = "@workspace"; //$NON-NLS-1$

	/**
	 * Insertion-ordered maps make lookups try roots in registration order, and the first prefix
	 * match wins.
	 */
	private static final Map<IPath,String> PATH_VARIABLE_INDEX = new LinkedHashMap<IPath, String>();
	private static final Map<IPath,String> ENCODER = new LinkedHashMap<IPath, String>();
	private static final Map<String,IPath> DECODER = new LinkedHashMap<String, IPath>();
	private static final Set<IPath> TRUSTED_LOCATIONS = new LinkedHashSet<IPath>();

	// Initialize path token mappings
	static
	{
		registerToken( TOK__CCS, PathManager.INSTANCE.getProductDir(), true );
		// Registered after @ccs, so a path under the product dir encodes as "@ccs/..." and not
		// "@root/...".
		registerToken( TOK__ROOT, PathManager.INSTANCE.getProductDir().removeLastSegments( 1 ), true );
		registerToken( TOK__WORKSPACE, ResourcesPlugin.getWorkspace().getRoot().getLocation() );
		// A decode-only alias for the workspace root; it is checked after "@workspace" because of
		// insertion order.
		DECODER.put( ".../", ResourcesPlugin.getWorkspace().getRoot().getLocation() ); //$NON-NLS-1$
	}

	/**
	 * If possible, convert an absolute filesystem path to a MacroContainingPath
	 *
	 * @param path
	 * @return Portable equivalent
	 */
	public static IPath makePortable( IPath path )
	{
		for ( IPath serverPath : PATH_VARIABLE_INDEX.keySet() )
		{
			if( serverPath.isPrefixOf( path ) )
			{
				// With "/opt/x" indexed as a macro reference, "/opt/x/lib/a.h" becomes that macro
				// followed by "lib/a.h".
				return MacroContainingPath.fromOSString(
				    PATH_VARIABLE_INDEX.get( serverPath ) ).append(
					path.makeRelativeTo( serverPath ) );
			}
		}
		return path;
	}

	/**
	 * Encode a server path using tokens
	 *
	 * @param path
	 * @return Encoded version of the given path string
	 */
	public static String encodePath( String path )
	{
		return encodePath( Path.fromOSString( path ) );
	}

	/**
	 * Encode a server path using tokens
	 *
	 * @param file
	 * @return Encoded version of the given path
	 */
	public static String encodePath( File file )
	{
		return encodePath( Path.fromOSString( file.getAbsolutePath() ) );
	}

	/**
	 * Encode a server path using tokens
	 *
	 * @param path
	 * @return Encoded version of the given path
	 */
	public static String encodePath( IPath path )
	{
		for ( IPath serverPath : ENCODER.keySet() )
		{
			if ( serverPath.isPrefixOf( path ) )
			{
				// With @ccs at "/opt/ccs", "/opt/ccs/tools/gcc" encodes as "@ccs/tools/gcc"; the
				// part after the token uses OS separators.
				return new StringBuilder( ENCODER.get( serverPath ) )
					.append( '/' )
					.append( path.makeRelativeTo( serverPath ).toOSString() )
					.toString();
			}
		}
		return path.toOSString();
	}

	/**
	 * Decode an encoded server path
	 *
	 * @param path
	 * @return A server path
	 */
	public static IPath decodePath( String path )
	{
		for ( String serverPathEnc : DECODER.keySet() )
		{
			if ( path.startsWith( serverPathEnc ) )
			{
				// The rest of the string after the token, e.g. "/tools/gcc" from "@ccs/tools/gcc",
				// is appended to the root.
				return DECODER.get( serverPathEnc ).append(
					path.substring( serverPathEnc.length() ) );
			}
		}
		return Path.fromOSString( path );
	}

	/**
	 * Encode paths matching the various known logical server roots in the parameter string
	 *
	 * @param s
	 * @return String with server paths encoded
	 */
	public static String encodeAllPathOccurrences( String s )
	{
		for ( IPath serverPath : ENCODER.keySet() )
		{
			// Pattern.quote matches the root literally, and the (?=/) lookahead only replaces a
			// root followed by "/", leaving the "/" in place.
			s = s.replaceAll(
				new StringBuilder( Pattern.quote( serverPath.toOSString() ) )
					.append( "(?=/)" )  //$NON-NLS-1$
					.toString(),
				ENCODER.get( serverPath ) );
		}
		return s;
	}

	/**
	 * @param location Absolute filesystem location
	 * @return true if the location is accessible simply by a portable server path, false otherwise
	 */
	public static boolean isAccessible( IPath location )
	{
		for ( IPath accessible : ENCODER.keySet() )
		{
			// True for any registered root, trusted or not.
			if ( accessible.isPrefixOf( location ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @param location Absolute filesystem location
	 * @return true if the location is in a trusted location
	 */
	public static boolean isTrusted( IPath location )
	{
		for ( IPath trusted : TRUSTED_LOCATIONS )
		{
			if ( trusted.isPrefixOf( location ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Register a new filesystem location with an associated token
	 * that appears in the portable filesystem path representation, and optionally
	 * with the workspace path variable manager and the CDT build variables
	 *
	 * @param token
	 * @param path
	 */
	public static void registerToken( String token, IPath path )
	{
		registerToken( token, path, false );
	}

	/**
	 * Register a new filesystem location with an associated token
	 * that appears in the portable filesystem path representation, and optionally
	 * with the workspace path variable manager and the CDT build variables
	 *
	 * @param token
	 * @param path
	 * @param trusted if true, goes in TRUSTED_LOCATIONS
	 */
	public static void registerToken( String token, IPath path, boolean trusted )
	{
		// "foo" and "@foo" register the same token.
		if( !token.startsWith( "@" ) ) //$NON-NLS-1$
		{
			token = new StringBuilder( "@" ).append( token ).toString(); //$NON-NLS-1$
		}

		String pathVariable = null;
		// "@foo[FOO_DIR]" gives token "@foo" and variable "FOO_DIR"; a '[' needs a closing ']'
		// after it, or substring throws.
		if( token.contains( "[" ) ) //$NON-NLS-1$
		{
			// Eliminate variable name [...] if present
			int start = token.indexOf( '[' );
			int end = token.indexOf( ']', start + 1 );
			pathVariable = token.substring( start + 1, end );
			token = token.substring( 0, start );
		}

		// Add to list of paths uses to convert absolute filesystem paths
		// to cloud server-friendly portable paths
		path = path.removeTrailingSeparator();
		// Re-registering an existing key replaces its value but keeps its original place in the
		// lookup order.
		DECODER.put( token, path );
		ENCODER.put( path, token );

		if( trusted )
		{
			TRUSTED_LOCATIONS.add( path );
		}

		if( pathVariable != null )
		{
			// Add to list of paths used when converting absolute
			// server paths to MacroContainingPaths
			PATH_VARIABLE_INDEX.put( path, CTIProjectCoreUtils.createMacroRef( pathVariable ) );

			// Create as an eclipse resource path variable
			IPathVariableManager workspacePathVars =
				ResourcesPlugin.getWorkspace().getPathVariableManager();
			try
			{
				// A failure is logged and registration continues with the build variable.
				workspacePathVars.setURIValue( pathVariable, CTIProjectCoreUtils.asURI( path ) );
			}
			catch( CoreException cx )
			{
				CCSServerPlugin.log( cx );
			}

			// Create as a build resolved macro
			IUserVarSupplier buildVarSupplier = CCorePlugin.getUserVarSupplier();
			// Changes to the copy take effect only once it is passed back through
			// setWorkspaceVariables.
			IStorableCdtVariables workspaceBuildVars = buildVarSupplier.getWorkspaceVariablesCopy();
			try
			{
				workspaceBuildVars.createMacro( pathVariable, ICdtVariable.VALUE_PATH_DIR, path.toString() );
				buildVarSupplier.setWorkspaceVariables( workspaceBuildVars );
			}
			catch ( CoreException cx )
			{
				CCSServerPlugin.log( cx );
			}
		}
	}
}
