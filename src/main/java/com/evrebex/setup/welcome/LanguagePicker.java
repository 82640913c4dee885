/*
 * Presents the locales found in the app's assets as a focusable list and applies the chosen one
 * system-wide before moving on to network choice. onCreate loads the special names first because
 * getDisplayName reads those static arrays. It then builds the list, which fills mLocales in step
 * with the display names so that one position indexes both. The current configuration locale's
 * name selects the first highlighted row. Picking a row rewrites the activity manager's
 * configuration through reflection and then starts NetworkChooser.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ScrollView;

import com.evrebex.setup.welcome.CVWidget.CVListAdapter;
import com.evrebex.setup.welcome.CVWidget.CVListView;
import com.evrebex.setup.welcome.CVWidget.OnCVListViewListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LanguagePicker extends Activity implements OnCVListViewListener {
    /**
     * Parallel to the list returned by getLanguageList: entry i is the locale shown as row i, and
     * only getLanguageList adds to it.
     */
    private ArrayList<Locale> mLocales = new ArrayList<Locale>();
    /**
     * Replaced in onCreate by the display name of the current configuration locale.
     */
    private String mDefaultLanguage = "English (United States)";
    private CVListView mLanguageListView;
    private ScrollView mLanguageScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLanguagePickerViews();

        // Must run before getLanguageList and the getDisplayName call below, because both read the
        // static arrays it fills.
        loadSpecialLocales(getResources());

        ArrayList<String> languageList = getLanguageList();

        mDefaultLanguage = getDisplayName(getResources().getConfiguration().locale);
        mLanguageListView.setFocusTop(255);
        mLanguageListView.setAdapter(new CVListAdapter(this, languageList));
        mLanguageListView.setScrollerView(mLanguageScrollView);
        // set default
        int defaultPosition = 0;
        // Counts rows until the first exact name match, so the row naming the current locale gets
        // the initial selection.
        for (String language : languageList) {
            if (language.equals(mDefaultLanguage))
                break;
            defaultPosition++;
        }
        mLanguageListView.setDefaultSelection(defaultPosition);
        mLanguageListView.requestFocus();
        mLanguageListView.setOnCVListViewListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means the picker does not stay on the back stack once another screen
        // covers it.
        finish();
    }

    protected void setupLanguagePickerViews() {
        setContentView(R.layout.language_picker);
        mLanguageListView = (CVListView) findViewById(R.id.language_list);
        mLanguageScrollView = (ScrollView) findViewById(R.id.language_scroller);
    }

    /**
     * Builds the display names of the "xx_YY" asset locales, skipping duplicates.
     */
    private ArrayList<String> getLanguageList() {
        String[] localesStrings = getAssets().getLocales();
        // Sorting makes the rows follow code order, and when two codes share a display name the
        // one that sorts first is kept.
        Arrays.sort(localesStrings);

        ArrayList<String> languageList = new ArrayList<String>();

        for (int i = 0; i < localesStrings.length; ++i) {
            String localeString = localesStrings[i];
            int len = localeString.length();
            // Only five-character codes are used: characters 0-1 give the language and 3-4 the
            // country, and the separator at index 2 is ignored; "fr_CA" becomes Locale("fr",
            // "CA").
            if (len == 5) {
                String language = localeString.substring(0, 2);
                String country = localeString.substring(3, 5);
                Locale locale = new Locale(language, country);
                String displayName = getDisplayName(locale);
                // A locale is added only together with its name, which keeps mLocales aligned with
                // the returned rows.
                if (!languageList.contains(displayName)) {
                    languageList.add(displayName);
                    mLocales.add(locale);
                }
            }
        }

        return languageList;
    }

    /* a map of special locale's toString() to display names */
    static String[] mSpecialLocaleCodes;
    /**
     * Same order as mSpecialLocaleCodes: the name at index i belongs to the code at index i.
     */
    static String[] mSpecialLocaleNames;

    /**
     * Loads the special names; SystemState calls it too, as it may open where this screen never ran.
     */
    static void loadSpecialLocales(Resources res) {
        mSpecialLocaleCodes = res.getStringArray(R.array.special_locale_codes);
        mSpecialLocaleNames = res.getStringArray(R.array.special_locale_names);
    }

    /**
     * Searches the special codes linearly by Locale.toString(), so Locale("zh","TW") is matched as
     * "zh_TW", and the first match wins. Otherwise it uses the locale's name in its own language,
     * so Locale("de","DE") gives "Deutsch (Deutschland)". loadSpecialLocales must have run first.
     */
    public static String getDisplayName(Locale locale) {
        String code = locale.toString();
        for (int i = 0; i < mSpecialLocaleCodes.length; i++) {
            if (mSpecialLocaleCodes[i].equals(code)) {
                return mSpecialLocaleNames[i];
            }
        }
        return locale.getDisplayName(locale);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is logged at error level and then handed to the list, which handles navigation
        // and selection.
        Log.e("LanguagePicker", event.toString());
        return mLanguageListView.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Log.e("LanguagePicker", event.toString());
        // A long press is passed to the list as one more key-down, so holding a key acts like
        // another press.
        return mLanguageListView.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClicked(int position) {
        try {
            Class<?> amnClz = Class.forName("android.app.ActivityManagerNative");
            // getDefault is static, so the class object passed as the receiver is ignored.
            Object amnObj = amnClz.getMethod("getDefault").invoke(amnClz);

            Object configObj = amnObj.getClass().getMethod("getConfiguration")
                    .invoke(amnObj);

            // Writes the fields directly on the configuration object returned by the activity
            // manager: the new locale, and userSetLocale, which marks the locale as the user's own
            // choice.
            Field locale = configObj.getClass().getDeclaredField("locale");
            locale.set(configObj, mLocales.get(position));

            Field userSetLocale = configObj.getClass().getDeclaredField("userSetLocale");
            userSetLocale.setBoolean(configObj, true);

            // Sending the edited configuration back through updateConfiguration is what applies
            // the locale to the system rather than to this activity alone.
            amnObj.getClass().getMethod("updateConfiguration", Configuration.class)
                    .invoke(amnObj, configObj);

            // Reached only if every reflective step succeeded; any exception is logged and the
            // picker stays open.
            startActivity(new Intent(LanguagePicker.this, NetworkChooser.class));
            LanguagePicker.this.finish();
        } catch (Exception e) {
            Log.e("LanguagePicker.java", "Change Languange Changed!", e);
        }
    }
}
