package com.ti.ccscloud.server.internal;

import com.ti.ccscloud.server.internal.core.ContentFilter;
import com.ti.ccscloud.server.internal.core.ServerPathResolver;
import com.ti.ccscloud.server.internal.core.WorkspaceSynchronizer;
import com.ti.ccscloud.server.internal.events.IServerRequestHandler;
import com.ti.ccscloud.server.internal.events.ServerEvent;
import com.ti.ccscloud.server.internal.events.ServerResponse;
import com.ti.ccscloud.server.internal.handlers.BuildProjectHandler;
import com.ti.ccscloud.server.internal.handlers.CreateProjectHandler;
import com.ti.ccscloud.server.internal.handlers.ImportLibrariesHandler;
import com.ti.ccscloud.server.internal.handlers.ImportProjectHandler;
import com.ti.ccscloud.server.internal.handlers.ImportSketchHandler;
import com.ti.ccscloud.server.internal.handlers.ProjectPropertiesHandler;
import com.ti.ccscloud.server.internal.handlers.XCSHandler;
import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.devicemodel.DeviceModelLoader;
import com.ti.ccstudio.project.core.internal.build.ProjectScannerInfoManager;
import com.ti.common.project.core.internal.CommonProjectCorePreferences;
import com.ti.common.project.core.internal.build.BuildSecurityPolicy;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.util.NLS;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Equinox application that accepts TCP clients and reads a stream of JSON requests from each one.
 * Each request is dispatched by its "command" field to a registered handler. The server stops on a
 * "stop" command, when no first client arrives in time, or when every client has been gone for the
 * lost-connection timeout.
 */
@SuppressWarnings("restriction")
public class CCSServer implements IApplication {
	
	// Server command line arguments
	private static final String ARG__PORT = "-ccs.port"; //$NON-NLS-1$
	private static final String ARG__HOST = "-ccs.host"; //$NON-NLS-1$
	private static final String ARG__FIRST_CONNECTION_TIMEOUT = "-ccs.firstConnectionTimeout"; //$NON-NLS-1$
	private static final String ARG__LOST_CONNECTION_TIMEOUT = "-ccs.lostConnectionTimeout"; //$NON-NLS-1$
	private static final String ARG__ACCESSIBLE_EXTERNAL_LOCATIONS = "-ccs.accessibleExternalLocations"; //$NON-NLS-1$
	private static final String ARG__CONTENT_FILTERS = "-ccs.contentFilters"; //$NON-NLS-1$
	
	// Server commands
	private static final String CMD__STOP = "stop"; //$NON-NLS-1$
	
	// Server request fields
	public static final String REQ__ID = "id"; //$NON-NLS-1$
	public static final String REQ__COMMAND = "command"; //$NON-NLS-1$
	
	// The singleton instance of this server
	private static CCSServer instance;
	
	// Command line arguments
	private int[] arg_portRange;
	private String arg_host;
	/**
	 * Milliseconds to wait for the first client; it is passed to setSoTimeout on the server
	 * socket.
	 */
	private int arg_firstConnectionTimeout = 20 * 1000;
	/**
	 * Milliseconds a finished connection job sleeps before closing the server when no other
	 * connection is active.
	 */
	private int arg_lostConnectionTimeout = 60 * 1000;
	
	// Registered request handlers
	private final Map<String, IServerRequestHandler> handlers = new HashMap<>();
	
	// Client connections
	private final Set<ConnectionJob> activeConnections = Collections.synchronizedSet(new LinkedHashSet<>());
	/**
	 * Connections whose job has ended are kept here so that shutdown can still join their jobs.
	 */
	private final Set<ConnectionJob> defunctConnections = Collections.synchronizedSet(new LinkedHashSet<>());
	
	// Current client event streams
	private final Set<Writer> eventStreams = Collections.synchronizedSet(new LinkedHashSet<>());
	
