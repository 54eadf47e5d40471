/*
 * Turns a service's questions into Android answer views inside a dialog, reads the answers back
 * out, and converts answers between several string encodings. The inflate methods use
 * shouldShowWithAnswer to pick the questions for an event type. They build one separator and one
 * row per shown question and record each answer view in viewsByQuestion, which collectAnswers and
 * validateAnswers later read. Answers travel as "key=^=value" pairs joined by "&^&", and several
 * values inside one answer are joined by "|^|". Stored answers are turned into HistoricalQuestion
 * objects by mergeQuestions so they can be shown next to the current questions.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Q&A views for a service's questions, and collects, encodes and parses their answers.
 */
public class QnaFormBuilder {

	// Answer views, keyed by question.
	public LinkedHashMap viewsByQuestion = new LinkedHashMap();
	/**
	 * Set by inflateQuestions to "qID_" plus the service id plus "_"; the view ids of rows, radio
	 * buttons and check boxes are hashed from strings that start with it.
	 */
	public String questionPrefix = null;
	/**
	 * scanResult, submitState and sessionId hold the values passed to inflateQuestions only while
	 * it runs; its last step sets all three back to null, even after a caught exception.
	 */
	public String scanResult = null;
	public String submitState = null;
	public String sessionId = null;
	/**
	 * The dialog and click listener of the most recent inflateQuestions call; the listener is also
	 * attached to the dialog's update and close buttons.
	 */
	public Dialog dialog;
	public OnClickListener clickListener;

	/**
	 * Set by setQuestions and returned first by getQuestions, ahead of loadedQuestions and the
	 * service's own list.
	 */
	public LinkedList overrideQuestions = null;
	/**
	 * Built by mergeQuestions when inflateQuestions gets no question list, and reset to null at
	 * the start of every inflateQuestions call.
	 */
	public LinkedList loadedQuestions = null;

