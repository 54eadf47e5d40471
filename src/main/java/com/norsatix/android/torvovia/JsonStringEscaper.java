/*
 * Escapes double quotes and backslashes in Mustache values by overriding the factory's encode
 * hook. A static table indexed by character code holds the two-character escape for each of those
 * two characters and null for all other codes. encode writes each unescaped run of input to the
 * writer in one call, then writes the escape for the matched character. It mirrors all of its
 * output into a StringBuilder only so the escaped result can be logged.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheException;

import java.io.IOException;
import java.io.Writer;

/**
 * Value encoder that escapes double quotes and backslashes with a backslash,
 * logging the value before and after escaping.
 */
public class JsonStringEscaper extends DefaultMustacheFactory
{
	public final static char[][] ESCAPES;

	static {
		ESCAPES = new char[97][];
		char[] quoteEscape =  "\\\"".toCharArray();
		char[] backslashEscape = "\\\\".toCharArray();

		int i = 0;
		while (i < ESCAPES.length) {
			switch (i) {
			case '"':
				ESCAPES[i] = quoteEscape;
				break;
			case '\\':
				ESCAPES[i] = backslashEscape;
				break;
			default:
				ESCAPES[i] = null;
				break;
			}
			i++;
		}
	}

	@Override
	public void encode(String text, Writer target) {

		try {
			char[] chars = text.toCharArray();
			char[] content;
			int length = chars.length;
			int from = 0;

			if (length > 0) {
				WebhookJson.logDebug("esc", "JSONEscaping: `" + text + "`");
			}

			StringBuilder buf = new StringBuilder();

			for (int i = 0; i < length; i++) {

				char c = chars[i];

				if (!(c == '"' || c == '\\'))
					continue;

				content = ESCAPES[c];

				if (content == null) {
					continue;
				}

				else {
					WebhookJson.logDebug("esc", "JSONEscape: `" + c + "` -> `" + new String(content) + "`");

					if (i > from) {
						target.write(chars, from, i - from);
					}
					if (i > from) {
						buf.append(chars, from, i - from);
					}
					target.write(content);
					buf.append(content);
					// Moving from past the escaped character means the next run starts after it.
					from = i + 1;
				}
			}

			// The remainder after the last escape, or the whole input if nothing matched, is
			// written here; for empty input the tail is zero.
			int tail = length - from;
			target.write(chars, from, tail);
			buf.append(chars, from, tail);

			WebhookJson.logDebug("esc", "JSONEscaped: `" + buf + "`");
		}

		catch (IOException ioe) {
			throw new MustacheException("Failed to encode value: " + text, ioe);
		}
	}
}
