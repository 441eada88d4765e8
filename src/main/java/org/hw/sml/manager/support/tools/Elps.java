package org.hw.sml.manager.support.tools;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Elps {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * replaces ${key} with ctx.get(key); unknown placeholders stay as they are
	 */
	public static String eval(String text, Map<String, String> ctx) {
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = ctx.get(m.group(1));
			// quoteReplacement keeps $ and \ in values literal. Example: ${a}-${b} with only a=1
			// gives 1-${b}.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group(0) : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
