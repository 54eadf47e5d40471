/*
 * Holds one validation rule read from an XML element and tests scanned values against it. A rule
 * is either a fixed-length mask where ? matches any character, or a regular expression wrapped in
 * regex tags. The constructor reads attributes and child texts, then setValues normalises them and
 * prepares both matchers.
 */
package com.norsatix.android.torvovia;

import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScanMaskRule {
	public String rule;
	public String validity;

	public String message;
	public boolean addValue;
	public boolean priority;

	public char[] ruleChars;
	public RegexReplacer regexRule;

	public ScanMaskRule(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
		String validity = parser.getAttributeValue(parser.getNamespace(), "validity");
		String add_value = parser.getAttributeValue(parser.getNamespace(), "add_value");
		String priority = parser.getAttributeValue(parser.getNamespace(), "priority");

		String rule = null;
		String message = null;

		int event = parser.getEventType();
		// Reads until the end tag named by name, or the document end, taking the texts of the rule
		// and message children.
		while (event != XmlPullParser.END_TAG || !name.equals(parser.getName())) {
			if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}

			boolean condition = event == XmlPullParser.START_TAG;

			if (condition && "rule".equals(parser.getName())) {
				rule = parser.nextText();
			} else if (condition && "message".equals(parser.getName())) {
				message = parser.nextText();
			}

			event = parser.next();
		}

		this.setValues(rule, validity, message, "1".equals(add_value), "1".equals(priority));
	}

	public final void setValues(String rule, String validity, String message, boolean addValue, boolean priority) {
		// A blank rule becomes an empty mask, which matchesMask accepts for any non-null value.
		this.rule = rule == null || rule.trim().length() == 0 ? "" : rule;
		this.ruleChars = this.rule.toCharArray();

		this.validity = validity == null ? "-1" : validity;
		this.message = message == null ? "" : message;

		this.addValue = addValue;
		this.priority = priority;

		// Uses the raw argument, so a blank rule still gives no regex.
		String regex = extractRegex(rule);
		this.regexRule = regex == null ? null : new RegexReplacer(regex, "$0");
	}

	public boolean matches(String value) {
		// The mask is tried first, so a regex rule is also compared as a literal mask of its own
		// length.
		return matchesMask(ruleChars, value) || (this.regexRule != null && this.regexRule.hasMatch(value));
	}

	public static String extractRegex(String rule) {
		String regex = null;

		// The tag check ignores case; for example, <regex>\d+</regex> yields \d+.
		if(rule != null && rule.toLowerCase().startsWith("<regex>") && rule.toLowerCase().endsWith("</regex>")) {
			try {
				regex = rule.substring( "<regex>".length(), rule.length() - "</regex>".length());
			} catch (Exception e) {
				Log.e("readr", "Problem with ScanMask REGEX matching", e);
			}
		}

		return regex;
	}

	public static boolean matchesMask(char[] ruleChars, String value) {
		// For example, mask A?C matches ABC and AXC but not AC, whose length differs.
		if(value != null && (ruleChars.length == 0 || ruleChars.length == value.length())) {
			char[] valueChars = value.toCharArray();
			for(int i = 0; i < ruleChars.length; i++) {
				if(ruleChars[i] != '?' && ruleChars[i] != valueChars[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
