package com.evrebex.setup.welcome;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ethernet.EthernetManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class WifiTestActivity extends Activity
{
	/**
	 * These ids only need to be unique among the children of mRelativeLayout. The BELOW and ABOVE
	 * rules and the findViewById lookups depend on them.
	 */
	private final int NOTE_TEXTVIEW_ID        = 1000;   // id for note textview.
	private final int WIFIMAC_TEXTVIEW_ID     = 2000;   // id for wifi mac textview.
	private final int NEXT_BUTTON_ID          = 3000;   // id for next button.
	private final int SCANRESULT_LISTVIEW_ID  = 4000;   // id for listview to present the wifi scan results.
	private final int SCANRESULT_TEXTVIEW_ID  = 5000;   // id for textview to present the wifi scan failure.
	/**
	 * Message codes for mHandler. The scan thread posts SUCCESS or FAILURE, and onResume posts
	 * START.
	 */
	private final int WIFI_SCAN_START         = 100;    // scan wifi start.
	private final int WIFI_SCAN_SUCCESS       = 101;    // scan wifi success.
	private final int WIFI_SCAN_FAILURE       = 102;    // scan wifi failure.
    private RelativeLayout     mRelativeLayout        = null;
    private RelativeLayout.LayoutParams mLayoutParams = null;
    private ListView           mListView              = null;
    private RelativeLayout.LayoutParams mListViewLayoutParams = null;
    private ItemAdapter        mItemAdapter           = null;
	private ArrayList<ScanResult> mArrayList          = new ArrayList<ScanResult>();
    private TextView           mTextView              = null;
    private RelativeLayout.LayoutParams mTextViewLayoutParams = null;
    private Button             mButton                = null;
    private RelativeLayout.LayoutParams mButtonLayoutParams = null;
    private WifiManager        mWifiManager           = null;
    private EthernetManager    mEthernetManager       = null;
    private int                mScreenWidth           = 0;
    private int                mScreenHeight          = 0;
    private TextView           mWifiMacTextView           = null;
    private RelativeLayout.LayoutParams mWifiMacTextViewLayoutParams = null;
    private TextView           mNoteTextView               = null;
    private RelativeLayout.LayoutParams mNoteTextViewLayoutParams = null;
	/**
	 * A new thread is created for each scan started by the handler.
	 */
	private WifiScanThread     mThread                = null;  // WifiScanThread Object.
	private Handler            mHandler               = null;
	private ProgressDialog     mProgressDialog        = null;  // Progress dialog shown while scanning.
	private int                mToSettingsTimes       = 0;
	
	
    private ProgressDialog createProgressDialog( int resID )
    {
    	ProgressDialog pd = new ProgressDialog( this );
    	pd.setMessage( getResources().getText( resID ) );
    	pd.setOnKeyListener( new DialogInterface.OnKeyListener()
    	{
    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    		{
    			// if keyCode is KEYCODE_HOME, disable Ethernet.
    			if( keyCode == KeyEvent.KEYCODE_HOME && event.getAction() == KeyEvent.ACTION_DOWN )
    			{
    				mEthernetManager.setEthEnabled( false );
    			}
    			
    			// Consumes every key so the dialog cannot be cancelled with Back while the scan
    			// runs. HOME also turns Ethernet off.
    			return true; //Do not let the progress dialog receive keyCode.
    		}
    	});
    	
    	return pd;
    }
    
    
    private void calculateScreenSize()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenWidth          = displayMetrics.widthPixels;
        mScreenHeight         = displayMetrics.heightPixels;
        Log.d("into calculateScreenSize()", "mScreenWidth is: " + mScreenWidth);
        Log.d("into calculateScreenSize()", "mScreenHeight is: " + mScreenHeight);	
    }
    

	// Copy the src ArrayList to dst ArrayList.
    private void copyArrayList( ArrayList<ScanResult> src, ArrayList<ScanResult> dst)
    {
    	// Returns without touching dst when src is null or empty. The caller has already cleared
    	// dst, so it stays empty.
    	if( src == null || dst == null || src.size() <= 0 )
    	{
    		return;
    	}
    	
    	int count = src.size();
    	for( int index = 0; index < count; index++ )
    	{
    		dst.add( src.get( index ) );
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise Android throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        // Create mRelativeLayout Object.
        mRelativeLayout = new RelativeLayout( this );
        // Create mLayoutParams Object.
        mLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
        // Add mLayoutParams to mRelativeLayout.
        mRelativeLayout.setLayoutParams( mLayoutParams );
        // Add mRelativeLayout to current activity.
        setContentView( mRelativeLayout );   
		calculateScreenSize();
		
		// Set note textview.
		mNoteTextView       = new TextView( this );
		mNoteTextViewLayoutParams  = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, 60 );
		mNoteTextViewLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		mNoteTextViewLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		mNoteTextView.setLayoutParams( mNoteTextViewLayoutParams );
		mNoteTextView.setGravity( Gravity.CENTER );
		mNoteTextView.setTextSize( 24 );
		mNoteTextView.setText( R.string.wifi_test );
		mNoteTextView.setId( NOTE_TEXTVIEW_ID );
		mRelativeLayout.addView( mNoteTextView );
		
		// Set wifi mac textview.
		mWifiMacTextView       = new TextView( this );
		mWifiMacTextViewLayoutParams  = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, 60 );
		mWifiMacTextViewLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		mWifiMacTextViewLayoutParams.addRule( RelativeLayout.BELOW, mNoteTextView.getId());
		mWifiMacTextView.setLayoutParams( mWifiMacTextViewLayoutParams );
		mWifiMacTextView.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
		mWifiMacTextView.setTextSize( 24 );
		// mWifiManager is first set in onResume, so on first creation getWifiMacAddress returns
		// null and the label ends in "null". The scan handlers set this text again once the
		// manager exists.
		mWifiMacTextView.setText( getResources().getString(R.string.wifi_mac_address) + getWifiMacAddress() );
		mWifiMacTextView.setId( WIFIMAC_TEXTVIEW_ID );
		mRelativeLayout.addView( mWifiMacTextView );
		
		// Set next button.
		mButton              = new Button( this );
		mButtonLayoutParams  = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		mButtonLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		mButtonLayoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
		mButton.setLayoutParams( mButtonLayoutParams );
		mButton.setTextSize( 30 );
		mButton.setText( R.string.next );
		mButton.setId( NEXT_BUTTON_ID );
		mRelativeLayout.addView( mButton );
		mButton.requestFocus();
		
		// Set click listener to button.
		mButton.setOnClickListener
		(
		    new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startFactoryTestActivity();	
				}
		    }
		);
		
		// Set key listener to button.
		mButton.setOnKeyListener( new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
			    // Only ACTION_DOWN triggers the click, so one press gives one click. Returning
			    // true for every key keeps all keys, including D-pad moves, from leaving the
			    // button.
			    if( (keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) && event.getAction() == KeyEvent.ACTION_DOWN )
			    {
			    	mButton.performClick(); 
			    }
			    return true;
			}
		});
		
		// Create a mHandler Object.
		mHandler = new Handler(){
		
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch( msg.what )
				{
				    // Starts a scan only while the dialog is hidden, so a repeated start message
				    // during a running scan never launches a second WifiScanThread. Wifi is
				    // enabled again here because it may have been turned off since onResume.
				    case WIFI_SCAN_START:
				    	if( mWifiManager.isWifiEnabled() == false )
						{
							mWifiManager.setWifiEnabled(true);
						}
				    	if( mProgressDialog != null && mProgressDialog.isShowing() == false )
				    	{
	    					mProgressDialog.show();
    						mThread = new WifiScanThread();
    						mThread.start();
				    	}
				    	break;
				    case WIFI_SCAN_SUCCESS:
	    				if( mProgressDialog != null && mProgressDialog.isShowing() == true )
	    				{
	    					mProgressDialog.dismiss();
	    				}  
	    				// clear mArrayList.
	    				mArrayList.clear();
	    				// copy the scan results to mArrayList.
	    				copyArrayList( (ArrayList<ScanResult>)msg.obj, mArrayList );
	    				mWifiMacTextView.setText( getResources().getString(R.string.wifi_mac_address) + getWifiMacAddress() );
	    				// Search for the SCANRESULT_LISTVIEW_ID
	    				View view = mRelativeLayout.findViewById( SCANRESULT_LISTVIEW_ID );
	    				// If view is not null, remove view from RelativeLayout.
	    				if( view != null )
	    				    mRelativeLayout.removeView( view );
	    				if( mTextView != null )
	    				{
	    					mTextView.setVisibility( View.GONE );
	    				}
	    				// Creare mListView Object.
	    				mListView = new ListView( WifiTestActivity.this );
	    				// Create mItemAdapter Object.
	    				mItemAdapter = new ItemAdapter( WifiTestActivity.this, mArrayList );
	    				// Add mItemAdapter to mListView.
	    				mListView.setAdapter( mItemAdapter );
	    				// Set id to mListView.
	    				mListView.setId( SCANRESULT_LISTVIEW_ID );
	    				// Create mListViewLayoutParams Object.
	    				mListViewLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
	    				// Set the mListView display area.
	    				mListViewLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
	    				// Fits the result area between the MAC line and the Next button, which
	    				// both carry fixed ids for these rules.
	    				mListViewLayoutParams.addRule( RelativeLayout.ABOVE, mButton.getId() );
	    				mListViewLayoutParams.addRule( RelativeLayout.BELOW, mWifiMacTextView.getId() );
	    				// Add mListViewLayoutParams to mListView.
	    				mListView.setLayoutParams( mListViewLayoutParams );
	    				// Add mListView to mRelativeLayout, the layout of current activity.
	    				mRelativeLayout.addView( mListView );
	    				break;
				    case WIFI_SCAN_FAILURE:
	    				if( mProgressDialog != null && mProgressDialog.isShowing() == true )
	    				{
	    					mProgressDialog.dismiss();
	    				}  
	    				mWifiMacTextView.setText( getResources().getString(R.string.wifi_mac_address) + getWifiMacAddress() );
	    				// Search for the SCANRESULT_TEXTVIEW_ID
	    				View textview = mRelativeLayout.findViewById( SCANRESULT_TEXTVIEW_ID );
	    				// If textview is not null, remove textview from RelativeLayout.
	    				if( textview != null )
	    				    mRelativeLayout.removeView( textview );
	    				if( mListView != null )
	    				{
	    					mListView.setVisibility( View.GONE );
	    				}
	    				mTextView = new TextView( WifiTestActivity.this );
	    				mTextViewLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
	    				mTextViewLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
	    				mTextViewLayoutParams.addRule( RelativeLayout.ABOVE, mButton.getId() );
	    				mTextViewLayoutParams.addRule( RelativeLayout.BELOW, mWifiMacTextView.getId() );
	    				// Add mTextViewLayoutParams to mTextView.
	    				mTextView.setLayoutParams( mTextViewLayoutParams );
	    				// Set the mTextView align type and display area.
	    				mTextView.setGravity( Gravity.CENTER );
	    				// Set mTextView size.
	    				mTextView.setTextSize( 30 );
	    				// Set mTextView text, it means no access point for wifi connection.
	    				mTextView.setText( R.string.no_access_point );
	    				// Set id to mTextView.
	    				mTextView.setId( SCANRESULT_TEXTVIEW_ID );
	    				// Add mTextView to mRelativeLayout, the layout of current activity.
	    				mRelativeLayout.addView( mTextView );
	    				break;
				}
			}	
			
		};
		
		mProgressDialog = createProgressDialog( R.string.wifi_scanning );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Runs on every resume before the managers are set up.
		ReturnToSettings();
		    
		// Set eth state to disable.
		mEthernetManager = (EthernetManager)getSystemService("ethernet");
		// mEthernetManager is assigned only here, and both HOME key handlers use it.
		mEthernetManager.setEthEnabled( false );
		
		// Create WifiManager Object.
		mWifiManager = (WifiManager)getSystemService( Context.WIFI_SERVICE );
		
		// If wifi state is disable, set the wifi enable.
		if( mWifiManager.isWifiEnabled() == false )
		{
			mWifiManager.setWifiEnabled(true);
		}

		// send a message to start scan wifi.
		Message msg = new Message();
		msg.what = WIFI_SCAN_START;
		// Posting the start with a short delay lets the scan begin after onResume returns. Every
		// resume posts one, and the dialog check in the handler stops duplicates.
		mHandler.sendMessageDelayed( msg, 2);
	}

	// On the second resume, open the privacy settings screen.
	private void ReturnToSettings()
	{
        // The counter is 0 on the first resume, so the settings screen opens only on the second
        // resume. Later resumes only increment the counter.
        if( mToSettingsTimes == 1 )
        {
	        Intent intent = new Intent();
	        ComponentName component = new ComponentName("com.android.settings", "com.android.settings.Settings$PrivacySettingsActivity");
	        intent.setComponent(component);
	        this.startActivity(intent);
        }
        mToSettingsTimes++;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Turns Ethernet off and finishes on HOME, but still passes the event on to the default
		// dispatch.
		if( event.getKeyCode() == KeyEvent.KEYCODE_HOME )
		{
			mEthernetManager.setEthEnabled(false);
			this.finish();
		}
		
		return super.dispatchKeyEvent(event);
	}

	// called when an Activity started by startActivityForResult() returns.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result 1100 from a started activity also ends this one. The request code is not
		// checked.
		if( resultCode == 1100 )
		{
			// When back from FactoryTestActivity with this result, exit current activity.
			finish();
		}
	}

	/* 获取wifi网络的MAC地址 */
	private String getWifiMacAddress()
	{
		String wifiMacAddress = null;
		// Returns null when no WifiManager has been obtained yet.
		if( mWifiManager != null )
		{
		    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		    wifiMacAddress = wifiInfo.getMacAddress();
		}
		
		Log.d("into getWifiMacAddress()", "wifiMacAddress is: "+wifiMacAddress);
		
		return wifiMacAddress;
	}
	/* 启动FactoryTestActivity */
	private void startFactoryTestActivity()
	{
		Intent intent = new Intent( WifiTestActivity.this, FactoryTestActivity.class );
		// FactoryTestActivity is started for a result so that onActivityResult can close this
		// screen when it returns.
		startActivityForResult( intent, 1101 );
	}
	
    
    /* This class act as the data part of ListView element. */
    private class ItemAdapter extends BaseAdapter
    {
    	private Context mContext = null;
    	private ArrayList<ScanResult> mArrayList = null;
    	
    	// ItemAdapter Constructor Function.
    	public ItemAdapter( Context context, ArrayList<ScanResult> list )
    	{
    		mContext = context;
    		mArrayList = list;
    	}
    	
    	@Override
    	public int getCount()
    	{
    		return mArrayList.size();
    	}

    	@Override
		public Object getItem(int position)
		{
			return mArrayList.get( position );
		}

    	@Override
		public long getItemId(int position)
		{
			return position;
		}

    	@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
    		ScanResult scanResult = mArrayList.get( position );
    		String SSIDString      = scanResult.SSID;
    		String frequencyString = "" + scanResult.frequency;
    		String levelString     = "" + scanResult.level;
			
    		LinearLayout linearLayout = null;
    		TextView SSID             = null;
    		TextView frequency        = null;
    		TextView level            = null;
    		
    		if( convertView == null )
    		{
    			linearLayout = new LinearLayout( mContext );
    			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams( LayoutParams.FILL_PARENT, 60 );
    			linearLayout.setLayoutParams( layoutParams );
    			linearLayout.setOrientation( LinearLayout.HORIZONTAL );
    			
    			SSID = new TextView( mContext );
    			// Each column takes a third of the screen width, e.g. 1920 px gives 640 px. This
    			// relies on calculateScreenSize having run in onCreate.
    			LinearLayout.LayoutParams SSIDLayoutParams = new LinearLayout.LayoutParams( mScreenWidth/3, LayoutParams.FILL_PARENT );
    			SSID.setLayoutParams( SSIDLayoutParams );
    			SSID.setTextSize( 24 );
    			// The ids 100, 200 and 300 are how a recycled row finds its three columns again in
    			// the else branch, so they must stay distinct within a row.
    			SSID.setId( 100 );
    			SSID.setSingleLine();
    			SSID.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL );
    			
    			frequency = new TextView( mContext );
    			LinearLayout.LayoutParams frequencyLayoutParams = new LinearLayout.LayoutParams( mScreenWidth/3, LayoutParams.FILL_PARENT );
    			frequency.setLayoutParams( frequencyLayoutParams );
    			frequency.setTextSize( 24 );
    			frequency.setId( 200 );
    			frequency.setSingleLine();
    			frequency.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
    			
    			level = new TextView( mContext );
    			LinearLayout.LayoutParams levelLayoutParams = new LinearLayout.LayoutParams( mScreenWidth/3, LayoutParams.FILL_PARENT );
    			level.setLayoutParams( levelLayoutParams );
    			level.setTextSize( 24 );
    			level.setId( 300 );
    			level.setSingleLine();
    			level.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
    			
    			linearLayout.addView( SSID );
    			linearLayout.addView( frequency );
    			linearLayout.addView( level );
    		}
    		else
    		{
    			linearLayout = (LinearLayout)convertView;
    			SSID         = (TextView)linearLayout.findViewById( 100 );
    			frequency    = (TextView)linearLayout.findViewById( 200 );
    			level        = (TextView)linearLayout.findViewById( 300 );
    		}
    		
    		SSID.setText( SSIDString );
    		frequency.setText( frequencyString );
    		level.setText( levelString );
    		return linearLayout;
		}
    	
    }
    
    
    /* This class is a Thread class to scan wifi, and get the scan result. */
    private class WifiScanThread extends Thread
    {
		public void run()
		{
			if( mWifiManager == null )
			{
				Logd.LOGD( getClass().getName(), "No WifiManager, Wifi Scan Failure!!!" );
				// if mWifiManager is null, send WIFI_SCAN_FAILURE message to handler.
				mHandler.sendEmptyMessage( WIFI_SCAN_FAILURE );
				
				return;
			}
			
			// scan wifi.
			mWifiManager.startScan();
			
		    ArrayList<ScanResult> al = null;
			
		    int count = 0;
		    // poll the wifi scan result up to 20 times.
			for( count = 0; count < 20; count++ )
			{
				// sleep 500 millisecond every time.
				try
				{
					Thread.sleep(500);
				}
				catch( InterruptedException e )
				{
					e.printStackTrace();
				}
				al = (ArrayList)mWifiManager.getScanResults();
				
				// If get wifi scan result, do not do again.
				if( al != null && al.size() > 0 )
				{
					break;
				}
			}

			// If al is null or al size is 0, get the wifi scan result failure.
			if( al == null || al.size() == 0 )
			{
				Logd.LOGD( getClass().getName(), "Size is 0, Wifi Scan Failure!!!" );
				// send WIFI_SCAN_FAILURE message to handler to present no access point for wifi scan.
				mHandler.sendEmptyMessage( WIFI_SCAN_FAILURE );
			}
			// If get the wifi scan result, display the SSID, frequency, level of each access point in mListView.
			else
			{
				// The results go to the handler, which fills mArrayList on the UI thread, where the
				// list on screen reads it.
				mHandler.obtainMessage( WIFI_SCAN_SUCCESS, al ).sendToTarget();
			}
		}
    }
    
}
