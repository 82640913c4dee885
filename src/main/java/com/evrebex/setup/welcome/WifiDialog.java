/*
 * Builds its form in the constructor: for a new network an SSID field and a security spinner come
 * first, followed by identity and password fields. showFields sets the visibility of those fields
 * from the security code, which getSecurity reads from the spinner or from the access point.
 * getConfig turns the typed values into a WifiConfiguration, and requireKeyStore checks a
 * configuration's enterprise certificates.
 */
package com.evrebex.setup.welcome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiEnterpriseConfig;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Asks for a network's password (and identity for EAP) before connecting, or for SSID and
 * security when accessPoint is null ("add network"). Every button goes to the listener.
 */
public class WifiDialog extends AlertDialog {
	/**
	 * Chooses Save or Connect as the positive button's label; it is public so the listener can
	 * read it.
	 */
	public final boolean edit;
	private final AccessPoint mAccessPoint;
	private final LinearLayout mLayout;
	private EditText mSsid;
	private Spinner mSecurity;
	private final TextView mIdentityLabel;
	private final EditText mIdentity;
	private final TextView mPasswordLabel;
	private final EditText mPassword;

	public WifiDialog(Context context, DialogInterface.OnClickListener listener, AccessPoint accessPoint, boolean edit) {
		super(context);
		this.edit = edit;
		mAccessPoint = accessPoint;
		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		mLayout.setPadding(pad, pad, pad, pad);
		if (accessPoint == null) {
			setTitle(R.string.wifi_add_network);
			addLabel("SSID");
			mSsid = new EditText(context);
			mSsid.setSingleLine();
			mLayout.addView(mSsid);
			addLabel("Security");
			mSecurity = new Spinner(context);
			// Positions are the AccessPoint security codes: 0 open, 1 WEP, 2 PSK, 3 EAP.
			mSecurity.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item,
					new String[] {"Open", "WEP", "WPA/WPA2 PSK", "802.1x EAP"}));
			mSecurity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// Re-runs showFields on every spinner change, so the visible fields always match
				// the chosen code.
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					showFields(position);
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			mLayout.addView(mSecurity);
		} else {
			setTitle(accessPoint.mSsid);
		}
		mIdentityLabel = addLabel("Identity");
		mIdentity = new EditText(context);
		mIdentity.setSingleLine();
		mLayout.addView(mIdentity);
		mPasswordLabel = addLabel("Password");
		mPassword = new EditText(context);
		mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mLayout.addView(mPassword);
		// Runs after both field pairs exist; for a new network the spinner starts at 0, which
		// hides identity and password until another security is picked.
		showFields(getSecurity());
		setView(mLayout);
		setButton(BUTTON_POSITIVE, edit ? "Save" : "Connect", listener);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), listener);
		// Forget appears only for a saved network, one whose network id is not -1.
		if (accessPoint != null && accessPoint.mNetworkId != -1) {
			setButton(BUTTON_NEUTRAL, "Forget", listener);
		}
	}

	private TextView addLabel(String text) {
		TextView label = new TextView(getContext());
		label.setText(text);
		mLayout.addView(label);
		return label;
	}

	private void showFields(int security) {
		// Identity shows only for code 3 (EAP), the password for every code but 0 (open).
		int identity = security == 3 ? View.VISIBLE : View.GONE;
		int password = security != 0 ? View.VISIBLE : View.GONE;
		mIdentityLabel.setVisibility(identity);
		mIdentity.setVisibility(identity);
		mPasswordLabel.setVisibility(password);
		mPassword.setVisibility(password);
	}

	private int getSecurity() {
		return mAccessPoint == null ? mSecurity.getSelectedItemPosition() : mAccessPoint.mSecurity;
	}

	/**
	 * Returns null for a saved network left as it is (it is connected as saved), otherwise the
	 * configuration typed in.
	 */
	public WifiConfiguration getConfig() {
		String identity = mIdentity.getText().toString();
		String password = mPassword.getText().toString();
		// A saved network with both fields empty keeps its stored settings; for a saved open
		// network both fields are hidden and empty, so this always returns null.
		if (mAccessPoint != null && mAccessPoint.mNetworkId != -1 && identity.isEmpty() && password.isEmpty()) {
			return null;
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = AccessPoint.convertToQuotedString(mAccessPoint == null ? mSsid.getText().toString() : mAccessPoint.mSsid);
		// -1 marks a network not yet saved, the same test the constructor uses for Forget.
		config.networkId = mAccessPoint == null ? -1 : mAccessPoint.mNetworkId;
		switch (getSecurity()) {
		case 0:
			config.allowedKeyManagement.set(KeyMgmt.NONE);
			break;
		case 1:
			// WEP keeps key management NONE and puts the password in key slot 0.
			config.allowedKeyManagement.set(KeyMgmt.NONE);
			config.wepKeys[0] = AccessPoint.convertToQuotedString(password);
			break;
		case 2:
			config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			config.preSharedKey = AccessPoint.convertToQuotedString(password);
			break;
		// Code 3 and any other code land here, enabling both WPA_EAP and IEEE8021X and storing the
		// typed identity and password.
		default:
			config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
			config.enterpriseConfig.setIdentity(identity);
			config.enterpriseConfig.setPassword(password);
			break;
		}
		return config;
	}

	/** True when the configuration's enterprise settings name a CA or client certificate. */
	public static boolean requireKeyStore(WifiConfiguration config) {
		if (config == null) {
			return false;
		}
		WifiEnterpriseConfig enterprise = config.enterpriseConfig;
		String[] caAliases = enterprise.getCaCertificateAliases();
		String client = enterprise.getClientCertificateAlias();
		// True when any CA alias exists or the client alias is non-empty; a null configuration
		// gives false.
		return (caAliases != null && caAliases.length > 0) || (client != null && !client.isEmpty());
	}
}