	// Server controls
	private boolean firstConnectionMade;
	private boolean stopRequested;
	
	/**
	 * Pushes an event to all connected clients.
	 * 
	 * @param id the event id
	 * @param key the param key
	 * @param value the param value
	 */
	public static void pushEvent(String id, String key, String value) {
		// Before the socket is bound and after shutdown, events are dropped silently.
		if (instance==null) {
			return;
		}
		try {
			// A synchronized set must be locked by hand while it is iterated, so connections
			// cannot be added or removed during the push.
			synchronized (instance.eventStreams) {
				for (Writer eventStream : instance.eventStreams) {
					ServerEvent event = new ServerEvent(id, eventStream);
					event.put(key, value);
					event.push();
				}
			}
		}
		catch (JSONException x) {
			// JSON errors are logged here and never reach the caller.
			CCSServerPlugin.log(x);
		}
	}
	
	/**
	 * Pushes an event to all connected clients.
	 * 
	 * @param id the event id
	 * @param key the param key
	 * @param value the param value
	 */
	public static void pushEvent(String id, String key, JSONObject value) {
		if (instance==null) {
			return;
		}
		try {
			synchronized (instance.eventStreams) {
				for (Writer eventStream : instance.eventStreams) {
					ServerEvent event = new ServerEvent(id, eventStream);
					event.put(key, value);
					event.push();
				}
			}
		}
		catch (JSONException x) {
			CCSServerPlugin.log(x);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
	 */
	@Override
	public Object start(IApplicationContext context) throws Exception {
		
		// Delete existing server discovery file
		File ccsserverInfoFile = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(".metadata/ccsserver.info").toFile(); //$NON-NLS-1$
		// The file is removed before binding so a leftover file is never taken as describing this
		// run. It is rewritten once a port is bound.
		if (ccsserverInfoFile.exists()) {
			ccsserverInfoFile.delete();
		}
		
		// Parse command line arguments
		Object args = context.getArguments().get("application.args"); //$NON-NLS-1$
		// With no application arguments the server exits without binding.
		if (!(args instanceof String[])) {
			return EXIT_OK;
		}
		parseArguments((String[]) args);
		
		// Perform initialization
		initialize();
		registerHandlers();
		
		// Start the server
		ServerSocket server = new ServerSocket();
		// Without -ccs.port the range is {0, 0}. Binding port 0 lets the OS pick a free port, and
		// getLocalPort reports which one it chose.
		if (arg_portRange==null) {
			arg_portRange = new int[2];
		}
		boolean portFound = false;
		// Both ends of the range are inclusive; a base of 8000 tries 8000 through 9000.
		for (int port = arg_portRange[0] ; port <= arg_portRange[1] ; port++) {
			try {
				SocketAddress address = null;
				if (arg_host!=null) {
					address = new InetSocketAddress(arg_host, port);
				}
				else {
					address = new InetSocketAddress(port);
				}
				server.bind(address);
				portFound = true;
				
				String ccsHost = null;
				String ccsPort = Integer.toString(server.getLocalPort());
				// The advertised host is the first address of eth0. It stays null, and is written
				// as "null", when there is no such interface.
				NetworkInterface ni = NetworkInterface.getByName("eth0");
				if (ni!=null && ni.getInetAddresses().hasMoreElements()) {
					ccsHost = ni.getInetAddresses().nextElement().getHostAddress();
					// For a link-local IPv6 address the scope suffix is replaced, so
					// "fe80::1%eth0" becomes "fe80::1%lxcbr0".
					if (ccsHost.startsWith("fe80:")) {
						int i = ccsHost.lastIndexOf('%');
						if (i!=-1) {
							ccsHost = ccsHost.substring(0,i);
						}
						ccsHost = ccsHost + "%lxcbr0";
					}
				}
				System.out.println(CCSServerMessages.server_msg_started + MessageFormat.format(" [ccs.host:{0} ccs.port:{1}]", ccsHost, ccsPort));
				
				FileWriter fw = null;
				try {
					fw = new FileWriter(ccsserverInfoFile);
					fw.write("ccs.host = " + ccsHost + '\n');
					fw.write("ccs.port = " + ccsPort + '\n');
				}
				finally {
					if (fw!=null) {
						fw.close();
					}
				}
				// Only the first port that binds is used.
				break;
			}
			catch (IOException x) {
				// Could not bind server socket to this port, try next one.
			}
		}
		if (!portFound) {
			System.err.println(NLS.bind(CCSServerMessages.server_msg_bindFailed, arg_portRange[0], arg_portRange[1]));
			return null;
		}
		
		// Set only after a successful bind, so pushEvent does nothing until a client can exist.
		instance = this;
		try {
			
			// Accept client connections and spawn new jobs to handle them
			while (!server.isClosed() && !stopRequested) {
				// The timeout applies only until the first client connects. After that, accept
				// blocks with no limit, and shutdown relies on a connection job closing the server
				// socket.
				if (!firstConnectionMade) {
					server.setSoTimeout(arg_firstConnectionTimeout);
				}
				else {
					server.setSoTimeout(0);
				}
				Socket connection = null;
				try {
					// A timeout is a SocketTimeoutException, not a SocketException. It leaves the
					// loop through the outer catch, so the server shuts down when no first client
					// arrives.
					connection = server.accept();
				}
				catch (SocketException x) {
					// The server socket was closed while waiting for a connection
				}
				if (connection!=null) {
					// A client attempted to connect to this server
					ConnectionJob connectionJob = new ConnectionJob(connection, server);
					activeConnections.add(connectionJob);
					firstConnectionMade = true;
					connectionJob.schedule();
				}
			}
		}
		catch (Exception x) {
			CCSServerPlugin.log(x);
		}
		finally {
			
			// Dispose internal components
			WorkspaceSynchronizer.INSTANCE.dispose();
			for (IServerRequestHandler handler : handlers.values()) {
				handler.dispose();
			}
			
			// Terminate all client connections and wait for their jobs to finish
			Set<ConnectionJob> allConnections = new LinkedHashSet<>();
			// Locks are taken in the order defunct, then active. A job adds itself to defunct
			// before leaving active, so this snapshot sees every job.
			synchronized (defunctConnections) {
				allConnections.addAll(defunctConnections);
				synchronized (activeConnections) {
					allConnections.addAll(activeConnections);
				}
			}
			for (ConnectionJob connectionJob : allConnections) {
				// Closing the socket unblocks the job's read, and the join makes the workspace
				// save below wait for every handler to finish.
				connectionJob.terminate();
				connectionJob.join();
			}
			
			instance = null;
			
			server.close();
			IStatus saveStatus = ResourcesPlugin.getWorkspace().save(true, null);
			if (!saveStatus.isOK()) {
				CCSServerPlugin.log(saveStatus);
			}
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	@Override
	public void stop() {
		// nothing to do
	}
	
	/**
	 * Handles CCS Server client connections.
	 * 
	 * @param connection the client connection
	 */
	private void handleConnection(Socket connection) {
		
		// JSON requests and responses
		BufferedReader in = null;
		BufferedWriter out = null;
		
		try {
			// Keep-alive lets a silently dead peer eventually fail the blocking read.
			connection.setKeepAlive(true);
			in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")); //$NON-NLS-1$
			out = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8")); //$NON-NLS-1$
			// Registering the writer lets pushEvent send events on the same stream as the
			// responses.
			eventStreams.add(out);
			
			// Read consecutive JSON requests from the stream
			JSONTokener tokener = new JSONTokener(in);
			
			// more() turns false at end of stream, which means the client closed its side.
			while (!stopRequested && !connection.isClosed() && tokener.more()) {
				// Requests are JSON objects read one after another with no separator. Malformed
				// input throws and ends only this connection.
				JSONObject request = new JSONObject(tokener);
				// A request with no "command" throws and ends the connection.
				String command = request.getString(REQ__COMMAND);
				if (CMD__STOP.equals(command)) {
					// JSON-based stop command
					stopRequested = true;
					break;
				}
				IServerRequestHandler handler = handlers.get(command);
				if (handler==null) {
					new ServerResponse(request, out).pushError(NLS.bind(CCSServerMessages.server_msg_unknownCommand, command));
				}
				else {
					try {
						handler.handle(command, request, new ServerResponse(request, out));
					}
					catch (Exception x) {
						// Catch unexpected errors from individual handlers to prevent them from killing the server
						new ServerResponse(request, out).pushError(NLS.bind(CCSServerMessages.server_msg_unexpectedError, x.getMessage()));
						CCSServerPlugin.log(x);
					}
				}
			}
		}
		catch (Exception x) {
			// After a stop, errors from sockets closed during shutdown are expected and are not
			// logged.
			if (!stopRequested) {
				CCSServerPlugin.log(x);
			}
		}
		finally {
			// The writer is removed before it is closed so pushEvent never writes to a closed
			// stream. If the writer was never created, the removal does nothing.
			eventStreams.remove(out);
			if (in!=null) {
				try { in.close(); } catch (IOException x) {}
			}
			if (out!=null) {
				try { out.close(); } catch (IOException x) {}
			}
			try { connection.close(); } catch (IOException x1) {}
		}
	}
	
	/**
	 * Register all the built-in handlers.
	 */
	private void registerHandlers() {
		registerHandler(new ProjectPropertiesHandler());
		registerHandler(new CreateProjectHandler());
		registerHandler(new ImportProjectHandler());
		registerHandler(new BuildProjectHandler());
		registerHandler(new ImportSketchHandler());
		registerHandler(new ImportLibrariesHandler());
		registerHandler(new XCSHandler());
	}
	
	/**
	 * Register a request handler
	 * 
	 * @param handler the handler to register
	 */
	private void registerHandler(IServerRequestHandler handler) {
		for (String supportedCommand : handler.getSupportedCommands()) {
			// When two handlers name the same command, the one registered later wins.
			handlers.put(supportedCommand, handler);
		}
	}
	
	/**
	 * Run preliminary initialization required for this server
	 */
	private void initialize() throws Exception {
		
		// Use the buffering build console
		System.setProperty("org.eclipse.cdt.core.console", "com.ti.ccscloud.server.bufferingBuildConsole"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Disable auto building
		IWorkspace w = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription wd = w.getDescription();
		if (wd.isAutoBuilding()) {
			// Builds run only when a client requests them.
			wd.setAutoBuilding(false);
			w.setDescription(wd);
		}
		
		// Use strict build security
		CommonProjectCorePreferences.setBuildSecurityLevel(BuildSecurityPolicy.Level.STRICT);
		
		// Disable the project scanner info manager
		ProjectScannerInfoManager.disable();
		
		// Initialize the device model
		DeviceModelLoader.INSTANCE.initialize(true);
		
		// Initialize the build model
		BuildModelLoader.initialize();
		
		// Push project state events to the clients
		ProjectStateMonitor.INSTANCE.addListener(new ProjectPropertiesHandler.ProjectStateListener());
		
		// Initialize the workspace synchronizer
		WorkspaceSynchronizer.INSTANCE.initialize();
	}
	
	/**
	 * Client connection job
	 */
	private class ConnectionJob extends Job {
		private final Socket connection;
		private final ServerSocket server;
		public ConnectionJob(Socket connection, ServerSocket server) {
			super("Active CCSCloud Client Connection"); //$NON-NLS-1$
			this.connection = connection;
			this.server = server;
		}
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			handleConnection(connection);
			// Adding to defunct before removing from active keeps the job in at least one set for
			// the shutdown snapshot.
			defunctConnections.add(this);
			activeConnections.remove(this);
			// The server is already shutting down.
			if (server.isClosed()) {
				return Status.OK_STATUS;
			}
			if (stopRequested) {
				// Closing the server socket makes accept throw a SocketException, which ends the
				// accept loop.
				try { server.close(); } catch (IOException x) {}
			}
			else {
				// If there are no active connections, wait a while for a new connection to appear then stop the server
				if (activeConnections.isEmpty()) {
					try {
						Thread.sleep(arg_lostConnectionTimeout);
					} catch (InterruptedException x) {}
					if (activeConnections.isEmpty()) {
						try { server.close(); } catch (IOException x) {}
					}
				}
			}
			return Status.OK_STATUS;
		}
		/**
		 * Closing the socket makes the blocking read in handleConnection fail, which ends that
		 * job.
		 */
		private void terminate() {
			if (!connection.isClosed()) {
	            try { connection.close(); } catch (IOException x) {}
			}
		}
	}
	
	/**
	 * Parse and process the command line arguments passed to this server.
	 * 
	 * @param args the command line arguments
	 */
	private void parseArguments(String[] args) {
		if (args.length==0) {
			return;
		}
		for (int i = 0 ; i < args.length ; i++) {
			String arg = args[i];
			if (ARG__PORT.equals(arg) && isParameterAvailable(args, i)) {
				String param = args[++i];
				// A value like "8000-8010" is read as a range. If the split does not give exactly
				// two parts, the previous range is kept. Non-numeric values throw out of start.
				if (param.contains("-")) { //$NON-NLS-1$
					// Dash-separated range of ports
					String[] tokens = param.split("-"); //$NON-NLS-1$
					if (tokens.length==2) {
						arg_portRange = new int[]{
							Integer.parseInt(tokens[0]),
							Integer.parseInt(tokens[1]),
						};
					}
				}
				else {
					// Choose a base port, trying base port + 1000 as the limit
					arg_portRange = new int[]{
						Integer.parseInt(param),
						Integer.parseInt(param) + 1000,
					};
				}
			}
			else if (ARG__HOST.equals(arg) && isParameterAvailable(args, i)) {
				arg_host = args[++i];
			}
			else if (ARG__FIRST_CONNECTION_TIMEOUT.equals(arg) && isParameterAvailable(args, i)) {
				arg_firstConnectionTimeout = Integer.parseInt(args[++i]);
			}
			else if (ARG__LOST_CONNECTION_TIMEOUT.equals(arg) && isParameterAvailable(args, i)) {
				arg_lostConnectionTimeout = Integer.parseInt(args[++i]);
			}
			else if (ARG__ACCESSIBLE_EXTERNAL_LOCATIONS.equals(arg) && isParameterAvailable(args, i)) {
				String param = args[++i];
				// The format is "name=path,name=path". Entries without '=' are skipped, and the
				// split limit of 2 keeps any further '=' inside the path.
				String[] entries = param.split(","); //$NON-NLS-1$
				for (String entry : entries) {
					String[] pair = entry.split("=", 2); //$NON-NLS-1$
					if (pair.length==2) {
						ServerPathResolver.registerToken(pair[0], Path.fromOSString(pair[1]), true);
					}
				}
			}
			else if (ARG__CONTENT_FILTERS.equals(arg) && isParameterAvailable(args, i)) {
				ContentFilter.initialize(new File(args[++i]));
			}
		}
	}
	
	/**
	 * Returns whether or not an argument parameter is available at
	 * the given index of an array of application arguments.
	 * 
	 * @param args the array of application arguments
	 * @param argIndex the index of the argument
	 * @return <code>true</code> if an argument parameter can be
	 * retrieved at the given index
	 */
	private static boolean isParameterAvailable(String[] args, int argIndex) {
		// True only when a value follows the flag. A flag in the last position is ignored.
		if (argIndex<args.length-1) {
			return true;
		}
		return false;
	}
	
}
