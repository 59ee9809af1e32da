// Stand-in for the CCS host: the code-generation tool versions installed for a device family.
package com.ti.ccstudio.project.core.internal.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;

import org.json.JSONObject;

public class CodegenToolDiscoveryManager {

	public static final CodegenToolDiscoveryManager INSTANCE = new CodegenToolDiscoveryManager();

	public Collection<Version> getCodegenToolVersions(ISAFamily family) {
		List<Version> versions = new ArrayList<>();
		for (ICommonTypes.ToolChain toolChain : ICommonTypes.ToolChain.values()) {
			JSONObject tc = BuildModelLoader.getToolChain(family.toCommonType() + "/" + toolChain); //$NON-NLS-1$
			if (tc != null) {
				versions.add(new Version(tc.getString("version"))); //$NON-NLS-1$
			}
		}
		return versions;
	}
}
