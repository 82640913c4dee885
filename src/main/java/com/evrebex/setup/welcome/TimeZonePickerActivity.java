/*
 * A setup screen where the user picks a time zone with a custom picker view. Each picker change
 * reports a city list and a zone id: the cities are shown joined by commas and the id is kept. The
 * done button applies the kept zone through AlarmManager if one was reported, opens
 * DatePickerActivity and closes this screen. onCreate binds the views before asking the picker to
 * notify, so the listener and text view exist for any callback that call triggers. The activity
 * finishes itself when stopped and ignores the back key.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrebex.setup.welcome.CVWidget.CVTimeZonePicker;

import java.util.Iterator;
import java.util.List;

public class TimeZonePickerActivity extends Activity implements CVTimeZonePicker.OnTimeZoneChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_zone_picker_activity);
        findViewsById();
        // Runs after findViewsById so the listener is registered and mCityNameTextView is set
        // before any change callback arrives.
        mTimeZonePicker.notifyChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop keeps this activity out of the back stack once another screen covers
        // it.
        finish();
    }

    private TextView mCityNameTextView;
    private CVTimeZonePicker mTimeZonePicker;
    private Button mDoneButton;

    private void findViewsById() {
        mCityNameTextView = (TextView)findViewById(R.id.time_zone_piker_city_names);

        mTimeZonePicker = (CVTimeZonePicker)findViewById(R.id.cvt_time_zone_picker);
        mTimeZonePicker.setOnTimeZoneChangedListener(this);
        mDoneButton = (Button)findViewById(R.id.time_zone_done);
        mDoneButton.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onTimeZoneChanged(List<String> cities, String TimeZoneID) {
        StringBuilder cityNames = new StringBuilder();
        // Remembered for onDoneClicked, which applies only the most recently reported id.
        mCurrentId = TimeZoneID;
        // Joins the cities with ", " and adds no trailing separator: ["Paris", "Berlin"] gives
        // "Paris, Berlin", and an empty list gives an empty label.
        Iterator<String> iterator = cities.iterator();
        while (iterator.hasNext()) {
            String city = iterator.next();
            cityNames.append(city);
            if (iterator.hasNext()) {
                cityNames.append(", ");
            }
        }
        mCityNameTextView.setText(cityNames);
    }

    private String mCurrentId;
    protected void onDoneClicked() {
        Logd.LOGD(getClass().getName(), "mCurrentId is: " + mCurrentId);

        // Stays null until the first onTimeZoneChanged call; in that case the system zone is left
        // as is, but setup still moves on.
        if (mCurrentId != null) {
            Log.e("TimeZonePickerActivity", "mCurrentId = " + mCurrentId);
            AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // AlarmManager.setTimeZone needs the SET_TIME_ZONE permission and changes the zone for
            // the whole device.
            am.setTimeZone(mCurrentId);

        }
        startActivity(new Intent(TimeZonePickerActivity.this, DatePickerActivity.class));
        // Closes this screen so the date step does not lead back to it.
        finish();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDoneClicked();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the back key so setup cannot step back from this screen. All other keys keep
        // their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
