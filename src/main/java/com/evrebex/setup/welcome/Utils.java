/*
 * Static helpers that read device identity values and feature flags. The MAC address is read from
 * an efuse sysfs file. MAC, serial number and HDCP key are read from the aml_keys nodes by first
 * writing a key name to key_name and then reading key_read, so the write must come before the
 * read. The serial number is stored as hex text and decoded by hexToDecString. Other helpers find
 * an HDCP key file on USB storage and read boolean system properties. The readers log failures and
 * return null or false instead of throwing.
 */
package com.evrebex.setup.welcome;

import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Utils {
    /**
     * 获取以太网mac地址，并将其转换成大写字母
     * @return 以太网mac地址
     */
    public static String getEthernetMacAddress(){
        String macStr = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/class/efuse/mac")));
            String line = reader.readLine();
            // A missing line or the all-zero address yields null; otherwise the value is
            // upper-cased, e.g. "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF".
            if(line != null && !line.equalsIgnoreCase("00:00:00:00:00:00")){
                macStr = line.toUpperCase();
            }
        } catch (Exception e) {
            Log.e("getEthernetMacAddress", e.toString());
        } finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("getEthernetMacAddress", e.toString());
                }
            }
        }
        return macStr;
    }

    /**
     * 从NAND flash中读取Mac地址
     * @return mac地址
     */
    public static String getEthernetMacAddressFromNand(){
        String mac = null;
        FileOutputStream fos = null;
        BufferedReader reader = null;
        try {
            fos = new FileOutputStream("/sys/class/aml_keys/aml_keys/key_name");
            String keyName = "mac";
            // Selects which key the driver exposes; the read from key_read below returns the value
            // for this name.
            fos.write(keyName.getBytes(), 0, keyName.length());
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/class/aml_keys/aml_keys/key_read")));
            String mac12 = reader.readLine();
            // Only a 12-character value is accepted and split into colon-separated pairs, e.g.
            // "001122aabbcc" becomes "00:11:22:aa:bb:cc"; case is kept as read, unlike
            // getEthernetMacAddress.
            if(mac12 != null && !"".equals(mac12) && mac12.length() == 12){
                mac = mac12.substring(0, 2) + ":" + mac12.substring(2, 4) + ":" + mac12.substring(4, 6)
                        + ":" + mac12.substring(6, 8) + ":" + mac12.substring(8, 10) + ":" + mac12.substring(10, 12);
            }
        } catch (FileNotFoundException e) {
            Log.e("getEthernetMacAddressFromNand", e.toString());
        } catch (IOException e) {
            Log.e("getEthernetMacAddressFromNand", e.toString());
        } catch (Exception e) {
            Log.e("getEthernetMacAddressFromNand", e.toString());
        } finally {
            try {
                if(fos != null){
                    fos.close();
                }
                if(reader != null){
                    reader.close();
                }
            } catch (IOException e) {
                Log.e("getEthernetMacAddressFromNand", e.toString());
            }
        }
        return mac;
    }

    /**
     * to convert a ASCII string to a Hex string
     *
     * @param s
     * @return Hex
     */
    public static String stringToHex(String s) {
        String str = "";
        for (int i = 0; i < s.length(); i++) {
            // Each char's code is written in hex without zero padding, e.g. "Ab" gives "4162",
            // while a code below 0x10 gives a single digit.
            int ch = s.charAt(i);
            String hex = Integer.toHexString(ch);
            str = str + hex;
        }
        return str;
    }

    /**
     * to convert a Hex string to a ASCII string
     *
     * @param hexString
     * @return ASCII string
     */
    public static String hexToDecString(String hexString) {
        String result = null;
        // Needs a non-empty, even-length string; anything else returns null.
        if(hexString != null && !"".equals(hexString)
                && hexString.length() >= 2 && hexString.length() % 2 == 0){
            char[] chars = new char[hexString.length() / 2];
            for (int i = 0, j = 0; i < hexString.length(); i += 2, j++) {
                // Each two-digit pair is parsed in base 16 and becomes one char; a non-hex pair
                // throws NumberFormatException to the caller.
                chars[j] = (char) Integer.parseInt(hexString.substring(i, i + 2), 16);
            }
            // The result is upper-cased, e.g. "6162" gives "AB".
            result = String.valueOf(chars).toUpperCase();
        }
        return result;
    }

    /**
     * 获取板子的UID
     * @return board uid
     */
    public static String getSerialNumber(){
        String result = null;
        FileOutputStream fos = null;
        BufferedReader reader = null;
        try {
            fos = new FileOutputStream("/sys/class/aml_keys/aml_keys/key_name");
            String keyName = "serial_number";
            fos.write(keyName.getBytes(), 0, keyName.length());
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/class/aml_keys/aml_keys/key_read")));
            String hexStr = reader.readLine();
            // Accepts even lengths from 2 to 64 hex digits, so the decoded serial is 1 to 32
            // characters.
            if(hexStr != null && !"".equals(hexStr) && hexStr.length() > 1 && hexStr.length() < 65 && hexStr.length() % 2 == 0){
                result = hexToDecString(hexStr);
            }
        } catch (FileNotFoundException e) {
            Log.e("getSerialNumber", e.toString());
        } catch (IOException e) {
            Log.e("getSerialNumber", e.toString());
        } catch (Exception e) {
            Log.e("getSerialNumber", e.toString());
        } finally {
            try {
                if(fos != null){
                    fos.close();
                }
                if(reader != null){
                    reader.close();
                }
            } catch (IOException e) {
                Log.e("getSerialNumber", e.toString());
            }
        }
        return result;
    }

    /**
     * 获取HDCP key文件
     * @return path of the first "cvt_hdcpkey/cvt_hdcp_key.bin" found under the USB root directories, or null
     */
    public static String getHDCPKeyFilePath(){
        String result = null;
        try {
            // The property names a directory whose entries are scanned as USB roots.
            String usbRootDir = SystemProperties.get("ro.cvte.root.usb");
            File fusb = new File(usbRootDir);
            // listFiles returns null when the path is not a readable directory; the resulting
            // NullPointerException is caught below and yields null.
            File[] usbs = fusb.listFiles();
            if(usbs.length != 0) {
                // The first root holding the key file wins, in the order listFiles returns them.
                for(File usb : usbs) {
                    String hdkeyPath = usb.getAbsolutePath() + "/cvt_hdcpkey/cvt_hdcp_key.bin";
                    if(new File(hdkeyPath).exists()) {
                        result = hdkeyPath;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            result = null;
            Log.e("Welcome", e.toString());
        }
        return result;
    }

    /**
     * 校验是否存在HDCPkey
     * @return true or false
     */
    public static boolean hasHDCPKey(){
        boolean result = false;
        FileOutputStream fos = null;
        BufferedReader reader = null;
        String hdcp2key = null;
        try {
            fos = new FileOutputStream("/sys/class/aml_keys/aml_keys/key_name");
            String keyName = "hdcp2key";
            // Same key_name then key_read handshake as the MAC and serial readers, here for the
            // hdcp2key entry.
            fos.write(keyName.getBytes(), 0, keyName.length());
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/class/aml_keys/aml_keys/key_read")));
            // Only IOException is caught here; any other exception reaches the caller.
            hdcp2key = reader.readLine();
        } catch (IOException e) {
            Log.e("getHDCP2KeyFromNand", e.toString());
        } finally {
            try {
                if(fos != null){
                    fos.close();
                }
                if(reader != null){
                    reader.close();
                }
            } catch (IOException e) {
                Log.e("getHDCP2KeyFromNand", e.toString());
                // a failed close counts as no key
                return result;
            }
        }
        // A null, empty or whitespace-only value counts as no key.
        if(hdcp2key != null && !"".equals(hdcp2key.trim())){
            result = true;
        }
        return result;
    }

    /**
     * 是否是dongle项目
     */
    public static boolean isDongle(){
        // Each flag defaults to false when its system property is unset.
        return SystemProperties.getBoolean("cvte.is.dongle", false);
    }

    /**
     * 是否支持以太网
     */
    public static boolean hwHasEthernet(){
        return SystemProperties.getBoolean("hw.hasethernet", false);
    }

    /**
     * 是否支持蓝牙
     */
    public static boolean hwHasBluetooth() {
        return SystemProperties.getBoolean("cvte.support.bluetooth", false);
    }
}
