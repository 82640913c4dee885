/*
 * Factory screen that takes an Ethernet MAC typed one key at a time, checks it has the form
 * XX:XX:XX:XX:XX:XX, and writes it into eFuse with an external tool before moving on to
 * WifiTestActivity. mHasEthernatMAC is the shared gate: onStart sets it when the board already
 * reports a MAC, onResume then jumps straight to the Wi-Fi test, and onKeyDown stops collecting
 * input. Each burn attempt sets it, whether it succeeds or fails. Typing restarts whenever keys
 * come from a different input device.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class BurnEFuseActivity extends Activity{
	private TextView textView = null;
	private TextView mInputTextView = null;
	private TextView mBaordTextView = null;
	/**
	 * Set by any key outside the accepted set; the next Enter then discards the input instead of
	 * checking it.
	 */
	private boolean mErrorHappened = false;
	private boolean mHasEthernatMAC = false;
	private String ethernetMAC = "";
	private String mDeviceName = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
        // When this system property is true, the Latin IME becomes the default input method before
        // the screen is shown.
        boolean default_input = SystemProperties.getBoolean("cvt_sw_inputmethod_latin", false);
        if (default_input) {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
        }
	    setContentView(R.layout.burn_mac_activity);
	    textView = (TextView)findViewById(R.id.burn_ethernet_mac);
	    mInputTextView = (TextView)findViewById(R.id.input_ethernet_mac);
	    mBaordTextView = (TextView)findViewById(R.id.board_ethernet_mac);
	}
	
	@Override
	protected void onStart()
	{
		String mac = Utils.getEthernetMacAddress();
		mInputTextView.setText("  ");
		mBaordTextView.setText("  ");
		if(mac != null) {
			textView.setText(getResources().getString(R.string.burn_ethernet_mac_exist));
			mBaordTextView.setText("BoardMac=" + mac);
			mHasEthernatMAC = true;
		}
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		if(mHasEthernatMAC) {
			startActivity(new Intent(this, WifiTestActivity.class));
			finish();
		}
		super.onResume();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    // Finishing on stop keeps this screen from reappearing when the user navigates back.
	    finish();
	}
	
	private void writeSysFile(String cmd, String fileName) {
	    try (FileOutputStream localFile = new FileOutputStream(fileName)) {
	        byte[] command_buffer = cmd.getBytes();
	        // The length comes from the string rather than the byte array; the two match for the
	        // ASCII values passed here. Write failures are only logged.
	        localFile.write(command_buffer, 0, cmd.length());
	    } catch (Exception e) {
	        Log.e("writeSysFile","Can not write sys file!" + e);
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(mHasEthernatMAC) {
			return super.onKeyDown(keyCode, event);
		}
		
		// Back is swallowed so the screen cannot be left until a MAC exists.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		
		InputDevice inputSource = null;
		String deviceName = "";
		try {
		    inputSource = InputDevice.getDevice(event.getDeviceId());
		    deviceName = inputSource.getName();
		} catch(Exception e) {
			inputSource = null;
		}
		
		// Keys from this IR remote device skip MAC entry entirely.
		if(deviceName.equals("cvt_iptv_ir_decoder")) {
		    Log.d("BurnEFuseActivity", "Roger: the IR RC device, ignore it.");
		    return super.onKeyDown(keyCode, event);
		}
		
		Log.d("BurnEFuseActivity", "KEY CODE:" + keyCode);
		if(!deviceName.equals(mDeviceName)) {
			mDeviceName = deviceName;
			ethernetMAC = "";
			Log.d("BurnEFuseActivity", "Input deivce changed, restart it.");
		}
		
		if((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) 
				|| (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_F)) {
		    // A colon is added before every third character, so "AB" becomes "AB:" and then "AB:C"
		    // on the next hex key.
		    if(ethernetMAC.length() % 3 == 2)
		        ethernetMAC += ":";
		    
		    // Input stops growing at 20 characters; anything longer than 17 then fails the length
		    // check on Enter.
		    if(ethernetMAC.length() < 20) {
		    	if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
		    		ethernetMAC += "0123456789".charAt(keyCode - KeyEvent.KEYCODE_0);
		    	else
		    		ethernetMAC += "ABCDEF".charAt(keyCode - KeyEvent.KEYCODE_A);
		    	mInputTextView.setText("InputMac=" + ethernetMAC);
		    }
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER | keyCode == KeyEvent.KEYCODE_ENTER) {
		    if(mErrorHappened) {
		    	mErrorHappened = false;
		    	ethernetMAC = "";
		    } else {
		        // Positions 0 and 1 of each three-character group must be 0 to 9 or A to F, and
		        // position 2 must be ':'. Any mismatch clears the input, which then fails the
		        // length-17 check below.
		        for(int i = 0; i < ethernetMAC.length(); i = i + 3) {
		        	if((ethernetMAC.charAt(i) < '0' || ethernetMAC.charAt(i) > '9') 
		        			&& (ethernetMAC.charAt(i) < 'A' || ethernetMAC.charAt(i) > 'F')) {
		        	    ethernetMAC = "";
                        break;
		        	}
		        }
		        
		        for(int i = 1; i < ethernetMAC.length(); i = i + 3) {
                    if((ethernetMAC.charAt(i) < '0' || ethernetMAC.charAt(i) > '9') 
                            && (ethernetMAC.charAt(i) < 'A' || ethernetMAC.charAt(i) > 'F')) {
                        ethernetMAC = "";
                        break;
                    }
                }
		        
		        for(int i = 2; i < ethernetMAC.length(); i = i + 3) {
                    if(ethernetMAC.charAt(i) != ':') {
                        ethernetMAC = "";
                        break;
                    }
                }
		    }
		    
		    if(ethernetMAC.length() == 17) {
                // The board MAC is read again right before burning, so a MAC that appeared since
                // onStart is not written a second time.
                String mac = Utils.getEthernetMacAddress();
                if(mac != null) {
                    textView.setText(getResources().getString(R.string.burn_ethernet_mac_exist));
                    mHasEthernatMAC = true;
                    ethernetMAC = "";
                    mBaordTextView.setText("BoardMac=" + mac);
                } else {
                    Process p = null;
                    try 
		            { 
			            Log.d("BurnEFuseActivity", "START BURN ETHERNET MAC:" + ethernetMAC);
			            // eFuse writing is unlocked only for the tool run and set back to "0"
			            // once it ends, in the finally block, even when the run fails.
			            writeSysFile("cvt_enable", "/sys/class/efuse/enable");
			            p = Runtime.getRuntime().exec("/system/xbin/efuse_tool -m -W " +ethernetMAC); 
			            // Waits for the tool to exit before reading its output, which is only
			            // logged.
			            p.waitFor(); 
			            final BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream())); 
			            String line = ""; 
			            while ((line = reader.readLine()) != null) {
				            Log.d("BurnEFuseActivity", line); 
			            }
		            }
		            catch (final InterruptedException e) { 
			            Log.e("BurnEFuseActivity", "InterruptedException", e); 
		            } 
			        catch (final IOException e) { 
		        	    Log.e("BurnEFuseActivity", "IOException", e); 
		            }
			        catch (final SecurityException e) {
			            Log.e("BurnEFuseActivity", "SecurityException", e); 
		            }
			        finally { 
			            writeSysFile("0", "/sys/class/efuse/enable");
			            if (p != null) {
			                p.destroy(); 
			            }
		            }
                    
			        // Success is judged only by reading the board MAC back; for example,
			        // aa:bb:cc:dd:ee:ff matches typed AA:BB:CC:DD:EE:FF because case is ignored.
			        mac = Utils.getEthernetMacAddress();
			        if(mac != null) {
                        if(mac.equalsIgnoreCase(ethernetMAC)) {
                            textView.setText(getResources().getString(R.string.burn_ethernet_mac_success));
                            mHasEthernatMAC = true;
                            startActivity(new Intent(this, WifiTestActivity.class));
                            finish();
                        } else {
                            textView.setText(getResources().getString(R.string.burn_ethernet_mac_error));
                            mHasEthernatMAC = true;
                            ethernetMAC = "";
                        }
                        mBaordTextView.setText("BoardMac=" + mac);
			        } else {
			        	ethernetMAC = "";
			            textView.setText(getResources().getString(R.string.burn_ethernet_mac_error));
                        // No MAC could be read back, so zeros are shown in its place.
                        mBaordTextView.setText("BoardMac=00:00:00:00:00:00");
			        	mHasEthernatMAC = true;
			        }
			    }
		    } else {
		    	ethernetMAC = "";
		    	textView.setText(getResources().getString(R.string.scan_ethernet_mac_error));
		    	mInputTextView.setText("InputMac=" + ethernetMAC);
		    }
		} else if(keyCode == KeyEvent.KEYCODE_DEL) {
			// Deleting also removes a colon left at the end, so "AB:C" becomes "AB".
			if(ethernetMAC.length() > 1) {
				ethernetMAC = ethernetMAC.substring(0, ethernetMAC.length() - 1);
				if(ethernetMAC.charAt(ethernetMAC.length() - 1) == ':')
					ethernetMAC = ethernetMAC.substring(0, ethernetMAC.length() - 1);
			} else {
				ethernetMAC = "";
			}
			mInputTextView.setText("InputMac=" + ethernetMAC);
		} else if(keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT
				|| keyCode == KeyEvent.KEYCODE_CAPS_LOCK || keyCode == KeyEvent.KEYCODE_NUM_LOCK) {
			// shift, caps lock and num lock keys are ignored
		} else {
			mErrorHappened = true;
		}
			
		return super.onKeyDown(keyCode, event);
	}
}
