/*
 * Lets the user enter a static IPv4 setup for the wired interface and applies it through
 * EthernetManager. onCreate links four address fields and the Done button into a focus chain and
 * fills the fields from the saved config or defaults. Done checks the cable, builds a manual
 * EthernetDevInfo for the first device, enables Ethernet if needed and opens NetworkState with the
 * outcome.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.content.Intent;
import android.net.ethernet.EthernetDevInfo;
import android.net.ethernet.EthernetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evrebex.setup.welcome.CVWidget.CVIPEdit;

public class NetworkWiredManually extends Activity {

	private EthernetManager mEthernetManager;
	private CVIPEdit mIpAddress;
	private CVIPEdit mSubnetMask;
	private CVIPEdit mDNSServer;
	private CVIPEdit mDefaultGateway;
	private Button mDoneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_wired_manually);

		mEthernetManager = (EthernetManager) getSystemService("ethernet");

		findViewsById();
		setDefaultConfig();
		mIpAddress.requestFocus();
	}

	/**
	 * Focus runs IP, mask, DNS, gateway, Done, and each field also knows the one before it for
	 * moving back.
	 */
	protected void findViewsById() {
		mIpAddress = (CVIPEdit) findViewById(R.id.wired_ip_address);
		mSubnetMask = (CVIPEdit) findViewById(R.id.wired_subnet_mask);
		mIpAddress.setNextFocusView(mSubnetMask);
		mSubnetMask.setPreviousFocusView(mIpAddress);
		mDNSServer = (CVIPEdit) findViewById(R.id.wired_dns_address);
		mSubnetMask.setNextFocusView(mDNSServer);
		mDNSServer.setPreviousFocusView(mSubnetMask);
		mDefaultGateway = (CVIPEdit) findViewById(R.id.wired_default_gateway);
		mDNSServer.setNextFocusView(mDefaultGateway);
		mDefaultGateway.setPreviousFocusView(mDNSServer);
		mDoneButton = (Button)findViewById(R.id.wired_done);
		mDefaultGateway.setNextFocusView(mDoneButton);
		mDoneButton.setOnClickListener(mOnClickListener);
		mDoneButton.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = true;
				// Focus moves on key up; the matching key down is consumed so the default focus
				// search does not move first.
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_UP){					
					mDefaultGateway.setFocus();
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {  
					// consume the key down so focus moves only on key up
				} else {
					handled = false;
				}
				return handled;
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen ends it, so returning goes through onCreate and reloads the config.
		finish();
	}

	protected void setDefaultConfig() {
		// A saved config restores all four fields; otherwise only the IP and mask get defaults,
		// the mask being 255.255.255.0.
		if (mEthernetManager.isEthConfigured()) {
			EthernetDevInfo info = mEthernetManager.getSavedEthConfig();
			mIpAddress.setDefaultAddress(info.getIpAddress());
			mSubnetMask.setDefaultAddress(info.getNetMask());
			mDNSServer.setDefaultAddress(info.getDnsAddr());
			mDefaultGateway.setDefaultAddress(info.getRouteAddr());
		} else {
			//Sets default IP. 
			mIpAddress.setDefaultAddress(0, -1, -1, -1);
			//sets default subnet mask.
			mSubnetMask.setDefaultAddress(255, 255, 255, 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key not handled by a focused view is consumed here, so the default handling, back
		// included, never runs.
		return true;
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!mEthernetManager.isEthCablePlugIn()) {
				Toast.makeText(NetworkWiredManually.this, R.string.notice_eth_plug_in, Toast.LENGTH_SHORT)
						.show();
			} else {
				EthernetDevInfo ethInfo = new EthernetDevInfo();
				String[] deviceList = mEthernetManager.getDeviceNameList();
				// The first name in the device list is taken as the interface.
				ethInfo.setIfName(deviceList[0]);
				ethInfo.setConnectMode("manual");
				ethInfo.setIpAddress(mIpAddress.getAddress());
				ethInfo.setRouteAddr(mDefaultGateway.getAddress());
				ethInfo.setDnsAddr(mDNSServer.getAddress());
				ethInfo.setNetMask(mSubnetMask.getAddress());
				try {
					mEthernetManager.updateEthDevInfo(ethInfo);
					if (mEthernetManager.getEthState() != EthernetManager.ETH_STATE_ENABLED) {
						mEthernetManager.setEthEnabled(true);
					}
				Intent intent = new Intent(NetworkWiredManually.this, NetworkState.class);
				// The state is read again after any enable call, so the extra reflects the result.
				intent.putExtra("network_state_successful", mEthernetManager.getEthState() == EthernetManager.ETH_STATE_ENABLED);
				intent.putExtra("network_is_wired", true);
				startActivity(intent);
				finish();
				}catch(Exception e){
					// A failed update is only logged and the screen stays open.
					Log.e("NetworkWiredManually", "line@81", e);
				}
			}
		}
	};
}
