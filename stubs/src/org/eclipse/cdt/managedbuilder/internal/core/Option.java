// Stand-in for the CDT host: a tool option, defined by the build model, valued by the tool that holds it.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.json.JSONArray;
import org.json.JSONObject;

public class Option implements IOption {

	public final JSONObject definition;
	private final Tool holder;
	private final Object value;

	Option(Tool holder, JSONObject definition, Object value) {
		this.holder = holder;
		this.definition = definition;
		this.value = value instanceof JSONArray ? ((JSONArray) value).toList() : value;
	}

	@Override
	public IHoldsOptions getOptionHolder() {
		return holder;
	}

	@Override
	public int getBrowseType() {
		return definition.optInt("browse"); //$NON-NLS-1$
	}

	@Override
	public int getBasicValueType() {
		// Stored type as is; CDT maps include-path kinds to STRING_LIST.
		return definition.optInt("type"); //$NON-NLS-1$
	}

	@Override
	public Object getValue() {
		return value;
	}
}
