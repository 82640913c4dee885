/*
 * Shows the result of network setup as a status line and a list of next steps. A success lists
 * next and manual; a failure lists skip, manual and reset. onCreate reads the result extra before
 * findViewsById because the row set depends on it. A row index leads to the same screen in both
 * layouts, so next and skip both open the time zone picker.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evrebex.setup.welcome.CVWidget.CVListAdapter;
import com.evrebex.setup.welcome.CVWidget.CVListView;
import com.evrebex.setup.welcome.CVWidget.OnCVListViewListener;

import java.util.ArrayList;

public class NetworkState extends Activity implements OnCVListViewListener {
    private TextView mNetworkStatus;
    private CVListView mChoosenButtons;
    /**
     * Stays false unless the starting intent carries a true result.
     */
    private boolean mNetworkSettingsSuccessful = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key goes to the list, which handles focus and clicks.
        return mChoosenButtons.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.network_status);
        super.onCreate(savedInstanceState);
        // The extra comes from NetworkChooser and defaults to false when absent. Its
        // network_is_wired extra is not needed here, as the rows act alike for both.
        mNetworkSettingsSuccessful = getIntent().getBooleanExtra("network_state_successful",
                false);
        findViewsById();
    }

    protected void findViewsById() {
        mNetworkStatus = (TextView) findViewById(R.id.network_status);
        mChoosenButtons = (CVListView) findViewById(R.id.network_state_list);
        mChoosenButtons.setOnCVListViewListener(this);
        ArrayList<String> items = new ArrayList<String>();
        // Rows are added in the index order that onItemClicked maps: 0 continue, 1 manual, 2
        // reset.
        if (mNetworkSettingsSuccessful) {
            items.add(getResources().getString(R.string.network_next));
            items.add(getResources().getString(R.string.network_manually));
            mNetworkStatus.setText(getResources().getString(R.string.network_succuess));
        } else {
            items.add(getResources().getString(R.string.network_skip));
            items.add(getResources().getString(R.string.network_manually));
            items.add(getResources().getString(R.string.network_reset));
            mNetworkStatus.setText(getResources().getString(R.string.network_unsuccuess));
        }
        mChoosenButtons.setAdapter(new CVListAdapter(this, items));
        // The first row, next or skip, starts selected.
        mChoosenButtons.setDefaultSelection(0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop keeps this result screen off the back stack.
        finish();
    }

    @Override
    public void onItemClicked(int i) {
        // The rows act alike for a wired and a wifi result; manual setup is the wired one.
        Intent intent = null;
        switch (i) {
            case 0:
                intent = new Intent(NetworkState.this, TimeZonePickerActivity.class);
                break;
            case 1:
                intent = new Intent(NetworkState.this, NetworkWiredManually.class);
                break;
            case 2:
                // Reset restarts the network choice in a new NetworkChooser.
                intent = new Intent(NetworkState.this, NetworkChooser.class);
                break;
            default:
                break;
        }
        // Finishing after the start means going back does not return to this result screen.
        startActivity(intent);
        finish();
    }
}
