/*
 * Buffers one project's build console output in memory and keeps it bounded. Each line is cut at
 * 1000 characters, and once the pending buffer passes 4000 characters, further output shrinks to a
 * rolling 1000-character tail. Output, error and info all use one BufferingOutputStream, so they
 * share a single buffer and truncation state. readBuffer drains the text, adding the tail after a
 * truncation mark. After more than 50 truncated reads, readBuffer asks the make launcher to
 * hard-kill the build. start ties the console to its project in a static registry, and the console
 * is dropped from the registry when the project unloads.
 */
package com.ti.ccscloud.server.internal.core;

import com.ti.ccscloud.server.internal.CCSServerMessages;
import com.ti.ccstudio.project.core.internal.build.CCSGmakeLauncher;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;

/**
 * An {@link IConsole} that supports log buffering and truncation.
 *
 */
@SuppressWarnings("restriction")
public class BufferingBuildConsole implements IConsole
{
	// Line delimiters
	private static final String LINE_SEPARATOR = System.getProperty( "line.separator", "\r\n" ); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Joins count copies of the platform line separator; a count of 0 gives an empty string.
	 */
	private static String repeatSeparator( int count )
	{
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < count; i++ )
		{
			sb.append( LINE_SEPARATOR );
		}

		return sb.toString();
	}

	// Truncation marks
	private static final String LINE_TRUNCATED_MARK = "...(line truncated)..."; //$NON-NLS-1$
	/**
	 * Starts on a new line and leaves a blank line after the mark.
	 */
	private static final String OUTPUT_TRUNCATED_MARK =
		new StringBuilder()
		.append( LINE_SEPARATOR )
		.append( "...(output truncated)..." ) //$NON-NLS-1$
		.append( repeatSeparator( 2 ) )
		.toString();

	// Length limits
	private static final int MAX_LINE_LENGTH = 1000;
	private static final int MAX_BUFFER_SIZE = 4000;
	private static final int BUFFER_TRUNCATION_LIMIT = 50;

	/**
	 * A {@link ConsoleOutputStream} that buffers data written to it, truncating
	 * long lines and excessive output.
	 *
	 */
	public class BufferingOutputStream extends ConsoleOutputStream
	{
		/**
		 * Rolling tail of output written while truncateOutput is set; at most the last 1000
		 * characters of incoming text are kept.
		 */
		private final StringBuffer bufferEnd = new StringBuffer();
		/**
		 * Characters seen so far on the unfinished current line, so a line that grows across
		 * several writes can still be cut at MAX_LINE_LENGTH.
		 */
		private int currentLineLength;
		/**
		 * Set once the current line has been cut, so later pieces of that line are dropped until a
		 * newline arrives.
		 */
		private boolean truncateLine;
		/**
		 * Set when the buffer passes MAX_BUFFER_SIZE; later writes then go to bufferEnd instead of
		 * fBuffer until the next read.
		 */
		private boolean truncateOutput;
		private boolean hardKillRequested;

		// how many times output was truncated; past the limit, a hard kill is requested
		private int totalOutputTruncationCount;

		@Override
		public synchronized String readBuffer()
		{
			// Once a hard kill has been requested, every later read returns null.
			if( hardKillRequested )
			{
				return null;
			}

			if( truncateOutput )
			{
				// The 51st read that finds truncated output requests the kill and returns only the
				// error text in place of the buffered output; getProject() is null until start has
				// run.
				if( ++totalOutputTruncationCount > BUFFER_TRUNCATION_LIMIT )
				{
					String error = NLS.bind(
						CCSServerMessages.bufferingBuildConsole_msg_outputLimitExceeded,
						getProject().getName() );
					CCSGmakeLauncher.requestHardKill( getProject(), error );
					hardKillRequested = true;
					return new StringBuilder( LINE_SEPARATOR )
						.append( error )
						.append( repeatSeparator( 2 ) )
						.toString();
				}

				// Mark end of output
				if( bufferEnd.length() == MAX_LINE_LENGTH )
				{
					// A tail exactly filling its 1000-character window is taken to mean earlier
					// output was dropped, so the mark goes before it.
					fBuffer.append( OUTPUT_TRUNCATED_MARK );
				}

				fBuffer.append( bufferEnd.toString() );
				bufferEnd.setLength( 0 );
			}

			// Line and truncation state restart after each read, so the 4000-character limit
			// applies to each read separately.
			currentLineLength = 0;
			truncateLine = false;
			truncateOutput = false;
			return super.readBuffer();
		}

		@Override
		public synchronized void write( int c ) throws IOException
		{
			// Each int becomes a one-byte string and is parsed like any other chunk.
			write( new String( new byte[]{ (byte)c } ) );
		}

		@Override
		public synchronized void write( byte b[], int off, int len ) throws IOException
		{
			write( new String( b, off, len ) );
		}

		/**
		 * Splits a chunk on \n or \r\n and appends the lines with the platform separator. The
		 * first piece continues the open line, middle pieces are whole lines, and the last piece
		 * opens a new partial line. Limit -1 keeps a trailing empty piece, so "abc\n" gives "abc"
		 * and "", which ends the line. A step that pushes the buffer past 4000 characters sets
		 * truncateOutput and drops the rest of the chunk.
		 */
		private synchronized void write( String chunk ) throws IOException
		{
			StringBuffer buffer = fBuffer;
			if( truncateOutput )
			{
				buffer = bufferEnd;
				if( chunk.length() > MAX_LINE_LENGTH )
				{
					// A chunk longer than the window replaces the old tail outright.
					chunk = chunk.substring( chunk.length() - MAX_LINE_LENGTH );
				}
				else
				{
					// Keep only the last max line length chars of the tail
					chunk = bufferEnd.append( chunk ).toString();
					// With 600 characters already in bufferEnd and a 700-character chunk, the
					// joined 1300 characters are cut to their last 1000.
					if( chunk.length() > MAX_LINE_LENGTH )
					{
						chunk = chunk.substring( chunk.length() - MAX_LINE_LENGTH );
					}
				}
				// The kept tail is rebuilt below from the lines of chunk, so its old contents are
				// cleared first.
				bufferEnd.setLength( 0 );
			}

			// Parse into lines
			String[] lines = chunk.split( "(?:\\r)?\\n", -1 ); //$NON-NLS-1$

			// The 1st line continues the current partial line
			if( lines.length > 0 )
			{
				String first = lines[0];
				currentLineLength += first.length();

				if( !truncateLine )
				{
					if( currentLineLength > MAX_LINE_LENGTH )
					{
						// Keeps only enough of this piece to bring the line to MAX_LINE_LENGTH.
						// With 900 characters already on the line and a 300-character piece,
						// currentLineLength is 1200, so 1000 - 1200 + 300 = 100 characters are
						// kept before the mark.
						first =
							first.substring( 0, MAX_LINE_LENGTH - currentLineLength +
								first.length() ) + LINE_TRUNCATED_MARK;
						truncateLine = true;
					}

					buffer.append( process( first ) );
					if( lines.length > 1 )
					{
						buffer.append( LINE_SEPARATOR );
					}

					if( buffer.length() > MAX_BUFFER_SIZE )
					{
						truncateOutput = true;
						return;
					}
				}

				// More than one piece means a newline ended the current line, so counting and
				// cutting restart even when the first piece was dropped.
				if( lines.length > 1 )
				{
					currentLineLength = 0;
					truncateLine = false;
				}
			}

			// Middle lines will be complete
			for( int i = 1; i < lines.length - 1; i++ )
			{
				String line = lines[i];
				// Middle lines are cut on their own length alone, since none of them was seen
				// before.
				if( line.length() > MAX_LINE_LENGTH )
				{
					line = line.substring( 0, MAX_LINE_LENGTH ) + LINE_TRUNCATED_MARK;
				}

				buffer.append( process( line ) ).append( LINE_SEPARATOR );
				if( buffer.length() > MAX_BUFFER_SIZE )
				{
					truncateOutput = true;
					return;
				}
			}

			// Last line will be partial
			if( lines.length > 1 )
			{
				String remainder = lines[lines.length - 1];
				// The remainder starts a fresh line, so its own length replaces the running count.
				currentLineLength = remainder.length();
				if( currentLineLength > MAX_LINE_LENGTH )
				{
					remainder = remainder.substring( 0, MAX_LINE_LENGTH ) + LINE_TRUNCATED_MARK;
					truncateLine = true;
				}

				buffer.append( process( remainder ) );
				if( buffer.length() > MAX_BUFFER_SIZE )
				{
					truncateOutput = true;
					return;
				}
			}
		}

		private String process( String s )
		{
			// Both patterns are greedy: the ulimit removal runs to the last semicolon followed by
			// whitespace in the piece, and the PATH removal runs to the last closing bracket.
			s = s.replaceAll("ulimit.*;\\s", ""); // remove ulimit commands //$NON-NLS-1$ //$NON-NLS-2$
			s = s.replaceAll( "PATH=\\[.*\\]", ""); // remove PATH listings //$NON-NLS-1$ //$NON-NLS-2$
			return s;
		}
	}

	/**
	 * Static registry of the console started for each project; start fills it, and project unload
	 * empties it.
	 */
	private static final Map<IProject,BufferingBuildConsole> INSTANCES =
		new HashMap<IProject, BufferingBuildConsole>();
	public static BufferingBuildConsole findInstance( IProject project )
	{
		return INSTANCES.get( project );
	}

	private BufferingOutputStream out;
	private IProject project;
	private AProjectStateAdapter unloadListener;

	/**
	 * The stream exists from construction, but project stays null until start is called.
	 */
	public BufferingBuildConsole()
	{
		this.out = new BufferingOutputStream();
	}

	public void start( IProject project )
	{
		this.project = project;

		// A second start for the same project disposes the earlier console, removing its unload
		// listener and closing its stream.
		BufferingBuildConsole existing = INSTANCES.remove( project );
		if( existing != null )
		{
			existing.dispose();
		}
		INSTANCES.put( project, this );

		this.unloadListener = new AProjectStateAdapter()
		{
			@Override
			public void onProjectUnloaded( IProject unloaded ) throws CoreException
			{
				// Reacts only to this console's project, then removes both this listener and the
				// registry entry.
				if( unloaded.equals( BufferingBuildConsole.this.project ) )
				{
					ProjectStateMonitor.INSTANCE.removeListener( this );
					INSTANCES.remove( unloaded );
				}
			}
		};
		ProjectStateMonitor.INSTANCE.addListener( this.unloadListener );
	}

	private void dispose()
	{
		ProjectStateMonitor.INSTANCE.removeListener( this.unloadListener );
		try
		{
			this.out.close();
		}
		catch( IOException e )
		{
		}
	}

	public IProject getProject()
	{
		return this.project;
	}

	@Override
	public BufferingOutputStream getOutputStream()
	{
		return this.out;
	}

	@Override
	public BufferingOutputStream getErrorStream()
	{
		return this.out;
	}

	@Override
	public BufferingOutputStream getInfoStream()
	{
		return this.out;
	}
}
