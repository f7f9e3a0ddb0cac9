/*
 * Streams ad XML through a pull parser into a list of Entry objects, each holding its Actions.
 * Only start tags are handled. An entry tag creates a new Entry, adds it to the result at once,
 * and makes it the target of the tags that follow. Tags seen before the first entry are skipped,
 * and unknown tags are ignored.
 */
package com.lannoria.sdk.ad;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 广告列表的解析. 格式:
 * <pre>
 * &lt;ads&gt;
 *   &lt;entry id="1" type="popup"&gt;
 *     &lt;title&gt;..&lt;/title&gt; &lt;summary&gt;..&lt;/summary&gt; &lt;tips&gt;..&lt;/tips&gt;
 *     &lt;icon&gt;图标地址&lt;/icon&gt; &lt;logo&gt;海报地址&lt;/logo&gt;
 *     &lt;action name="按钮文字" type="apk|browser|webview|redirect" uri="地址"/&gt;
 *   &lt;/entry&gt;
 * &lt;/ads&gt;
 * </pre>
 * 退出广告的 type 为 exit.
 */
public class AdXmlParser {

	public static class Entry {
		public int id;
		public String type;
		public String title;
		public String summary;
		public String tips;
		public String icon;
		public String logo;
		public List<Action> actions = new ArrayList<Action>();
	}

	public static class Action {
		public String name;
		public String type;
		public String uri;
	}

	public List<Entry> parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		List<Entry> entries = new ArrayList<Entry>();
		Entry entry = null;
		// The entry variable is not reset when an entry ends. Any title, action or other known tag
		// that appears after a closing entry tag still lands on the last entry opened.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("entry".equals(name)) {
				entry = new Entry();
				// Integer.parseInt throws NumberFormatException when the id attribute is absent
				// (null) or not a number, and that ends the whole parse.
				entry.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
				entry.type = parser.getAttributeValue(null, "type");
				// The entry is added before its children are read, so later tags fill it in place
				// within the list.
				entries.add(entry);
			} else if (entry == null) {
				continue;
			} else if ("action".equals(name)) {
				Action action = new Action();
				action.name = parser.getAttributeValue(null, "name");
				action.type = parser.getAttributeValue(null, "type");
				action.uri = parser.getAttributeValue(null, "uri");
				entry.actions.add(action);
			} else if ("title".equals(name)) {
				// nextText returns the element's text and moves to its end tag. If a title appears
				// twice, the second one overwrites the first.
				entry.title = parser.nextText();
			} else if ("summary".equals(name)) {
				entry.summary = parser.nextText();
			} else if ("tips".equals(name)) {
				entry.tips = parser.nextText();
			} else if ("icon".equals(name)) {
				entry.icon = parser.nextText();
			} else if ("logo".equals(name)) {
				entry.logo = parser.nextText();
			}
		}
		return entries;
	}
}
