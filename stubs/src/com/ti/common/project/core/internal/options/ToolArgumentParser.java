// Stand-in for the CCS host: splits a command line into tokens; quoted parts stay in their token.
package com.ti.common.project.core.internal.options;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolArgumentParser {

	private static final Pattern TOKEN = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\"?)+"); //$NON-NLS-1$

	public static List<String> preParseLine(String line, boolean keepQuotes) {
		List<String> tokens = new ArrayList<>();
		for (Matcher m = TOKEN.matcher(line); m.find(); ) {
			tokens.add(keepQuotes ? m.group() : m.group().replace("\"", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return tokens;
	}
}
