package com.ti.ccscloud.server.internal.core;

import com.ti.ccscloud.server.internal.CCSServerPlugin;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 *
 * Does export of a project set to a zip file
 *
 */
public class ProjectExporter
{
	/**
	 * Zip file exporter
	 */
	private class ZipFileExporter
	{
		// stream we use to write entries into the zip file
		private final ZipOutputStream out;

		public ZipFileExporter( File archiveFile ) throws IOException
		{
			this.out = new ZipOutputStream( new FileOutputStream( archiveFile ) );
		}

		/**
		 * Write a directory entry for a container
		 * @param container
		 * @param destinationPath
		 * @throws IOException
		 */
		public void write( IContainer container, IPath destinationPath )
			throws IOException
		{
			// The trailing separator makes the entry a directory in the zip.
			this.out.putNextEntry( new ZipEntry( destinationPath.addTrailingSeparator().toString() ) );
			this.out.closeEntry();
		}

		public void write( IFile resource, IPath destinationPath )
			throws IOException
		{
			// write the entry to the zip file output stream
			write( new ZipEntry( destinationPath.toString() ), resource );
		}

		private void write(
			ZipEntry entry,
			IFile contents )
		throws IOException
		{
			// With no local timestamp, the entry keeps its default time.
			long localTimeStamp = contents.getLocalTimeStamp();
			if( localTimeStamp != IFile.NULL_STAMP )
			{
				entry.setTime( localTimeStamp );
			}

			this.out.putNextEntry( entry );

			// read contents of the file into a buffer
			InputStream in = null;
			try
			{
				in = contents.getContents( false );
				byte[] buffer = new byte[4096];
				for ( int bytesRead = in.read( buffer ); bytesRead > 0; bytesRead = in.read( buffer ) )
				{
					out.write( buffer, 0, bytesRead );
				}
			}
			catch ( CoreException cx )
			{
				// The entry is still closed below, so a failed read leaves an empty or partial
				// entry in the archive.
				CCSServerPlugin.log( cx );
			}
			finally
			{
				if ( in != null )
				{
					in.close();
				}
			}

			// end the entry
			this.out.closeEntry();
		}

		public void close() throws IOException
		{
			this.out.close();
		}
	}

	private final Set<IProject> projects;
	private final File destinationFile;
	private final boolean includeReferencedProjects;

	// Zip exporter, assigned when run
	private ZipFileExporter exporter;

	// Set of projects already exported
	private final Set<IProject> projectsExported = new LinkedHashSet<IProject>();

	/**
	 * @param projects
	 * @param destinationFile
	 * @param includeReferencedProjects
	 */
	public ProjectExporter(
		Set<IProject> projects,
		File destinationFile,
		boolean includeReferencedProjects )
	{
		this.projects = projects;
		this.destinationFile = destinationFile;
		this.includeReferencedProjects = includeReferencedProjects;
	}

	public void run() throws IOException
	{
		try
		{
			this.exporter = new ZipFileExporter( this.destinationFile );

			for ( IProject project : this.projects )
			{
				export( project );
			}

			// a failure to finish the archive is reported; closing it again below does nothing
			this.exporter.close();
		}
		finally
		{
			if ( this.exporter != null )
			{
				try
				{
					this.exporter.close();
				}
				catch ( IOException ignored )
				{
				}
			}
		}
	}

	private void export( IProject p ) throws IOException
	{
		if ( p == null || !p.exists() )
		{
			return;
		}

		// Keeps each project to one export and stops cycles among referenced projects.
		if ( this.projectsExported.contains( p ) )
		{
			return;
		}
		this.projectsExported.add( p );

		try
		{
			p.refreshLocal( IResource.DEPTH_INFINITE, null );
			export( (IResource)p );

			if ( this.includeReferencedProjects )
			{
				for ( IProject rp : p.getReferencedProjects() )
				{
					export( rp );
				}
			}
		}
		catch ( CoreException cx )
		{
			CCSServerPlugin.log( cx );
		}
	}

	private void export( IResource r ) throws IOException
	{
		if ( !isExportable( r ) )
		{
			return;
		}

		// The full path made relative starts with the project name, e.g. "proj/src/main.c".
		IPath destinationPath = r.getFullPath().makeRelative();

		// List all the children
		if ( r.getType() != IResource.FILE )
		{
			Set<IResource> children = getChildren( (IContainer)r );
			// Only empty folders need their own entry; other folders are implied by their files'
			// paths. A folder whose children are all unexportable counts as empty.
			if ( children.isEmpty() )
			{
				// Write an entry for the empty folder
				this.exporter.write( (IContainer)r, destinationPath );
			}

			for ( IResource child : children )
			{
				export( child );
			}
		}

		// Export the file
		else
		{
			this.exporter.write( (IFile)r, destinationPath );
		}
	}

	private static Set<IResource> getChildren( IContainer r )
	{
		Set<IResource> children = new LinkedHashSet<IResource>();
		try
		{
			for ( IResource c : r.members() )
			{
				if ( isExportable( c ) )
				{
					children.add( c );
				}
			}
		}
		catch ( CoreException cx )
		{
			CCSServerPlugin.log( cx );
		}
		return children;
	}

	/**
	 * Inaccessible, virtual, linked and generated resources are left out of the archive.
	 */
	private static boolean isExportable( IResource r )
	{
		if ( !r.isAccessible() )
		{
			return false;
		}

		if ( r.isVirtual() || r.isLinked() )
		{
			return false;
		}

		if ( CTIProjectCoreUtils.isGeneratedResource( r ) )
		{
			return false;
		}

		return true;
	}
}
