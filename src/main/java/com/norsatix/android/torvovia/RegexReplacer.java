/*
 * Holds one compiled pattern and one replacement string for rewriting input text, and reports
 * failures by logging instead of throwing.
 */
package com.norsatix.android.torvovia;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexReplacer {
    public Pattern pattern;
    public String replacement;

    public RegexReplacer(String pattern, String replacement) {
        this.compile(pattern, replacement);
    }

    public boolean hasMatch(String input) {
        boolean match = false;

        try {
            Matcher matcher = this.pattern.matcher(input);
            match = matcher.find();
        } catch (Exception e) {
            Log.e("readr", "RegEx hasMatch check failed!", e);
        }

        return match;
    }

    public final void compile(String pattern, String replacement) {
        try {
            // A null or empty pattern compiles to the empty pattern, which matches at every
            // position. An invalid pattern leaves the field null, so hasMatch then returns false
            // and replaceMatches returns null.
            if (pattern != null && !pattern.isEmpty()) {
                this.pattern = Pattern.compile(pattern);
            } else {
                this.pattern = Pattern.compile("");
            }

            this.replacement = replacement != null ? replacement : "";
            this.replacement = CustomWebView.escapeScanTokens(this.replacement);
        } catch (Exception e) {
            Log.e("readr", "Failed to compile CodeReplace pattern.", e);
            this.pattern = null;
        }

    }

    public String replaceMatches(String input) {
        try {
            Matcher matcher = this.pattern.matcher(input);
            // Returns null rather than the input when nothing matches. With the empty pattern
            // every gap is replaced, so "ab" with "-" gives "-a-b-".
            if (matcher.find()) {
                input = matcher.replaceAll(this.replacement);
                return input;
            }
        } catch (Exception e) {
            Log.e("readr", "RegEx replaceMatches failed!", e);
        }

        return null;
    }
}
