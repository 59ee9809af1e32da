/*
 * Handles three server commands: two create CCS projects and one describes the devices a client
 * may pick from. handle dispatches on the command name. createProject resolves a device, tool
 * chain and optional connection, then adds hex conversion, either as hex tool options or, when
 * none apply, as a post-build step. generateExample builds its command from a project spec or from
 * a copied file. Both creation paths hand the command to ProjectCreator and report an ERROR status
 * as one error message, otherwise an acknowledgement. createProject_fields returns the filtered
 * device list with display names and connections, and no state is kept between calls.
 */
package com.ti.ccscloud.server.internal.handlers;

import com.ti.ccscloud.server.internal.core.ContentFilter;
import com.ti.ccscloud.server.internal.core.ServerPathResolver;
import com.ti.ccscloud.server.internal.events.IServerRequestHandler;
import com.ti.ccscloud.server.internal.events.ServerResponse;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ServerRequestHandler for project creation.
 *
 */
public class CreateProjectHandler implements IServerRequestHandler {

	/**
	 * These are the exact command strings a client must send; handle compares against them with
	 * equals, so a change here changes what clients must send.
	 */
	private static final String CMD__CREATE_PROJECT = "createProject";
	private static final String CMD__CREATE_PROJECT__FIELDS = "createProject_fields";
	private static final String CMD__GENERATE_EXAMPLE = "generateExample";

	@Override
	public String[] getSupportedCommands() {
		return new String[] {
				CMD__CREATE_PROJECT,
				CMD__CREATE_PROJECT__FIELDS,
				CMD__GENERATE_EXAMPLE
		};
	}

	@Override
	public void dispose() {
	}

	@Override
	public void handle(String cmdName, JSONObject request, ServerResponse response) throws Exception {

		// A name matching none of the three commands falls through without pushing anything to the
		// response.
		if (CMD__CREATE_PROJECT.equals(cmdName)) {
			createProject(request, response);
		}

		else if (CMD__CREATE_PROJECT__FIELDS.equals(cmdName)) {
			createProject_fields(request, response);
		}

		else if (CMD__GENERATE_EXAMPLE.equals(cmdName)) {
			generateExample(request, response);
		}
	}

	private void createProject(final JSONObject request, final ServerResponse response) throws Exception {

		// Collect command data from request
		String projectName = request.getString("projectName");
		String deviceId = request.getString("deviceId");
		// With org.json, optString without a default returns an empty string for a missing key, so
		// connectionName is normally non-null and an absent value is compared against the
		// connection names like any other.
		String connectionName = request.optString("connection");

		Device device = Device.getInstance(deviceId);
		// Uses the device's default tool chain, falling back to TI when the device reports none.
		ICommonTypes.ToolChain toolChain = getDefaultToolChain(device);
		SystemSetupWriter.SetupItem connection = null;

		// Only a real device has a Target; the first supported connection whose name matches
		// exactly is taken, otherwise the command is created with no connection.
		if (connectionName != null && device.isReal()) {
			Target target = ((RealDevice) device).getTarget();
			for (SystemSetupWriter.SetupItem c : target.getSupportedConnections()) {
				if (c.name.equals(connectionName)) {
					connection = c;
					break;
				}
			}
		}

		// Compose CCS project request
		ProjectCreator.CCSProjectCreationCommand cmd = new ProjectCreator.CCSProjectCreationCommand(projectName, device);
		cmd.toolChain = toolChain;
		cmd.connection = connection;
		cmd.templateId = "com.ti.common.project.core.emptyProjectWithMainTemplate";

		// Hex tool options take precedence, and a post-build step is tried only when they are
		// null. For an MSP430 device with TI this yields "--intel --memwidth=8 --romwidth=8
		// --exclude=.eeprom " and no post-build step, while a Tiva device with TI gets null
		// options and so the tiobj2bin post-build step.
		String hexToolOptions = composeHexToolOptions(device, toolChain);
		if (hexToolOptions != null) {
			cmd.enableHexTool = true;
			cmd.setHexBuildOptions(hexToolOptions);
		} else {
			String hexPostBuildStep = composeHexPostBuildStep(device, toolChain);
			if (hexPostBuildStep != null) {
				cmd.setPostBuildStep(hexPostBuildStep, null);
			}
		}

		// Issue command to CCS
		CommonServiceCallback callback = new CommonServiceCallback(2);
		try {
			// If creation throws, an error response is pushed only when the callback already holds
			// an ERROR status; the throwable is then rethrown so the caller still sees the
			// failure.
			ProjectCreator.INSTANCE.createCCSProject(cmd, callback);
		} catch (Throwable t) {
			if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
				StringBuilder messageBuilder = new StringBuilder();
				for (IStatus issue : callback.issues) {
					messageBuilder.append(issue.getMessage() + "\n\n"); //$NON-NLS-1$
				}
				response.pushError(messageBuilder.toString());
			}
			throw t;
		}

