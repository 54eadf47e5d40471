/*
 * Models one form question read from an XML element. The constructor reads the element's
 * attributes and then its text, config and answer children up to the matching end tag. Answers
 * build up in a list, and answers flagged for autofill set autofillText: Dropbox-source types use
 * the parsed link form, and checkbox values are joined. merge fills this question's unset fields
 * from another question. The string flags are interpreted through ServiceConfig.parseFlag.
 */
package com.norsatix.android.torvovia;

import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A representation of a single question.
 */
public class Question
{
	public String questionId = null;
	public String text = null;
	public String type = null;
	public String condition = null;
	public String required = null;
	public String readonly = null;
	public String hidden = null;
	public JSONObject configJson;
	public String decoderConfigText;
	public String externalId = null;
	/**
	 * Raw list of answer strings in the order they were added; merge casts each element to String.
	 */
	public LinkedList answers = new LinkedList();
	public String autofillText = null;

	/**
	 * The parser must be positioned on the start tag named by name. The loop stops on the matching
	 * end tag or at the end of the document.
	 */
	public Question(XmlPullParser parser, String name) throws IOException, XmlPullParserException
	{
		this();

		questionId = parser.getAttributeValue(parser.getNamespace(), "id");
		type = parser.getAttributeValue(parser.getNamespace(), "type");
		condition = parser.getAttributeValue(parser.getNamespace(), "condition");
		required = parser.getAttributeValue(parser.getNamespace(), "required");
		externalId = parser.getAttributeValue(parser.getNamespace(), "external_id");
		readonly = parser.getAttributeValue(parser.getNamespace(), "readonly");
		hidden = parser.getAttributeValue(parser.getNamespace(), "hidden");

		int e = parser.getEventType();
		while (!(e == XmlPullParser.END_TAG && name.equals(parser.getName())) && e != XmlPullParser.END_DOCUMENT)
		{
			if (e == XmlPullParser.START_TAG && "text".equals(parser.getName()))
			{
				// nextText leaves the parser on the child's end tag, so the next() at the bottom
				// of the loop moves past it.
				this.text = parser.nextText();
			}
			else if (e == XmlPullParser.START_TAG && "config".equals(parser.getName()))
			{
				final String configText = parser.nextText();
				this.parseConfig(configText);
			}
			else if (e == XmlPullParser.START_TAG && "answer".equals(parser.getName()))
			{
				// The autofill attribute is read before nextText moves the parser off the start
				// tag.
				final String autofill = parser.getAttributeValue(parser.getNamespace(), "autofill");
				this.addAnswer(parser.nextText(), autofill);
			}

			e = parser.next();
		}
	}

	public Question()
	{

	}

	public void addAnswer(String answer, String autofill)
	{
		this.answers.add(answer);
		// Only answers whose autofill flag parses as set change autofillText.
		if (ServiceConfig.parseFlag(autofill))
		{
			if (DropboxAttachmentView.isDropboxSource(this.type))
			{
				final DropboxLink dbl = new DropboxLink();
				// If the answer does not parse as a link, autofillText is left unchanged.
				if (dbl.parse(answer))
				{
					this.autofillText = dbl.toString();
				}
			}
			else
			{
				// if this field type is a checkbox, and there already is some autofill text in here, just append
				if (this.hasAutofillText() && "checkbox".equalsIgnoreCase(this.type))
				{
					// For example, checkbox autofill answers "A" then "B" give "A|^|B". For other
					// types, the last autofill answer wins.
					this.autofillText += "|^|" + answer;
				}
				else
				{
					this.autofillText = answer;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void merge(Question q)
	{
		if (q == null)
		{
			return;
		}

		// Answers of q that are not already in the list (by equals) are appended in q's order with
		// autofill "0".
		final Iterator iter = q.answers.iterator();
		while (iter.hasNext())
		{
			final String answer = (String) iter.next();
			if (!this.answers.contains(answer))
			{
				this.addAnswer(answer, "0");
			}
		}

		// Unlike the fields below, which only fill nulls, type is always taken from q.
		this.type = q.type;

		if (this.text == null)
		{
			this.text = q.text;
		}

		if (this.condition == null)
		{
			this.condition = q.condition;
		}

		if (this.required == null)
		{
			this.required = q.required;
		}

		if (this.externalId == null)
		{
			this.externalId = q.externalId;
		}

		if (this.readonly == null)
		{
			this.readonly = q.readonly;
		}

		if (this.hidden == null)
		{
			this.hidden = q.hidden;
		}

		if (this.autofillText == null)
		{
			this.autofillText = q.autofillText;
		}

		// config
		if ((this.configJson == null) && (q.configJson != null))
		{
			this.parseConfig(q.configJson.toString());
		}
	}

	public boolean hasAutofillText()
	{
		// An empty string counts as having no autofill.
		return this.autofillText != null && this.autofillText.length() > 0;
	}

	public boolean isHidden()
	{
		return ServiceConfig.parseFlag(this.hidden);
	}

	public boolean isReadonly()
	{
		return ServiceConfig.parseFlag(this.readonly);
	}

	public boolean isRequired()
	{
		return ServiceConfig.parseFlag(this.required);
	}

	public void parseConfig(String configText)
	{
		try
		{
			// If the JSON is invalid, the exception is logged and configJson keeps its previous
			// value. decoderConfigText changes only when a "decoder_config" object is present.
			this.configJson = new JSONObject(configText);
			final JSONObject decoderConfigObj = this.configJson.optJSONObject("decoder_config");
			if (decoderConfigObj != null)
			{
				this.decoderConfigText = decoderConfigObj.toString();
			}
		}
		catch (Exception e)
		{
			Log.e("readr", "Bad question config", e);
		}
	}

	@Override
	public String toString()
	{
		// The answers part is left out when the list is empty.
		return "Question[id=" + this.questionId + ", " + "type=" + this.type + ", " +
				"condition=" + this.condition + ", " + "text=" + this.text + ((this.answers.size() == 0) ? "" : (", answers=" + this.answers)) + ", " +
				"autofillText=" + this.autofillText + ", readonly=" + this.readonly + ", hidden=" + this.hidden + "]";
	}
}
