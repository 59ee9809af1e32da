// Stand-in for the CCS host: names of the hex utility's output.
package com.ti.ccstudio.project.core.internal.build;

import java.util.List;

import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;

public class HexOutputNameProvider {

	public static String getDefaultOutputFileName(ITool hexTool) {
		return (String) ((Tool) hexTool).property("defaultOutput"); //$NON-NLS-1$
	}

	/** The hex or bin file that the post-build step writes, or null. */
	public static String getLegacyOutputFileName(IConfiguration configuration) {
		List<String> tokens = ToolArgumentParser.preParseLine(configuration.getPostbuildStep(), true);
		for (int i = tokens.size() - 1; i >= 0; i--) {
			String token = CTIProjectCoreUtils.unquote(tokens.get(i));
			if (token.endsWith(".hex") || token.endsWith(".bin")) { //$NON-NLS-1$ //$NON-NLS-2$
				return token;
			}
		}
		return null;
	}
}