	// Filters that reject any edit of a field
	public static InputFilter[] noEmptyFilters = new InputFilter[] {
			new InputFilter() {
				// A deletion arrives with an empty source, so the removed span of dest is returned
				// and stays in place; any insertion or replacement is turned into the empty
				// string, so typed text never lands either.
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					return (source.length() < 1 ? dest.subSequence(dstart, dend) : getEmpty());
				}
			} };

	public static String empty = "";
	/**
	 * Joins several values inside one answer, such as the checked boxes of a checkbox question,
	 * and the id, text and type parts of a historical answer key.
	 */
	public static String itemSeparator = "|^|";
	/**
	 * Joins the key/value pairs of an encoded answer string.
	 */
	public static String pairSeparator = "&^&";
	/**
	 * Separates a key from its value within one pair.
	 */
	public static String keyValueSeparator = "=^=";

	/**
	 * With the separators above, the prefix is "&^&answers[" and the suffix is "]=^=", which are
	 * the markers between one answer pair and the next.
	 */
	public static String answerPrefix = pairSeparator + "answers[";
	public static String answerSuffix = "]" + keyValueSeparator;
	/**
	 * The \Q and \E quoting makes ^ and [ match literally; splitting on either marker turns
	 * "q1]=^=yes&^&answers[q2]=^=no" into the alternating list q1, yes, q2, no.
	 */
	public static Pattern answerPattern = Pattern.compile("\\Q" + answerPrefix + "\\E" + "|" + "\\Q" + answerSuffix + "\\E");
	/**
	 * Splits on either separator, so a property string yields keys and values in alternating
	 * positions for parseProperties.
	 */
	public static Pattern pairPattern = Pattern.compile("\\Q" + pairSeparator + "\\E" + "|" + "\\Q" + keyValueSeparator + "\\E");

	/**
	 * Step of the focus retry delay; postDelay is the wait before the next retry and requestFocus
	 * resets it to this value.
	 */
	public final long baseDelay = 200L;
	public long postDelay = baseDelay;

	/**
	 * Looks a question up in the current service by name; it returns null for a null id or when no
	 * main instance or service exists.
	 */
	public static Question findQuestion(String questionId) {
		if (questionId == null || MainActivities.instance == null || MainActivities.instance.service == null) { return null; }
		// An id in answer-key form loses its "answers[" prefix and its last character, so
		// "answers[q7]" is looked up as "q7"; any other id is used unchanged.
		String id = questionId.startsWith("answers[") ? questionId.substring(8, questionId.length() - 1)
				: questionId;
		return MainActivities.instance.service.findQuestionByName(id);
	}

	/**
	 * Passes no answer tag, so the show and edit events display every question.
	 */
	public static boolean shouldShow(Question q, String ev) {
		return shouldShowWithAnswer(q, ev, null);
	}

	/**
	 * Decides whether a question belongs to an event by comparing the event with the question's
	 * condition, ignoring case.
	 */
	public static boolean shouldShowWithAnswer(Question q, String ev, String answerTag) {
		if ("show_asked_qna".equalsIgnoreCase(ev) || "edit_asked_qna".equalsIgnoreCase(ev)) {
			// For the show and edit events, questions answered before submission always show;
			// other questions are filtered by whether the recorded scan was valid.
			if (answerTag == null || "pre_submit".equalsIgnoreCase(q.condition) || "shared_submit".equalsIgnoreCase(q.condition)) {
				return true;
			}
			// Tag "1" stands for a valid scan. For example, a question with condition
			// "invalid_scan", event "show_asked_qna" and tag "1" becomes event "valid_scan" and is
			// hidden.
			ev = ("1".equals(answerTag) ? "valid_scan" : "invalid_scan");
		}

		String condition = q.condition;

		// Pre-submit and shared-submit events show only questions with exactly that condition.
		if ("pre_submit".equalsIgnoreCase(ev))
			return "pre_submit".equalsIgnoreCase(condition);
		if ("shared_submit".equalsIgnoreCase(ev))
			return "shared_submit".equalsIgnoreCase(condition);

		// Post-submit shows every post-submit or scan question, and also questions with no
		// condition at all.
		if ("post_submit".equalsIgnoreCase(ev))
			return (condition == null
					|| "post_submit".equalsIgnoreCase(condition)
					|| "valid_scan".equalsIgnoreCase(condition)
					|| "invalid_scan".equalsIgnoreCase(condition));

		// A valid scan shows valid-scan and post-submit questions, but not invalid-scan ones; a
		// question with a null condition is hidden here.
		if ("valid_scan".equalsIgnoreCase(ev))
			return ("post_submit".equalsIgnoreCase(condition) || "valid_scan".equalsIgnoreCase(condition));

		if ("invalid_scan".equalsIgnoreCase(ev))
			return ("post_submit".equalsIgnoreCase(condition) || "invalid_scan".equalsIgnoreCase(condition));

		// Any other event, including null, shows the question.
		return true;
	}

	/**
	 * Keys of the returned map are bare question ids, without the "answers[...]" wrapper.
	 */
	public static LinkedHashMap parseAnswers(String code) {
		return parseAnswersMap(code, true);
	}

	/**
	 * Parses an answer string from toAnswerString or collectAnswers back into an ordered map. Keys
	 * are bare ids when questionIdOnly is true; otherwise they are rewrapped as "answers[id]".
	 */
	public static LinkedHashMap parseAnswersMap(String code, boolean questionIdOnly) {
		LinkedHashMap parsed = new LinkedHashMap();
		try {
			// Only the leading "answers[" has to be removed, because each later one is part of the
			// split marker; the -1 limit keeps an empty last value.
			String[] split = answerPattern.split((code.startsWith("answers[") ? code.substring(8) : code), -1);
			// An odd piece count means the string is not well formed, and then nothing is put in
			// the map; a null code throws, is logged, and also yields an empty map.
			boolean valid = split.length % 2 == 0;
			for (int i = 0; i < split.length && valid; i += 2) {
				if (questionIdOnly) {
					parsed.put(split[i], split[i + 1]);
				} else {
					parsed.put("answers[" + split[i] + "]", split[i + 1]);
				}
			}
		} catch (Exception e) {
			Log.e("readr", "ERROR while parsing answers" + empty, e);
		}
		return parsed;
	}

	/**
	 * Parses the answer string and previews its values in stored order, for example
	 * "answers[q1]=^=Red|^|Blue" becomes "→ Red, Blue".
	 */
	public static String summarizeAnswers(String answerString) {
		LinkedHashMap answers = QnaFormBuilder.parseAnswers(answerString);
		Collection<String> vals = answers.values();
		return formatPreview(vals.toArray(new String[] {}));
	}

	/**
	 * Reads a flat "key=^=value&^&key=^=value" string into an ordered map; a later duplicate key
	 * overwrites the earlier value.
	 */
	public static LinkedHashMap parseProperties(String props) {
		LinkedHashMap parsed = new LinkedHashMap();
		try {
			// The -1 limit keeps trailing empty strings, so "a=^=1&^&b=^=" gives
			// ["a", "1", "b", ""], an even count, and "b" maps to an empty value.
			String[] split = pairPattern.split(props, -1);
			// With an odd piece count no pair is stored and the map stays empty.
			boolean valid = split.length % 2 == 0;
			for (int i = 0; i < split.length && valid; i += 2) {
				parsed.put(split[i], split[i + 1]);
			}
		} catch (Exception e) {
			Log.e("readr", "Error in parseProperties", e);
		}
		return parsed;
	}

	/**
	 * Enforce dialer-style input for number-typed questions.
	 */
	public static void applyNumericInput(Question q, EditText input) {
		// Only the two numeric question types are changed, and only in ways that case matters:
		// "manualnumeric" and "barcodenumeric" in any case.
		if ("manualnumeric".equalsIgnoreCase(q.type) || "barcodenumeric".equalsIgnoreCase(q.type)) {
			// The phone input class asks the soft keyboard for a dialer-style layout.
			input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
			// setFilters replaces any filters the field had; the DialerKeyListener filter drops
			// characters that are not accepted on a phone dialer, including pasted text.
			input.setFilters(new InputFilter[] { new DialerKeyListener() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					return super.filter(source, start, end, dest, dstart, dend);
				}
			} });
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	public static String getItemSeparator() {
		return itemSeparator;
	}

	public static String getEmpty() {
		return empty;
	}

	/**
	 * Builds the answer string without copying the entries into any cache.
	 */
	public static String toAnswerString(LinkedHashMap answers) {
		return buildAnswerString(answers, null); // null == cache answers:off
	}

	/**
	 * Joins the entries in map order as key=^=value pairs separated by &^&, and copies each entry
	 * into cache when one is given.
	 */
	public static String buildAnswerString(LinkedHashMap answers, LinkedHashMap cache) {
		String answer = empty;
		// A null or empty map gives the empty string.
		if (answers != null && answers.size() > 0) {
			for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) answers.entrySet()) {
				if (cache != null)
					cache.put(entry.getKey(), entry.getValue());
				// The separator is left out before the first pair; for example, {answers[q1]=yes,
				// answers[q2]=no} becomes "answers[q1]=^=yes&^&answers[q2]=^=no".
				answer = answer + (answer.equals(empty) ? empty : pairSeparator) + entry.getKey() + keyValueSeparator + entry.getValue();
			}
		}
		return answer;
	}

	/**
	 * Re-encodes the answers and parses them again, keyed by question id.
	 */
	public static LinkedHashMap reparseAnswers(LinkedHashMap answers) {
		// For example, {answers[q1]=yes} is encoded and parsed back as {q1=yes}; a null map stays
		// null.
		return (answers == null ? null : QnaFormBuilder.parseAnswers(QnaFormBuilder.toAnswerString(answers)));
	}

	// Moving answer caches between Historical and CRLib
	public static String toAnswerFormat(String answers) {
		// Converts a flat "key=^=value&^&..." string into answer-pair form, numbering each key by
		// its position.
		String[] split = answers.split("\\Q" + pairSeparator + "\\E");
		String result = empty;
		for (int p = 0; p < split.length; p++) {
			// split without a limit drops trailing empty strings, so a pair with an empty value
			// such as "k=^=" has one part and is skipped.
			String[] keyVal = split[p].split("\\Q" + keyValueSeparator + "\\E");
			if (keyVal.length == 2) {
				if (!result.equals(empty))
					result = result + pairSeparator;
				// The position p counts skipped pairs too; "a=^=1&^&b=^=2" becomes
				// "answers[1|^|a]=^=1&^&answers[2|^|b]=^=2".
				result = result + "answers[" + (p + 1) + itemSeparator + keyVal[0] + answerSuffix + keyVal[1];
			}
		}
		// If no pair had exactly two parts, the result is null rather than an empty string.
		return (result.equals("") ? null : result);
	}

	/**
	 * Expects a JSON array of objects with qid, qtext, qtype and a value array, and builds
	 * answer-pair form with keys "qid|^|qtext|^|qtype" and values joined by "|^|".
	 */
	public static String jsonToAnswers(String answers) {
		String result = empty;
		try {
			JSONArray jsonArray = new JSONArray(answers);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				JSONArray answerArray = jsonObject.getJSONArray("value");
				// A missing field or an empty value array throws a JSONException; the loop stops
				// there, and pairs built before it are kept.
				String answerString = answerArray.getString(0);
				for (int j = 1; j < answerArray.length(); j++) {
					answerString += itemSeparator + answerArray.getString(j);
				}
				String head = jsonObject.getString("qid") + itemSeparator + jsonObject.getString("qtext") + itemSeparator + jsonObject.getString("qtype");
				result += ((i > 0 ? pairSeparator : empty) + "answers[" + head + "]" + keyValueSeparator + answerString);
			}
		} catch (JSONException e) {
			Log.e("readr", "Error parsing search scans answers", e);
		}
		// An empty result is returned as null.
		return (result.equals(empty) ? null : result);
	}

	public static String convertAnswers(String answers, String fromType) {
		if (answers == null)
			return null;
		// Source type "3" carries JSON answers; every other type carries the flat key/value form.
		return ("3".equals(fromType) ? jsonToAnswers(answers) : toAnswerFormat(answers));
	}

	public static void disableView(TextView field) {
		// The default colour is read before disabling. Setting it afterwards replaces the colour
		// state list, so the disabled text keeps its normal colour instead of the disabled colour.
		ColorStateList colorList = field.getTextColors();
		field.setEnabled(false);
		field.setTextColor(colorList.getDefaultColor());
	}

	/**
	 * Checks each box whose choice text appears among the "|^|"-separated answers; boxes that are
	 * not listed are left as they are.
	 */
	public static void checkCheckBoxes(View box, String answers, LinkedList answerList, String idBase) {
		if (box instanceof LinearLayout) {
			LinearLayout checkBoxes = (LinearLayout) box;
			String[] checked = new String[] {};
			if (answers != null)
				checked = answers.split("\\Q" + itemSeparator + "\\E");
			int v = 0;
			for (Iterator i = answerList.iterator(); i.hasNext();) {
				String answer = (String) i.next();
				// inflateQuestions gives the check box for choice n the id abs(hash(idString + "_"
				// + n)), so recomputing that id with the same idBase and choice order finds the
				// box for each choice.
				int boxId = Math.abs((idBase + "_" + (v++)).hashCode()); // Same algorithm as when the boxes were created.
				for (String element : checked) {
					if (answer.equals(element)) {
						View cb = checkBoxes.findViewById(boxId);
						if (cb != null && cb instanceof CheckBox)
							((CheckBox) cb).setChecked(true);
					}
				}
			}
		}
	}

	/**
	 * Selects the first item whose text equals selectName; when nothing matches, or the view is
	 * not a Spinner, the selection stays unchanged.
	 */
	public static void selectSpinnerItem(View answerSpinner, String selectName) {
		if (answerSpinner instanceof Spinner) {
			Spinner spinner = (Spinner) answerSpinner;
			int count = spinner.getCount();
			for (int i = 0; i < count; i++) {
				Object item = spinner.getItemAtPosition(i);
				if (item != null && item.toString().equals(selectName)) {
					spinner.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * A null answer adds nothing. An answer that parses as a geo URI adds a location view and
	 * stores the Location in the view tag that collectAnswers reads; any other answer adds a
	 * "Location Unavailable." message.
	 */
	public static void addLocationView(View locationView, String answer) {
		if (answer != null) {
			Location location = LocationHelper.parseGeoUri(answer);
			if (location != null) {
				((LinearLayout) locationView).addView(LocationHelper.createLocationView(locationView.getContext(), location, false, MainActivities
						.instance.service, "question"));
				locationView.setTag(LocationHelper.locationTagKey, location);
			} else
				((LinearLayout) locationView).addView(LocationHelper.createMessageView(locationView.getContext(), "Location Unavailable."));
		}
	}

	/**
	 * Recomputes each radio button id the same way inflateQuestions created it and checks the
	 * first choice equal to selectName; without a match no button is checked.
	 */
	public static void checkRadioButton(View answerRadioGroup, String selectName, LinkedList answerList, String idBase) {
		if (answerRadioGroup instanceof RadioGroup) {
			RadioGroup buttons = (RadioGroup) answerRadioGroup;
			int v = 0;
			for (Iterator i = answerList.iterator(); i.hasNext();) {
				String answer = (String) i.next();
				int boxId = Math.abs((idBase + "_" + (v++)).hashCode()); // Same algorithm as when the buttons were created.
				if (answer.equals(selectName)) {
					buttons.check(boxId);
					break;
				}
			}
		}
	}

	/**
	 * A HistoricalQuestion always answers with its own stored value, whatever the map holds; other
	 * questions use the value whose key equals questionId exactly.
	 */
	public static String lookupAnswer(Question q, LinkedHashMap answers) {
		if (q != null) {
			if (q instanceof HistoricalQuestion)
				return ((HistoricalQuestion) q).answerValue;
			if (answers != null) {
				for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) answers.entrySet()) {
					if (!(entry.getKey()).equals(q.questionId))
						continue;
					return entry.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Builds a preview of at most three non-blank answers, each shortened to 45 characters.
	 */
	public static String formatPreview(String[] answers) {
		// For example, answers "Red|^|Blue", "  " and "Yes" give "→ Red, Blue", a blank line, and
		// "→ Yes", because the blank answer is skipped and does not count toward the three.
		StringBuilder preview = new StringBuilder();
		int shown = 0;
		for (int i = 0; i < answers.length && shown < 3; i++) {
			String answer = answers[i].replaceAll("\\Q" + itemSeparator + "\\E", ", ").replace('\n', ' ').trim();
			// The cut happens after separators and newlines are replaced, so the 45 characters are
			// counted on the readable text, and the ellipsis is added after them.
			if (answer.length() > 45) {
				answer = answer.substring(0, 45) + "\u2026";
			}
			if (answer.length() > 0) {
				preview.append(preview.length() == 0 ? empty : "\n\n");
				preview.append('\u2192');
				preview.append('\u00a0');
				preview.append(answer);
				shown++;
			}
		}
		return preview.toString();
	}

	/**
	 * Priority is overrideQuestions, then loadedQuestions, then the service's questions;
	 * collectAnswers uses this list to find views, so it has to return the objects the form was
	 * built from.
	 */
	public LinkedList getQuestions() {
		if (overrideQuestions != null) {
			return overrideQuestions;
		}
		if (loadedQuestions != null) {
			return loadedQuestions;
		}
		return MainActivities.instance.service.questions;
	}

	/**
	 * True only for a non-null override list with at least one question.
	 */
	public boolean hasOverrideQuestions() {
		return overrideQuestions != null && overrideQuestions.size() > 0;
	}

	/**
	 * A question rebuilt from a stored answer; it carries its answer value and records whether the
	 * current service still has the question.
	 */
	public static class HistoricalQuestion extends Question {
		public String answerValue;

		/**
		 * Create a historicalQuestion from the other Q&A representation format.
		 */
		public HistoricalQuestion(String answer, String answerVal, boolean search) {
			// An answer key such as "q9|^|Colour|^|option" gives id q9, text Colour and type
			// option; a key with fewer parts keeps no id or type and shows "..." plus the key as
			// its text.
			String[] split = (answer == null ? null : answer.split("\\Q" + getItemSeparator() + "\\E")); // strip type info
			if (split != null && split.length > 2) {
				init(split[0], split[2], split[1], answerVal, search);
			} else {
				init(null, null, "..." + answer, answerVal, search);
			}
		}

		public HistoricalQuestion(String id, String qtype, String qtext, String answerVal, boolean search) {
			init(id, qtype, qtext, answerVal, search);
		}

		/**
		 * Both the link and the file name are HTML-encoded, and null becomes the empty string,
		 * before they go into the image page.
		 */
		public static String buildHtml(String link, String file) {
			return "<html><p style='text-align:center; width:90%; min-height:200px; word-wrap:break-word;'><img src='"
					+ TextUtils.htmlEncode(link == null ? "" : link)
					+ "' style='max-width:100%; max-height:100%' /><br/>" + TextUtils.htmlEncode(file == null ? "" : file) + "</p></html>";
		}

		/**
		 * True when the current service still has a question with this id.
		 */
		public boolean fromHistory = false;

		public final void init(String id, String qtype, String qtext, String answerVal, boolean search) {
			// A missing id is replaced by "s" plus the current time in milliseconds.
			if (id == null)
				id = "s" + System.currentTimeMillis();

			this.questionId = id;
			this.type = qtype;
			this.text = qtext;
			this.fromHistory = (QnaFormBuilder.findQuestion(id) != null);
			// The question is editable only when the service still has it and this is not a
			// search; readonly holds "true" or "false".
			this.readonly = Boolean.toString(!this.fromHistory || search);

			// Web-collect questions the service no longer has fall back to a plain multiline text
			// type.
			if (!fromHistory && qtype != null && qtype.toLowerCase(Locale.US).startsWith("webcollect")) {
				this.type = "manualmultiline";
			}

			boolean isFileType = FileCollectView.isValidQuestionType(type);
			// File questions, and any answer that is a transfer status, borrow their config from a
			// matching question or transfer record; otherwise they use a camera-and-gallery
			// default config.
			if (isFileType || (answerVal != null && CrcFileUtils.isTransferStatus(answerVal))) {
				try {
					Question cachedQuestion = null;
					if (isFileType) {
						if (MainActivities.instance != null && MainActivities.instance.service != null)
							cachedQuestion = QnaFormBuilder.findQuestion(questionId);

					} else {
						CollectFileInfo cff = new CollectFileInfo(answerVal);
						// A transfer-status answer on another type is shown as an image-collect
						// question.
						type = FileCollectView.QuestionType.imagecollect.toString();
						cachedQuestion = CrcFileUtils.findTransferRecord(cff);
					}
					configJson = (cachedQuestion != null
							? cachedQuestion.configJson
							: new JSONObject("{\"capture\":\"camera_and_gallery\",\"adapter_type\":\"dropbox\",\"adapter_details\":{}}"));
					answerValue = answerVal;
				} catch (Exception e) {
					Log.e("readr", "Trouble with CRCollectFile online history", e);
				}
			} else if ((qtype == null || qtype.toLowerCase(Locale.US).startsWith("dropboximage")) && answerVal != null
					&& answerVal.toLowerCase(Locale.US).startsWith("<dropbox")) {
				readonly = Boolean.toString(true);
				answerValue = answerVal;
				// Escaped quotes in the stored tag are unescaped before the tag is parsed.
				DropboxLink dl = new DropboxLink(answerVal.replace("\\\"", "\""));
				if (dl.hasLink()) {
					type = "webcollect";
					answers.add(buildHtml(dl.link, dl.file));
				}
			} else if (type == null && answerVal != null && answerVal.toLowerCase(Locale.US).startsWith("data:image/png;base64,")) {
				type = "webcollect";
				answerValue = null;
				answers.add("<html><body><p style='text-align:center;'><img src='" + TextUtils.htmlEncode(answerVal) + "' style='max-width:95%;' /></p></body></html>");
			} else if (type != null) {
				answerValue = answerVal;
				// Keep any cached choices
				Question q = QnaFormBuilder.findQuestion(questionId);
				if (q != null && q.answers != null) {
					answers.addAll(q.answers);
				}

				// For choice types, stored values missing from those choices are added, as long as
				// the answer could still change or this is a search, so that the stored selection
				// can be shown.
				if (answerValue != null && (!fromHistory || search) && (type.equalsIgnoreCase("option") || type.equalsIgnoreCase("checkbox") || type
						.equalsIgnoreCase("dropdown"))) {
					for (String ans : answerValue.split("\\Q" + getItemSeparator() + "\\E")) {
						if (AppUtils.isNotBlank(ans) && !answers.contains(ans))
							answers.add(ans);
					}
				}
			}
			if (type == null) {
				type = (answerVal.startsWith("geo://") ? "gps" : "manual");
				answerValue = answerVal;
			}
			// Every rebuilt question is set to the post_submit condition, whatever the stored
			// answer said.
			condition = "post_submit";
		}
	}

	public void inflateQuestions(final Dialog dialog, final OnClickListener answerHandler, final String eventType, LinkedList questions, final String serviceId,
			final LinkedHashMap oldAnswers, final String newSubmitState, final String newScanResult, String sessionId, final String newToken,
			Context contextOverride) {
		// The merged list from a previous call is dropped so getQuestions falls back to the
		// override or service questions.
		loadedQuestions = null;
		scanResult = newScanResult;
		submitState = newSubmitState;
		this.sessionId = sessionId;
		try {
			this.dialog = dialog;
			this.clickListener = answerHandler;

			Button updateButton = (Button) dialog.findViewById(ViewIds.updateButton);
			if (updateButton != null) {
				updateButton.setOnClickListener(clickListener);
			}
			Button closeButton = (Button) dialog.findViewById(ViewIds.closeButton);
			if (closeButton != null) {
				closeButton.setOnClickListener(clickListener);
			}
			// Prefix question tags with serviceID so we don't collide with
			// historical forms.
			questionPrefix = "qID_" + serviceId + "_";
			LinearLayout root = (LinearLayout) dialog.findViewById(ViewIds.questionList);
			// Old rows and the view map are cleared so that answers from a previous form are never
			// collected.
			root.removeAllViews();
			this.viewsByQuestion.clear();
			EditText newestField = null;
			ImageView separator = null;
			Question question = null;
			Context context = dialog.getContext();
			boolean developed = false;

			int count = 0;
			if (questions != null) {
				// A supplied list is shown as is, with no merging of stored answers.
				count = questions.size(); // don't load history yet.
			} else
				/* No questions Passed In */{
				// Without a list, stored answers are merged into the current questions when
				// answers are supplied or the service allows editing; otherwise count stays 0 and
				// no rows are built.
				if (oldAnswers != null || (MainActivities.instance != null && MainActivities.instance.service != null
						&& (MainActivities.instance.service.editOnlineScan || MainActivities.instance.service.canEditAnswers))) {
					// answers are supplied or may be edited: merge them with the current questions.
					final boolean isConfirmingScan = "show_asked_qna".equalsIgnoreCase(eventType);
					developed = true;
					loadedQuestions = mergeQuestions(getQuestions(), /*
																	 * current questions
																	 */oldAnswers, isConfirmingScan);
					count = (loadedQuestions == null ? 0 : loadedQuestions.size());
				}
			}

			// Only a fresh form, with no merge and no stored answers, applies autofill text and
			// reads a new GPS location.
			final boolean firstTime = (!developed && oldAnswers == null);
			int childIndex = 0;
			for (int i = 0; i < count; i++) { // Loop through field
				// configurations.
				if (developed) {
					question = (Question) loadedQuestions.get(i);
				} else {
					question = (Question) questions.get(i);
				}

				if (shouldShowWithAnswer(question, eventType, scanResult)) {
					final boolean readonly = question.isReadonly() || "show_asked_qna".equalsIgnoreCase(eventType);

					int questionPadding = context.getResources().getDimensionPixelOffset(DimenIds.questionPadding);
					// separator is null until the first shown question, whose row gets no top
					// padding.
					final boolean firstQuestion = (separator == null);
					if (firstQuestion)
						questionPadding = 0;
					separator = new ImageView(context);
					separator.setScaleType(ScaleType.FIT_XY);
					separator.setPadding(0, questionPadding / 2, 0, questionPadding / 2);

					final EditText previousField = newestField;
					newestField = null;
					// Each shown question takes two child slots, a separator and then its row, so
					// childIndex goes 0, 2, 4 and so on.
					int rowIndex = childIndex + 1;
					root.addView(separator, childIndex,
							new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

					final ViewGroup insert = inflateRow(context);
					childIndex += 2;

					root.addView(insert, rowIndex,
							new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

					ViewGroup questionArea = (ViewGroup) insert.findViewById(ViewIds.questionArea);

					TextView questionLabel = new TextView(context);

					// The label is hidden when the service hides this question id or the question
					// text is blank.
					if (MainActivities.instance.service.isQuestionHidden(question.questionId) || question.text.trim().length() == 0)
						questionLabel.setVisibility(View.GONE);

					questionLabel.setText(question.text);

					questionLabel.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					questionLabel.setTextColor(context.getResources().getColor(ColorIds.questionText));
					questionLabel.setTypeface(Typeface.DEFAULT_BOLD);
					questionLabel.setPadding(0, 0, 0, questionPadding / 2);

					questionArea.addView(questionLabel, 0, // qualL
							new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

					// childIndex has already moved past this row, so the first question uses
					// suffix 2; choice ids add "_" and a choice index to this string.
					String idString = questionPrefix + "_" + childIndex;
					int questionId = Math.abs(idString.hashCode()); // Generate a unique Q id for searching when we bind answers later.

					// The stored answer is looked up first; on a fresh form autofill text replaces
					// it, and a missing answer becomes the empty string.
					String loadedAnswer = lookupAnswer(question, oldAnswers);
					if (firstTime && question.hasAutofillText())
						loadedAnswer = question.autofillText;
					if (loadedAnswer == null || loadedAnswer.equals(empty)) {
						loadedAnswer = empty;
					}

					View answerField = null;

					if (FileCollectView.isValidQuestionType(question.type)) {
						// File, dropbox and barcode views need an owner activity; without one, the
						// loop moves on without building an answer view for this question.
						if (dialog.getOwnerActivity() == null)
							continue;
						// When the override activity is hosted inside a parent activity, the
						// parent is used.
						final Activity activity = (((Activity) contextOverride).getParent() != null ? ((Activity) contextOverride).getParent() : dialog.getOwnerActivity());
						FileCollectView collectView = new FileCollectView(activity, question.questionId, question.type, question.configJson,
								submitState);
						answerField = collectView;
						// Stored file answers shown read-only in a merged form only offer
						// downloads.
						collectView.setDownloadOnlyMode(developed && readonly);
						answerField.setPadding(0, 0, 0, 0);
						collectView.setAnswer(loadedAnswer);
						collectView.setEditable(!readonly);
					} else if (DropboxAttachmentView.isDropboxSource(question.type)) {
						if (dialog.getOwnerActivity() == null) {
							continue;
						}
						final Activity activity = (((Activity) contextOverride).getParent() != null ? ((Activity) contextOverride).getParent() : dialog.getOwnerActivity());
						DropboxAttachmentView dropboxView = new DropboxAttachmentView(activity, question.questionId, question.type);
						answerField = dropboxView;
						answerField.setPadding(0, 0, 0, 0);
						dropboxView.setSourcePath(loadedAnswer);
						// Dropbox attachment views are never editable here.
						dropboxView.setEditable(false); // history is read-only
					} else if ("barcode".equals(question.type) || "barcodenumeric".equals(question.type)
							|| "barcodemultiline".equals(question.type)) {
						if (dialog.getOwnerActivity() == null) continue;

						final Activity activity = (((Activity) contextOverride).getParent() != null ? ((Activity) contextOverride).getParent() : dialog.getOwnerActivity());

						BarcodeInputView barcodeInput = new BarcodeInputView(activity, idString, question);

						barcodeInput.setAnswer(loadedAnswer);
						barcodeInput.setEditable(!readonly);

						answerField = barcodeInput;
						// The barcode view's text field is treated like a manual field for numeric
						// input and IME action chaining.
						newestField = (EditText) barcodeInput.answerText;

						if (!readonly) {
							applyNumericInput(question, newestField);
						}

						// Setup editText DONE/NEXT functionality
						if (!"barcodemultiline".equals(question.type)) {
							newestField.setSingleLine();
							newestField.setImeOptions(EditorInfo.IME_ACTION_DONE);
						}
					} else if ("webcollect".equals(question.type) || "datasignature".equals(question.type)
						|| "webimagecollect".equals(question.type) || "webvideocollect".equals(question.type)) {
						// this type will manage its own metrics...
						final int baseProprtion = questionArea.getPaddingLeft();
						// The web view takes the full width, so the area's left padding moves onto
						// the label instead.
						questionArea.setPadding(0, 0, 0, 0);
						questionLabel.setPadding(baseProprtion, baseProprtion, baseProprtion, questionLabel.getPaddingBottom());

						Context webContext = (contextOverride == null ? dialog.getContext() : contextOverride);

						String questionURL = empty;
						if (question.answers != null && !question.answers.isEmpty()) {
							// For web questions, the first choice holds the page to load.
							questionURL = (String) question.answers.getFirst();
						}
						if ("datasignature".equals(question.type)) {
							// Signature questions always load the built-in signature page and
							// ignore their choices.
							questionURL = "<curl>www://custom-questions/signature/index.html</curl>";
						}
						CRWebCollectView wvf = new CRWebCollectView(webContext, questionId, questionURL, MainActivities.instance.service, submitState, scanResult,
								this.sessionId, newToken);
						answerField = wvf;
						wvf.setParentDialog(dialog);

						if ("webimagecollect".equals(question.type)) {
							wvf.setChooseType(FileChooserActivity.FileType.IMAGE);
						} else if ("webvideocollect".equals(question.type)) {
							wvf.setChooseType(FileChooserActivity.FileType.VIDEO);
						}

						wvf.setId(questionId);
						wvf.applyAnswer(loadedAnswer);
						wvf.setEditable(!readonly);
					} else if ("gps".equals(question.type)) {
						answerField = new LinearLayout(context);
						answerField.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						((LinearLayout) answerField).setOrientation(LinearLayout.VERTICAL);
						answerField.setId(questionId);
						// The tag starts as a message string; collectAnswers sends that message
						// unless the tag is later replaced by a Location.
						answerField.setTag(LocationHelper.locationTagKey, "Location Unavailable.");
						// A shared submit with no stored location counts as missing, so a new
						// location is read even though stored values were passed in.
						boolean isInvalidLocation =
								("shared_submit".equals(eventType) && (loadedAnswer == null || loadedAnswer.trim().length() == 0));

						// Without a location helper, the placeholder message from the tag is
						// shown.
						if (!readonly && (firstTime || isInvalidLocation)) {
							final LocationHelper locHelper = MainActivities.locationHelper;
							if (locHelper != null) {
								Location location = locHelper.getLocation();
								answerField.setTag(LocationHelper.locationTagKey, location);
								((LinearLayout) answerField)
										.addView(LocationHelper.createLocationView(context, location, true, MainActivities.instance.service, "question"));
							} else
								((LinearLayout) answerField).addView(LocationHelper.createMessageView(context, String.valueOf(answerField.getTag(LocationHelper.locationTagKey))));
						} else {
							addLocationView(answerField, loadedAnswer);
						}
					} else if ("manual".equals(question.type) || "manualnumeric".equals(question.type)
							|| "manualmultiline".equals(question.type)) {
						// auto-popup the keyboard...
						newestField = new EditText(context);

						// Setup editText DONE/NEXT functionality
						if (!"manualmultiline".equals(question.type)) {
							newestField.setSingleLine();
							newestField.setImeOptions(EditorInfo.IME_ACTION_DONE);
						}

						answerField = newestField;
						newestField.setId(questionId);
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Asks the soft keyboard to come up for this field.
						imm.showSoftInput(newestField, InputMethodManager.SHOW_FORCED); // force it up
						newestField.setText(loadedAnswer);
						if (readonly) {
							disableView(newestField);
						} else {
							applyNumericInput(question, (EditText) answerField);
						}
					} else if ("option".equals(question.type)) {
						answerField = new RadioGroup(context);
						int buttonIndex = 0;
						for (Iterator<String> it = question.answers.iterator(); it.hasNext();) {
							final String answer = it.next();
							RadioButton button = new RadioButton(context);
							button.setClickable(!readonly);
							// set the RadioButton text's ID so we can map it to
							// the group.
							// add the service prefix too to keep it unique and
							// consistent.
							int buttonId = Math.abs((idString + "_" + (buttonIndex++)).hashCode());
							button.setId(buttonId);
							button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							int buffer = dpToPx(context, 16);
							button.setPadding(buffer, buffer, buffer, buffer);
							button.setText(answer);
							button.setTextColor(context.getResources().getColor(ColorIds.answerText));
							((RadioGroup) answerField).addView(button);
						}
						// The stored answer is checked only after every button has been added,
						// because the lookup finds buttons by id inside the group.
						checkRadioButton(answerField, loadedAnswer, question.answers, idString);
					} else if ("checkbox".equals(question.type)) {
						answerField = new LinearLayout(context);
						answerField.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						((LinearLayout) answerField).setOrientation(LinearLayout.VERTICAL);

						int cbIndex = 0;
						for (Iterator<String> it = question.answers.iterator(); it.hasNext();) {
							final String answer = it.next();
							CheckBox cb = new CheckBox(context);
							cb.setClickable(!readonly);
							// set the CheckBox ID so we can map it to the
							// answers; the service prefix keeps it unique and
							// consistent.
							cb.setId(Math.abs((idString + "_" + (cbIndex++)).hashCode()));
							cb.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							int buffer = dpToPx(context, 16);
							cb.setPadding(buffer, buffer, buffer, buffer);
							cb.setText(answer);
							cb.setTextColor(context.getResources().getColor(ColorIds.answerText));
							((LinearLayout) answerField).addView(cb);
						}
						// The stored "|^|"-separated answers check their boxes after all boxes
						// exist.
						checkCheckBoxes(answerField, loadedAnswer, question.answers, idString);
					} else if ("dropdown".equals(question.type)) {
						Spinner spinner = new Spinner(context, null, 0, StyleIds.spinner, Spinner.MODE_DROPDOWN);
						spinner.setId(questionId);
						final ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, question.answers);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(adapter);
						// The stored answer is selected before the spinner is disabled.
						selectSpinnerItem(spinner, loadedAnswer);
						spinner.setEnabled(!readonly);
					// When read-only, the spinner's shown item view is styled as disabled again
					// after each selection, because the spinner builds that child view anew.
					if (readonly) {
						spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
								TextView itemText = (TextView) parent.getChildAt(0);
								if (itemText != null)
									disableView(itemText);
							}

							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
					}
					answerField = spinner;
					} else {
						// unsupported type: show a disabled placeholder
						EditText textBox = new EditText(context);
						// Unknown types still get a view, so the question is listed and collected
						// as an empty disabled text.
						textBox.setHint("Cannot Answer");
						textBox.setId(questionId);
						disableView(textBox);
						answerField = textBox;
					}
					// Handle small binding for tag retrieval.
					viewsByQuestion.put(question, answerField);
					answerField.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

					// Index 1 places the answer view directly under the label, which was inserted
					// at index 0.
					questionArea.addView(answerField, 1);

					// Mark answers whose question is no longer part of the form.
					if (!question.isHidden() && question instanceof HistoricalQuestion && !((HistoricalQuestion) question).fromHistory) {
						TextView debugText = new TextView(context);
						debugText.setText(StringIds.unavailableQuestion);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						int scaler = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
						params.setMargins(0,scaler,0,scaler/2);
						debugText.setLayoutParams(params);
						questionArea.addView(debugText, 2);
					}

					questionArea.setVisibility(question.isHidden() ? View.GONE : View.VISIBLE);

					// When the first shown question has no text field, the list root takes focus,
					// so no later field grabs it and scrolls the form down.
					if (firstQuestion && newestField == null) { // if no fields to
																// focus render the
																// TOP!
						root.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
						root.setFocusableInTouchMode(true);
						root.requestFocus();
					}

					boolean autofocus = (MainActivities.instance != null && MainActivities.instance.service != null
							&& MainActivities.instance.service.autoFocusInput);

					if (newestField != null) {
						// During pre-submit and shared-submit entry, the first shown question's
						// text field gets focus right away.
						if (firstQuestion && ("pre_submit".equals(eventType) || "shared_submit".equals(eventType))) {
							newestField.requestFocus();
						}
						if (firstQuestion && autofocus) {
							// With autofocus enabled, focus and the keyboard wait until the field
							// has been laid out.
							focusWhenLaidOut((Activity) contextOverride, newestField);
						}
						if (previousField != null) {
							// The keyboard action of the previous text field becomes NEXT so it
							// moves on to this one; the last field keeps DONE.
							previousField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
						}
					}
				}
			}
			// The dialog can only be dismissed without answering when it has no answer views or is
			// only showing answers.
			dialog.setCancelable(viewsByQuestion.size() == 0 || "show_asked_qna".equalsIgnoreCase(eventType));

			// newestField is reset for each shown question, so here it is set only when the last
			// shown question built a text field; single-line fields in unmerged forms then submit
			// on enter.
			if (newestField != null && !developed && !"manualmultiline".equals(question.type)
				&& !"barcodemultiline".equals(question.type)) {
				setEnterAction(newestField, answerHandler, closeButton);
			}

			View loading = dialog.findViewById(ViewIds.loadingView);
			if (loading != null)
				loading.setVisibility(View.GONE);

			ScrollView questionAreaContainer = (ScrollView) dialog.findViewById(ViewIds.questionScroll);
			if (questionAreaContainer != null)
				questionAreaContainer.scrollTo(0, 0);

		} catch (Exception x) {
			Log.e("readr", "Trouble inflating Q&A!", x);
		}
		// Runs after the try block, so these three values are cleared whether or not inflation
		// failed.
		this.sessionId = submitState = scanResult = null;
	}

	public void inflateScanned(Dialog dialog, final OnClickListener answerHandler, String submitState, String scanResult, String sessionId, final String newToken,
			Context inflatorContext) {
		// Scan result "1" shows the valid-scan questions, and every other value, including null,
		// shows the invalid-scan set; neither passes stored answers.
		if (scanResult != null && scanResult.equals("1"))
			inflateQuestions(dialog, answerHandler, "valid_scan", getQuestions(), /* current questions */MainActivities.instance.service.serviceId,
					null, submitState, scanResult, sessionId, newToken, inflatorContext);
		else
			inflateQuestions(dialog, answerHandler, "invalid_scan", getQuestions(),/*
																				    * current questions
																				    */MainActivities.instance.service.serviceId,
					null, submitState, scanResult, sessionId, newToken, inflatorContext);
	}

	public void inflatePreSubmit(Dialog dialog, final OnClickListener answerHandler, String submitState, Context inflatorContext) {
		// A pre-submit form has no stored answers, so it counts as fresh and applies autofill and
		// a new location.
		inflateQuestions(dialog, answerHandler, "pre_submit", getQuestions(), MainActivities.instance.service.serviceId, null, submitState, null,
				null, null, inflatorContext);
	}

	public void inflateSharedSubmit(Dialog dialog, final OnClickListener answerHandler, LinkedHashMap dataValues, Context inflatorContext) {
		// Passing the data values as stored answers makes this form non-fresh, so fields are
		// filled from them and no autofill is applied.
		inflateQuestions(dialog, answerHandler, "shared_submit", getQuestions(), MainActivities.instance.service.serviceId, dataValues, null, null,
				null, null, inflatorContext);
	}

	/**
	 * Returns false when any answer view is a web collect view, and true otherwise, including when
	 * there are no views.
	 */
	public boolean canSubmitNatively() {
		Map<Question, View> views = this.viewsByQuestion;
		if (views != null && views.size() > 0) {
			for (Map.Entry<Question, View> entry : views.entrySet()) {
				View v = entry.getValue();
				if (v instanceof CRWebCollectView)
					return false;
			}
		}
		return true;
	}

	/***
	 * Waits for the next layout change of the target and then focuses it if it is visible.
	 */
	public void focusWhenLaidOut(final Activity activity, final View target) {
		// The listener removes itself after its first layout change, so focus is tried once; a
		// target that is not visible then is not focused.
		final View.OnLayoutChangeListener changeListener = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (AppUtils.isViewVisible(target)) {
					focusView(QnaFormBuilder.this, activity, target);
				}
				target.removeOnLayoutChangeListener(this);
			}
		};
		target.addOnLayoutChangeListener(changeListener);
	}

	public void setQuestions(LinkedList questions) {
		overrideQuestions = questions;
	}

	/**
	 * Makes the enter key of the given EditText click the given view.
	 */
	public final void setEnterAction(EditText enteredView, final OnClickListener listener, final View clickable) {
		// Without a listener or a view to click, the field is left unchanged.
		if (listener != null && clickable != null) {
			enteredView.setImeOptions(EditorInfo.IME_ACTION_GO);
			enteredView.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only an enter key event triggers the click; an IME action with no key event
					// does not. Returning false lets the default action handling continue.
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						listener.onClick(clickable);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Collect all the answer fields into a generic Map and return it.
	 */
	public LinkedHashMap collectAnswers() {
		final Map<Question, View> viewsMap = this.viewsByQuestion;
		// Keys are "answers[" plus the question id plus "]", in the order of getQuestions, ready
		// for toAnswerString.
		final LinkedHashMap answers = new LinkedHashMap(); // Ordered map.
		if (viewsMap != null && viewsMap.size() >= 1) {
			LinkedList searchList = getQuestions();
			Question[] questions = (Question[]) (searchList.toArray(new Question[] {}));
			// Questions without a view in the map, such as those that were not shown, produce no
			// entry.
			for (Question question : questions) { // top-down method
				View view = viewsMap.get(question);
				if (view != null) {
					// Answerable is tested first, so a view that implements it reports through
					// getAnswer even if it also extends a widget type tested below.
					if (view instanceof Answerable) {
						Answerable answerable = (Answerable) view;
						String answer = answerable.getAnswer();
						if (empty.equals(answer))
							answer = empty;
						answers.put("answers[" + question.questionId + "]", answer);
					} else if (view instanceof TextView) {
						TextView text = (TextView) view;
						String answer = text.getText().toString();
						if (empty.equals(answer))
							answer = empty;
						answers.put("answers[" + question.questionId + "]", answer);
					} else if (view instanceof RadioGroup) {
						RadioGroup answerRadioGroup = (RadioGroup) view;
						int choiceId = answerRadioGroup.getCheckedRadioButtonId();
						if (choiceId != RadioGroup.NO_ID) {
							RadioButton whichOption = (RadioButton) answerRadioGroup.findViewById(choiceId);
							// The answer is the text of the checked button; with no button checked
							// it is the empty string.
							answers.put("answers[" + question.questionId + "]", whichOption.getText().toString());
						} else
							answers.put("answers[" + question.questionId + "]", empty);
					} else if (view instanceof Spinner) {
						Spinner answerSpinner = (Spinner) view;
						Object item = answerSpinner.getSelectedItem();
						if (item != null)
							answers.put("answers[" + question.questionId + "]", item.toString());
						else
							answers.put("answers[" + question.questionId + "]", empty);
					} else if (view instanceof LinearLayout) {
						// gps answers are a geo URI built from the stored Location, or the
						// unavailable message when the tag holds no Location.
						if ("gps".equalsIgnoreCase(question.type)) {
							final Object storedLocation = view.getTag(LocationHelper.locationTagKey);
							if (storedLocation != null && storedLocation instanceof Location) {
								final String geoHandoff = LocationHelper.formatGeoUri((Location) storedLocation);
								answers.put("answers[" + question.questionId + "]", geoHandoff);
							}else{
								answers.put("answers[" + question.questionId + "]", "Location Unavailable.");
							}
						} else {
							collectCheckBoxAnswers(question, (LinearLayout) view, answers, empty);
						}
					}
				}
			}
		}
		return answers;
	}

	/**
	 * Appends each checked box's text followed by "|^|" to answer, then removes the trailing
	 * separator, so checking "Red" and "Blue" stores "Red|^|Blue".
	 */
	public final void collectCheckBoxAnswers(Question question, LinearLayout checkBoxes, LinkedHashMap answers, String answer) {
		int childCount = checkBoxes.getChildCount();
		for (int c = 0; c < childCount; c++) {
			View child = checkBoxes.getChildAt(c);
			if (child instanceof CheckBox) {
				CheckBox cb = (CheckBox) child;
				if (cb.isChecked()) {
					answer += cb.getText() + itemSeparator;
				}
			}
		}
		// With nothing checked and an empty starting answer, the empty string is stored.
		if (answer.equals("")) // nothing selected!
			answers.put("answers[" + question.questionId + "]", empty);
		else if (answer.endsWith(itemSeparator)) {
			answer = answer.substring(0, answer.length() - itemSeparator.length());
			answers.put("answers[" + question.questionId + "]", answer);
		}
	}

	/**
	 * Inflates the layout of one question row.
	 */
	public final ViewGroup inflateRow(Context source) {
		// Inflated with no parent, so the caller supplies layout params when adding the row.
		return (ViewGroup) LayoutInflater.from(source).inflate(LayoutIds.questionRow, null);
	}

	/**
	 * Converts a dp size into device pixels.
	 */
	public final int dpToPx(Context appContext, int dp) {
		// For example, 16 dp at density 2.0 is 32 px; any fraction is truncated toward zero.
		return (int) (dp * appContext.getResources().getDisplayMetrics().density);
	}

	/**
	 * Retries focus until the target is laid out, and after ten waits it requests focus anyway; i
	 * counts the attempts so far.
	 */
	public final void focusWithRetry(final Activity activity, final View target, final int i) {
		// The no-argument Handler binds to the calling thread's looper, so this has to run on a
		// thread that has one, such as the UI thread.
		final Handler handler = new Handler();
		if (i >= 10) {
			target.requestFocus();
			if (target instanceof EditText)
				AppUtils.showKeyboard(activity, target);
			return;
		}
		if (!target.isLaidOut()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The delay grows by 200 ms per retry: 200, 400, … 2000 ms, about 11 s in all.
					// requestFocus resets postDelay, so each new attempt starts from the base value.
					postDelay += baseDelay;
					focusWithRetry(activity, target, i + 1);
				}
			}, postDelay);
		} else {
			target.requestFocus();
			if (target instanceof EditText)
				AppUtils.showKeyboard(activity, target);
		}
	}

	public static void focusView(QnaFormBuilder qnaInlineWrapperHandler, Activity activity, View target) {
		// Static path into requestFocus, used by the layout listener in focusWhenLaidOut.
		qnaInlineWrapperHandler.requestFocus(activity, target);
	}

	/**
	 * Focuses the view, retrying later if it is not laid out yet.
	 */
	public final void requestFocus(Activity activity, View target) {
		// Resets the delay before starting at attempt 0, so an earlier retry chain does not make
		// the first wait longer.
		postDelay = baseDelay;
		focusWithRetry(activity, target, 0);
	}

	/**
	 * Call prior to iterating answer/question links. Returns -1 if all answers are valid and a usable error message id
	 * otherwise.
	 */
	public int validateAnswers(boolean hardValidate, Context uiContext) {
		final Map<Question, View> viewsMap = this.viewsByQuestion;
		if (viewsMap != null && viewsMap.size() >= 1) {
			// Answers are collected first so each check reads the same values that would be
			// submitted.
			LinkedHashMap answerValues = collectAnswers();

			Map.Entry<Question, View>[] questions = (Map.Entry<Question, View>[]) (viewsMap.entrySet().toArray(new Map.Entry[answerValues.size()]));
			// Checks run in view-map order and the first failure wins; a required blank or
			// whitespace-only answer reports answerRequired before the file checks.
			for (Map.Entry<Question, View> entry : questions) {
				Question question = entry.getKey();
				View view = entry.getValue();
				if (question.isRequired()) {
					String answerVal = (String) answerValues.get("answers[" + question.questionId + "]");
					if (answerVal == null || answerVal.trim().length() <= 0) {
						return StringIds.answerRequired;
					}
				}
				if (view instanceof FileCollectView) {
					// File answers are checked for a finished transfer; hardValidate is passed on
					// to that check.
					if (!CrcFileUtils.isFileTransferDone(
							(String) answerValues.get("answers[" + question.questionId + "]"), hardValidate))
						return StringIds.fileNotReady;
				}
				if (view instanceof DropboxAttachmentView) {
					String answerVal = (String) answerValues.get("answers[" + question.questionId + "]");
					// A hard validation needs the dropbox file synced, while a soft one needs it
					// only loaded.
					boolean allowUpload = (hardValidate
							? DropboxLink.shouldLoad(answerVal, DropboxLink.LoadState.SYNCED, uiContext)
							: DropboxLink.shouldLoad(answerVal, DropboxLink.LoadState.LOADED, uiContext));
					if (!allowUpload) {
						return StringIds.fileNotReady;
					}
				}
				if (view instanceof CRWebCollectView) {
					CRWebCollectView crwcv = (CRWebCollectView) view;
					// Web collect views judge their own answer and report answerRequired when it
					// is not valid.
					if (!crwcv.checkAnswerValid()) {
						return StringIds.answerRequired; // incomplete form/invalid for whatever reason
					}
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Returns a list of Question objects for display of the detail dialog.
	 *
	 * @param forms
	 *            the current questions
	 * @param answers
	 *            the stored answers
	 * @param removeHiddenQuestions
	 *            if true, current questions without a stored answer are left out
	 * @return the merged questions
	 */
	public final LinkedList mergeQuestions(LinkedList forms, LinkedHashMap answers, boolean removeHiddenQuestions) {
		// Result order is the current questions first, in form order, then stored answers whose
		// question is no longer in the form, in stored order.
		LinkedList list = new LinkedList();
		LinkedList oldQuestions = new LinkedList();
		if (answers != null) {
			Set keys = answers.entrySet();
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// Each stored entry becomes a HistoricalQuestion; the entry key is parsed as its
				// id, text and type, and the value becomes its answer.
				oldQuestions.add(new HistoricalQuestion((String) entry.getKey(), (String) entry.getValue(), removeHiddenQuestions));
			}
		}
		if (forms != null) {
			for (Iterator i = forms.iterator(); i.hasNext();) {
				Question mergedQ = (Question) i.next();
				// Matching is by question id, and a match is removed from oldQuestions so it is
				// not added a second time at the end.
				Question historicalQuestion = ServiceConfig.findQuestion(oldQuestions, mergedQ.questionId);
				if (historicalQuestion == null && !removeHiddenQuestions) {
					// dummy up an empty HistoricalQuestion for a question
					// that has no stored answer.
					Question deletedQuestion = new HistoricalQuestion(mergedQ.questionId, mergedQ.type, mergedQ
							.text, empty, removeHiddenQuestions);
					deletedQuestion.condition = mergedQ.condition;
					list.add(deletedQuestion);
				} else if (historicalQuestion != null) {
					oldQuestions.remove(historicalQuestion);
					list.add(historicalQuestion);
				}
			}
		}
		list.addAll(oldQuestions); // add answers whose questions are no longer in the form.
		return list;
	}
}