		// After a normal return each issue message is joined with a blank line after it. Only
		// ERROR severity produces an error, so warnings still lead to an acknowledgement.
		if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
			StringBuilder messageBuilder = new StringBuilder();
			for (IStatus issue : callback.issues) {
				messageBuilder.append(issue.getMessage() + "\n\n"); //$NON-NLS-1$
			}
			response.pushError(messageBuilder.toString());
		} else {
			response.pushAcknowledgement();
		}
	}

	private void createProject_fields(final JSONObject request, final ServerResponse response) throws Exception {

		String filter = request.optString("targetFilter");
		Set<Target> targets = null;
		JSONArray jsDevices = new JSONArray();

		// With no filter, every target is listed and a "targetFilters" array is added holding the
		// index filters ContentFilter allows, in getIndexFilters order with duplicates removed.
		// With a filter, only that filter's targets are read and no "targetFilters" key is sent.
		if (filter == null || filter.isEmpty()) {
			targets = Target.getInstances();

			// Extract the set of all targetFilters to show
			Set<String> targetFilters = new LinkedHashSet<String>();
			for (String targetFilter : Target.getIndexFilters()) {
				if (ContentFilter.shouldShowTargetSubFamily(targetFilter)) {
					targetFilters.add(targetFilter);
				}
			}
			response.put("targetFilters", new JSONArray(targetFilters));

		} else {
			targets = Target.getInstances(filter);
		}

		if (targets != null) {
			for (Target target : targets) {
				// Counts every device of the target, including ones skipped below, so a device
				// keeps the ISA suffix in its name even if it is the only one listed.
				final boolean isMulticore = (target.getDevices().size() > 1);
				final Set<SystemSetupWriter.SetupItem> connections = target.getSupportedConnections();
				// A device is skipped if it is LEGACY, if its sub-family or the device itself is
				// hidden by ContentFilter, if no codegen tool versions exist for its ISA family,
				// or if a filter was given that differs from its index filter key.
				for (Device device : target.getDevices()) {

					// Filter out unwanted devices
					if (device.getType() == Device.Type.LEGACY)
						continue;

					if (!ContentFilter.shouldShowTargetSubFamily(device.getDeviceIndexFilterKey()))
						continue;

					if (!ContentFilter.shouldShowDevice(device))
						continue;

					// Filter out devices with no Codegen reference
					if (CodegenToolDiscoveryManager.INSTANCE
							.getCodegenToolVersions(device.getISAFamily()).isEmpty())
						continue;

					// Match filter
					if (filter != null && !filter.isEmpty())
						if (!filter.equals(device.getDeviceIndexFilterKey()))
							continue;

					// Collect the device info
					JSONObject jsDevice = new JSONObject();
					jsDevice.put("id", device.getId());

					// Compose user visible name
					if (isMulticore) {
						// For a multicore target named T whose device ISA is named I, the name
						// becomes "T  [I]" with two spaces.
						jsDevice.put("name",
								MessageFormat.format("{0}  [{1}]",
										target.getName(), device.getISA().getName()));
					} else {
						jsDevice.put("name", target.getName());
					}

					// Compose the set of all connections to show
					if (!connections.isEmpty()) {
						JSONArray jsConnections = new JSONArray();
						for (SystemSetupWriter.SetupItem connection : connections) {
							if (ContentFilter.shouldShowConnection(connection, device)) {
								jsConnections.put(connection.name);
							}
						}
						jsDevice.put("connections", jsConnections);

						// Pick default connection
						SystemSetupWriter.SetupItem defaultConnection = target.pickDefaultConnection(connections);
						if (defaultConnection != null)
							jsDevice.put("defaultConnection", defaultConnection.name);
					}

					jsDevices.put(jsDevice);
				}
			}
		}

		// "devices" is always sent, as an empty array when no target or device passes the filters.
		response.put("devices", jsDevices);
		response.push();
	}

	private void generateExample(final JSONObject request, final ServerResponse response) throws Exception {

		// Collect command data from request
		String projectName = request.getString("projectName");
		String deviceId = request.getString("deviceId");

		Device device = Device.getInstance(deviceId);
		ProjectCreator.CCSProjectCreationCommand cmd = null;

		// optString with a null default returns null for a missing key, so these branches hinge on
		// whether the key is present. A project spec builds the project from that file and then
		// takes the requested name; otherwise an empty named project is created and an optional
		// copyFile is copied in by URI.
		String projectSpec = request.optString("projectSpec", null);
		if (projectSpec != null) {
			cmd = new ProjectCreator.CCSProjectCreationCommand(
					ServerPathResolver.decodePath(projectSpec).toFile(), device);
			cmd.name = projectName;
		} else {
			cmd = new ProjectCreator.CCSProjectCreationCommand(projectName, device);
			String copyFile = request.optString("copyFile", null);
			if (copyFile != null) {
				cmd.copyFile(ServerPathResolver.decodePath(copyFile).toFile().toURI(), null, null);
			}
		}

		// An optional location overrides where the project is created; no tool chain, connection
		// or hex setup is applied on this path.
		String location = request.optString("location", null);
		if (location != null) {
			cmd.location = ServerPathResolver.decodePath(location);
		}

		// Issue command to CCS
		CommonServiceCallback callback = new CommonServiceCallback(2);
		try {
			ProjectCreator.INSTANCE.createCCSProject(cmd, callback);
		} catch (Throwable t) {
			if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
				StringBuilder messageBuilder = new StringBuilder();
				for (IStatus issue : callback.issues) {
					messageBuilder.append(issue.getMessage() + "\n\n"); //$NON-NLS-1$
				}
				response.pushError(messageBuilder.toString());
			}
			throw t;
		}

		if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
			StringBuilder messageBuilder = new StringBuilder();
			for (IStatus issue : callback.issues) {
				messageBuilder.append(issue.getMessage() + "\n\n"); //$NON-NLS-1$
			}
			response.pushError(messageBuilder.toString());
		} else {
			response.pushAcknowledgement();
		}
	}

	private ICommonTypes.ToolChain getDefaultToolChain(Device device) {
		ICommonTypes.ToolChain toolChain = device.getDefaultToolChain();
		if (toolChain == null) {
			toolChain = ICommonTypes.ToolChain.TI; // just in case
		}
		return toolChain;
	}

	/**
	 * Returns the hex tool options as one string with a space after each token, or null when none
	 * apply. Options are set only for MSP430 with TI or GNU, and for ARM devices whose whole name
	 * matches a leading "Tiva" or "Stellaris" plus whitespace with GNU; for example a Tiva device
	 * with GNU gives "-O binary ".
	 */
	public static String composeHexToolOptions(
			Device device, ICommonTypes.ToolChain toolChain) {

		// Devices that usually require hex options
		String[] command = null;

		// Chooses the case by ISA family converted to the common type, not by device name, except
		// for the ARM name test.
		final ICommonTypes.DeviceFamily deviceFamily = device.getISAFamily().toCommonType();
		if (deviceFamily == ICommonTypes.DeviceFamily.MSP430) {
			// MSP430
			if (toolChain == ICommonTypes.ToolChain.TI) {
				// CCS
				command = new String[] {
						"--intel",
						"--memwidth=8",
						"--romwidth=8",
						"--exclude=.eeprom"
				};
			} else if (toolChain == ICommonTypes.ToolChain.GNU) {
				// GNU
				command = new String[] {
						"-O",
						"ihex",
						"-R",
						".eeprom"
				};
			}
		} else if (deviceFamily == ICommonTypes.DeviceFamily.ARM) {
			// ARM
			if (device.getName().matches("(?:Tiva|Stellaris)\\s.*")) {
				// Tiva and Stellaris
				if (toolChain != ICommonTypes.ToolChain.TI) {
					// GNU
					if (toolChain == ICommonTypes.ToolChain.GNU) {
						command = new String[] {
								"-O",
								"binary"
						};
					}
				}
			}
		}

		// Null tells createProject to fall back to composeHexPostBuildStep.
		if (command == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		for (String token : command) {
			sb.append(token + ' ');
		}
		return sb.toString();
	}

	/**
	 * Builds a full post-build command line, starting with a macro reference for the tool and
	 * using quoted build-artifact variables, with a trailing space after each token. MSP430 cases
	 * write a .hex file and Tiva/Stellaris cases a .bin file. Since composeHexToolOptions already
	 * covers every other case, createProject only uses the step for Tiva/Stellaris with TI, which
	 * runs tiobj2bin through bash with the armofd, armhex and mkhex4bin paths.
	 */
	public static String composeHexPostBuildStep(
			Device device, ICommonTypes.ToolChain toolChain) {

		// Devices that usually require hex options
		String[] command = null;

		final ICommonTypes.DeviceFamily deviceFamily = device.getISAFamily().toCommonType();
		if (deviceFamily == ICommonTypes.DeviceFamily.MSP430) {
			// MSP430
			if (toolChain == ICommonTypes.ToolChain.TI) {
				// CCS
				command = new String[] {
						CTIProjectCoreUtils.createMacroRef("CG_TOOL_HEX", null, true), //$NON-NLS-1$
						"--intel", //$NON-NLS-1$
						"--memwidth=8", //$NON-NLS-1$
						"--romwidth=8", //$NON-NLS-1$
						"--exclude=.eeprom", //$NON-NLS-1$
						"-o", //$NON-NLS-1$
						"\"${BuildArtifactFileBaseName}.hex\"", //$NON-NLS-1$
						"\"${BuildArtifactFileName}\"", //$NON-NLS-1$
				};
			} else if (toolChain == ICommonTypes.ToolChain.GNU) {
				// GNU
				command = new String[] {
						CTIProjectCoreUtils.createMacroRef("CG_TOOL_OBJCOPY", null, true), //$NON-NLS-1$
						"-O", //$NON-NLS-1$
						"ihex", //$NON-NLS-1$
						"-R", //$NON-NLS-1$
						".eeprom", //$NON-NLS-1$
						"\"${BuildArtifactFileName}\"", //$NON-NLS-1$
						"\"${BuildArtifactFileBaseName}.hex\"", //$NON-NLS-1$
				};
			}
		} else if (deviceFamily == ICommonTypes.DeviceFamily.ARM) {
			// ARM
			if (device.getName().matches("(?:Tiva|Stellaris)\\s.*")) { //$NON-NLS-1$
				// Tiva and Stellaris
				if (toolChain == ICommonTypes.ToolChain.TI) {
					// CCS
					command = new String[] {
							"bash", //$NON-NLS-1$
							CTIProjectCoreUtils.createMacroRef("CCS_INSTALL_ROOT", "/utils/tiobj2bin/tiobj2bin", true), //$NON-NLS-1$ //$NON-NLS-2$
							"\"${BuildArtifactFileName}\"", //$NON-NLS-1$
							"\"${BuildArtifactFileBaseName}.bin\"", //$NON-NLS-1$
							CTIProjectCoreUtils.createMacroRef("CG_TOOL_ROOT", "/bin/armofd", true), //$NON-NLS-1$ //$NON-NLS-2$
							CTIProjectCoreUtils.createMacroRef("CG_TOOL_ROOT", "/bin/armhex", true), //$NON-NLS-1$ //$NON-NLS-2$
							CTIProjectCoreUtils.createMacroRef("CCS_INSTALL_ROOT", "/utils/tiobj2bin/mkhex4bin", true) //$NON-NLS-1$ //$NON-NLS-2$
					};
				} else if (toolChain == ICommonTypes.ToolChain.GNU) {
					// GNU
					command = new String[] {
							CTIProjectCoreUtils.createMacroRef("CG_TOOL_OBJCOPY", null, true), //$NON-NLS-1$
							"-O", //$NON-NLS-1$
							"binary", //$NON-NLS-1$
							"\"${BuildArtifactFileName}\"", //$NON-NLS-1$
							"\"${BuildArtifactFileBaseName}.bin\"", //$NON-NLS-1$
					};
				}
			}
		}

		// Null means no post-build step is added to the project.
		if (command == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		for (String token : command) {
			sb.append(token + ' ');
		}
		return sb.toString();
	}

}
