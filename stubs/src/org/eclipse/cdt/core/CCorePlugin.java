// Stand-in for the CDT host: the user build variables of the workspace (kept for the session) and of
// each configuration (kept in its .cproject).
package org.eclipse.cdt.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.json.JSONObject;

public class CCorePlugin {

	public record Variable(String getName, int getValueType, String getStringValue) implements ICdtVariable {
	}

	public static class Variables implements IStorableCdtVariables {
		public final Map<String, ICdtVariable> map = new LinkedHashMap<>();

		@Override
		public ICdtVariable createMacro(String name, int type, String value) {
			Variable v = new Variable(name, type, value);
			map.put(name, v);
			return v;
		}
	}

	private static final IUserVarSupplier SUPPLIER = new IUserVarSupplier() {
		// Workspace variables are held only in memory and are lost when the process ends, unlike
		// CDT, which stores them in the workspace preferences.
		private Variables workspace = new Variables();

		@Override
		public synchronized IStorableCdtVariables getWorkspaceVariablesCopy() {
			Variables copy = new Variables();
			copy.map.putAll(workspace.map);
			return copy;
		}

		@Override
		public synchronized boolean setWorkspaceVariables(IStorableCdtVariables vars) {
			workspace = (Variables) vars;
			return true;
		}

		@Override
		public ICdtVariable[] getMacros(ICConfigurationDescription cfg) {
			List<ICdtVariable> result = new ArrayList<>();
			JSONObject macros = ((Configuration) cfg).json.optJSONObject("macros"); //$NON-NLS-1$
			for (String name : macros == null ? new JSONObject().keySet() : macros.keySet()) {
				JSONObject macro = macros.getJSONObject(name);
				result.add(new Variable(name, macro.getInt("type"), macro.getString("value"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return result.toArray(new ICdtVariable[0]);
		}

		@Override
		public ICdtVariable createMacro(String name, int type, String value, ICConfigurationDescription cfg) {
			JSONObject json = ((Configuration) cfg).json;
			if (!json.has("macros")) { //$NON-NLS-1$
				json.put("macros", new JSONObject()); //$NON-NLS-1$
			}
			json.getJSONObject("macros").put(name, new JSONObject().put("type", type).put("value", value)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return new Variable(name, type, value);
		}
	};

	/** A new build console: the CBuildConsole extension whose id the org.eclipse.cdt.core.console property names. */
	public static IConsole getConsole() throws CoreException {
		String id = System.getProperty("org.eclipse.cdt.core.console"); //$NON-NLS-1$
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.cdt.core.CBuildConsole")) { //$NON-NLS-1$
			if (e.getDeclaringExtension().getUniqueIdentifier().equals(id)) {
				return (IConsole) e.createExecutableExtension("class"); //$NON-NLS-1$
			}
		}
		// When no console extension matches, this stub throws, whereas CDT falls back to a console
		// that discards its output.
		throw new CoreException(Status.error("No build console " + id)); //$NON-NLS-1$
	}

	public static IUserVarSupplier getUserVarSupplier() {
		return SUPPLIER;
	}

	/** The value of a workspace build variable, or null. */
	public static String getWorkspaceVariable(String name) {
		ICdtVariable v = ((Variables) SUPPLIER.getWorkspaceVariablesCopy()).map.get(name);
		return v == null ? null : ((Variable) v).getStringValue();
	}
}
