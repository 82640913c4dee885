/*
 * Shows a time-zone offset as two spinners, signed whole hours and a minute part, and maps the
 * chosen offset to named zones read from the timezones XML resource. The constructor loads that
 * zone list, wires the spinners, and preselects the device's current offset. Either spinner change
 * updates the stored hour and minute and calls notifyChanged. That call reports to the listener
 * every zone name and the first zone id whose formatted offset string equals the displayed one.
 */
package com.evrebex.setup.welcome.CVWidget;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evrebex.setup.welcome.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class CVTimeZonePicker extends FrameLayout {

	/**
	 * Hour labels in display order; a spinner index maps straight to an entry here, and the "+"
	 * form must match what addItem writes, e.g. "+0" for a zero offset.
	 */
	final String[] mTimeZoneHourStrings = { "-11", "-10", "-9", "-8", "-7",
			"-6", "-5", "-4", "-3", "-2", "-1", "+0", "+1", "+2", "+3", "+4",
			"+5", "+6", "+7", "+8", "+9", "+10", "+11", "+12", "+13" };

	/**
	 * Minute labels; the minute spinner's allowed index range is narrowed per hour by
	 * updateMinuteSpinner.
	 */
	final String[] mTimeZoneMinuteStrings = {"00", "30", "45"};
	
	private CVNumberPicker mHourPicker;
	private CVNumberPicker mMinutePicker;
	
	protected int mTimeZoneHour;
	protected int mTimeZoneMinute;
	
	private int mDefault;
	/**
	 * Each map holds "id", "name", "gmt" (such as "+5:30") and "offset" in milliseconds, kept in
	 * resource order.
	 */
	private List<HashMap> mTimezoneList;
	private OnTimeZoneChangedListener mOnTimeZoneChangedListener;
	private LanguageTimeZoneXml mLanguageTimeZone;
	
	public static interface OnTimeZoneChangedListener {

		public void onTimeZoneChanged(List<String> citysName, String gmtTimeZoneName);

	}
	
	public void notifyChanged() {
		if (mOnTimeZoneChangedListener != null) {
			// Both values are recomputed from the current spinner positions, so a listener always
			// sees the displayed offset.
			mOnTimeZoneChangedListener.onTimeZoneChanged(getCurrentTimeZoneCityNames(),getCurrentTimeZoneId());
		}
	}

	public void setOnTimeZoneChangedListener(OnTimeZoneChangedListener callback) {
		mOnTimeZoneChangedListener = callback;
	}

	public CVTimeZonePicker(Context context) {
		this(context, null);
	}

	public CVTimeZonePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public CVTimeZonePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.time_zone_picker, this, true);
		// Loaded before the pickers are set, because setCurrentGMTName below looks up the list
		// through notifyChanged.
		mTimezoneList = getZones();
		mHourPicker = (CVNumberPicker) findViewById(R.id.time_zone_hour);
		mHourPicker.setFormatter(CVNumberPicker.TWO_DIGIT_FORMATTER);
		mHourPicker.setRange(0, mTimeZoneHourStrings.length - 1,
				mTimeZoneHourStrings);
		mHourPicker.setSpeed(200);
		mHourPicker
				.setOnChangeListener(new CVNumberPicker.OnChangedListener() {
					public void onChanged(CVNumberPicker spinner, int oldVal,
							int newVal) {
						// A label such as "+5" loses its sign before parsing, giving 5; "-4"
						// parses as it is.
						String gmt = mTimeZoneHourStrings[newVal];
						if (gmt.startsWith("+")) {
							gmt = gmt.substring(1);
						}
						mTimeZoneHour = Integer.parseInt(gmt);
						// The minute value is clamped before the spinner range shrinks, so the
						// stored minute never exceeds what the new hour allows.
						adjustMaxMinute();
						updateMinuteSpinner();
						notifyChanged();
					}
				});

		mMinutePicker = (CVNumberPicker) findViewById(R.id.time_zone_minute);

		mMinutePicker.setSpeed(200);
		mMinutePicker.setRange(0, 2, mTimeZoneMinuteStrings);
		mMinutePicker
				.setOnChangeListener(new CVNumberPicker.OnChangedListener() {
					public void onChanged(CVNumberPicker spinner, int oldVal,
							int newVal) {
						mTimeZoneMinute = Integer.parseInt(mTimeZoneMinuteStrings[newVal]);
						notifyChanged();
					}
				});
		if(!isEnabled())
			setEnabled(false);
		
		// get default gmt timezone from os system
		TimeZone tz = TimeZone.getDefault();
		final String tzId = tz.getID();
		mLanguageTimeZone = new LanguageTimeZoneXml(context);
		String language = Locale.getDefault().toString();
		Log.i("CVTimeZonePicker",
				"the default language is:"+ language);
		// A zone found by id preselects its offset; if no entry has that id, the spinners keep
		// their initial positions.
		if (!tzId.equals("GMT")) {
			for(HashMap zone:mTimezoneList){
				if(zone.get("id").equals(tzId)){
					Log.i("CVTimeZonePicker", "the key id id id id is::"+zone.get("gmt"));
					final String gmt = (String) zone.get("gmt");
					setCurrentGMTName(gmt);					
					break;
				}
			}
			
		}else{
			// With a plain "GMT" id, the locale string (such as "en_US") picks the offset from the
			// language table, which falls back to "+0:00".
			String time = mLanguageTimeZone.getTimeZoneByLanguage(language);
			setCurrentGMTName(time);
		}
	}

	protected void updateMinuteSpinner() {
		int maxMinute = 0;
		// These hours allow the "30" entry (index 1) and hour 5 also allows "45" (index 2); every
		// other hour allows only "00".
		if (mTimeZoneHour == -4 || mTimeZoneHour == -3 || mTimeZoneHour == 3
				|| mTimeZoneHour == 4 || mTimeZoneHour == 6
				|| mTimeZoneHour == 9 || mTimeZoneHour == 10) {
			maxMinute = 1;
		} else if (mTimeZoneHour == 5) {
			maxMinute = 2;
		}
		mMinutePicker.setRange(0, maxMinute, mTimeZoneMinuteStrings);
	}

	/**
	 * Works on the minute value, not the spinner index, e.g. hour 3 with minute 45 becomes 30 and
	 * hour 0 makes it 0.
	 */
	protected void adjustMaxMinute() {
		int maxMinute = 0;
		if (mTimeZoneHour == -4 || mTimeZoneHour == -3 || mTimeZoneHour == 3
				|| mTimeZoneHour == 4 || mTimeZoneHour == 6
				|| mTimeZoneHour == 9 || mTimeZoneHour == 10) {
			maxMinute = 30;
		} else if (mTimeZoneHour == 5) {
			maxMinute = 45;
		}
		if (mTimeZoneMinute > maxMinute)
			mTimeZoneMinute = maxMinute;
	}

	/**
	 * Returns whatever entries were read before an XML or IO error, so a damaged resource gives a
	 * partial list, not an exception.
	 */
	private List<HashMap> getZones() {
		final List<HashMap> myData = new ArrayList<HashMap>();
		
		final long date = Calendar.getInstance().getTimeInMillis();
		final XmlResourceParser xrp = getResources().getXml(R.xml.timezones);
		try {
			// Skips to the root start tag, then steps inside it so the loop walks its child
			// elements.
			while (xrp.next() != XmlResourceParser.START_TAG) {
				continue;
			}
			xrp.next();
			// The loop ends at the root's end tag; reaching the end of the document first returns
			// the list early.
			while (xrp.getEventType() != XmlResourceParser.END_TAG) {
				while (xrp.getEventType() != XmlResourceParser.START_TAG) {
					if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
						return myData;
					}
					xrp.next();
				}
				if (xrp.getName().equals("timezone")) {
					// The first attribute is taken as the zone id whatever its name, and the
					// element text is the display name.
					String id = xrp.getAttributeValue(0);
					String displayName = xrp.nextText();
					addItem(myData,id, displayName, date);
				}
				// Moves past the rest of the element so the next pass starts at the following
				// sibling.
				while (xrp.getEventType() != XmlResourceParser.END_TAG) {
					xrp.next();
				}
				xrp.next();
			}
		} catch (XmlPullParserException xppe) {
			Log.e("CVTimeZonePicker", "Ill-formatted timezones.xml file");
		} catch (IOException ioe) {
			Log.e("CVTimeZonePicker", "Unable to read timezones.xml file");
		} finally {
			xrp.close();
		}
		return myData;
	}

	private void addItem(List<HashMap> myData,String id, String displayName, long date) {
		HashMap map = new HashMap();
		map.put("id", id);
		map.put("name", displayName);
		TimeZone tz = TimeZone.getTimeZone(id);
		// Offset in force at the moment of loading, daylight saving included.
		int offset = tz.getOffset(date);
		int p = Math.abs(offset);
		StringBuilder name = new StringBuilder();
		if (offset < 0) {
			name.append('-');
		} else {
			name.append('+');
		}
		// For an offset of -12600000 ms, p is 12600000, hours give 3 and 210 minutes mod 60 give
		// 30, so the string is "-3:30".
		name.append(p / (60 * 60 * 1000));
		name.append(':');
		int min = p / 60000;
		min %= 60;
		// Minutes are padded to two digits so "5:0" becomes "5:00" and matches the minute labels.
		if (min < 10) {
			name.append('0');
		}
		name.append(min);
		map.put("gmt", name.toString());
		map.put("offset", offset);
		if (id.equals(TimeZone.getDefault().getID())) {
			mDefault = myData.size();
		}
		myData.add(map);
	}

	public List<String> getCurrentTimeZoneCityNames() {
		List<String> citysNameOfCurrentTimezone = new ArrayList<String>();
		String ct = getCurrentGMTName();
		Log.e("CVTimeZonePicker", ct);
		String key;
		// Several zones can share one offset, so every matching name is collected in resource
		// order; an offset with no zone gives an empty list.
		for (HashMap item : mTimezoneList) {
			key = (String) item.get("gmt");
			if (key.equals(ct)) {
				key = (String) item.get("name");
				citysNameOfCurrentTimezone.add(key);
			}
		}
		return citysNameOfCurrentTimezone;
	}
	
	public void setCurrentGMTName(String time) {
		// Expects "h:mm" with a sign matching mTimeZoneHourStrings; an hour with no matching label
		// leaves the hour spinner and value unchanged.
		String[] t = time.split(":");
		for (int i = 0; i < mTimeZoneHourStrings.length; i++) {
			if (t[0].equals(mTimeZoneHourStrings[i])) {
				mHourPicker.setCurrent(i);
				String gmt = t[0];
				if (gmt.startsWith("+")) {
					gmt = gmt.substring(1);
				}
				mTimeZoneHour = Integer.parseInt(gmt);
				Log.d("CVTimeZonePicker", mTimeZoneHour + "@Sam");
				break;
			}
		}
		adjustMaxMinute();
		updateMinuteSpinner();
		// The minute is set after the range update, so a value the hour does not allow is still
		// selected by index.
		for (int i = 0; i < mTimeZoneMinuteStrings.length; i++) {
			if (t[1].equals(mTimeZoneMinuteStrings[i])) {
				mMinutePicker.setCurrent(i);
				mTimeZoneMinute = Integer.parseInt(t[1]);
				break;
			}
		}
		notifyChanged();
	}
	
	/**
	 * Built from spinner indices, so it matches the "gmt" strings only when the labels line up
	 * with addItem's format.
	 */
	public String getCurrentGMTName() {
		return mTimeZoneHourStrings[mHourPicker.getCurrent()] + ":"
				+ mTimeZoneMinuteStrings[mMinutePicker.getCurrent()];
	}

	public String getCurrentTimeZoneId() {
		String ct = getCurrentGMTName();
		String key;
		// Returns the first zone in resource order with this offset, or null when none matches.
		for (HashMap item : mTimezoneList) {
			key = (String) item.get("gmt");
			if (key.equals(ct)) {
				key = (String) item.get("id");
				return key;
			}
		}
		return null;
	}
}
