/*
 * Loads a language-to-offset table from the languagezones XML resource once, at construction, and
 * answers lookups from it. Offsets are strings in the "h:mm" form used by the time-zone picker.
 */
package com.evrebex.setup.welcome.CVWidget;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.evrebex.setup.welcome.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LanguageTimeZoneXml {
	private Map<String, String> mLanguageTimeZone;
	private XmlPullParser mXmlpp;

	private Context mContext = null;

	public LanguageTimeZoneXml(Context context) {
		mContext = context;
		mLanguageTimeZone = new HashMap<String, String>();
		addResourceFromXml();
	}

	/**
	 * Each "item" start tag adds its language and timezone attributes; a repeated language keeps
	 * the last value, and a parse error keeps the entries read so far.
	 */
	private void addResourceFromXml() {
		try {
			mXmlpp = mContext.getResources().getXml(R.xml.languagezones);
			int eventType = mXmlpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				String tag = mXmlpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (!tag.equals("TimeZones")) {
						if (tag.equals("item")) {
							String language = mXmlpp.getAttributeValue(null,
									"language");
							String timezone = mXmlpp.getAttributeValue(null,
									"timezone");
							mLanguageTimeZone.put(language, timezone);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (tag.equals("TimeZones")) {

					}
					break;
				default:
					break;
				}
				eventType = mXmlpp.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			((XmlResourceParser) mXmlpp).close();
		}
	}

	/**
	 * The key must match the stored language attribute exactly, e.g. a locale string like "en_US".
	 */
	public String getTimeZoneByLanguage(String language) {
		String currentTimezone = mLanguageTimeZone.get(language);
		if (currentTimezone != null) {
			Log.i("jdoe", "the time zone size is::" + mLanguageTimeZone.size());
			Log.i("jdoe", "the time zone is::" + currentTimezone);
			return currentTimezone;
		} else {
			// An unknown language yields zero offset in the picker's format.
			return "+0:00";
		}
	}

}
