/*
 * Burns one HDCP key record from a key file into the device and moves the file's index to the next
 * record. The file is a series of 902-byte records followed by a 16-byte trailer. The constructor
 * opens the file and loads the trailer's count, index and CRC. burnHDCPKeyToNand then checks the
 * signature, the trailer CRC and that records remain. It writes the current record as two hex
 * strings to sysfs key nodes, then rewrites the trailer with the next index and a new CRC. It
 * returns null on success or an error message.
 */
package com.evrebex.setup.welcome;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class HDCPKeyHelper {

    /**
     * mCurrentindex is 1-based and names the next record to burn; mKeycount is the number of
     * records.
     */
    private int mKeycount;
    private int mCurrentindex;
    private int mCRC32;
    private int mNewCRC32;
    private String mKeyFilePath;
    private RandomAccessFile mRaf;

    /**
     * Checks the first 4 trailer bytes, at length minus 16, against the signature string; the
     * bytes are decoded with the platform default charset.
     */
    private boolean isLegalHDCPKeyFile() {
        try {
            mRaf.seek(mRaf.length() - 16);
            byte[] b = new byte[4];
            mRaf.readFully(b);

            String signCode = new String(b);
            return signCode.equals("CVTK");
        } catch (IOException e) {
            Log.e("HDCPKeyHelper", "isLegalHDCPKeyFile exception: " + e);
        }

        return false;
    }

    /**
     * Computes a CRC32 over the trailer's first 12 bytes (signature, count, index) and compares it
     * with the stored value. The int cast keeps the low 32 bits, which matches the signed int that
     * readInt returns.
     */
    private boolean checkCRC32() {
        try {
            mRaf.seek(mRaf.length() - 16);
            byte[] b = new byte[12];
            mRaf.readFully(b);

            CRC32 crc = new CRC32();
            crc.update(b);

            return mCRC32 == (int) crc.getValue();
        } catch (IOException e) {
            Log.e("HDCPKeyHelper", "checkCRC32 exception: " + e);
        }

        return false;
    }

    /**
     * Because the index is 1-based, a count of 100 makes index 100 the last usable record and 101
     * mean no keys are left.
     */
    private boolean hasKeys() {
        return mCurrentindex <= mKeycount;
    }

    /**
     * Rebuilds the 12 checked bytes with the updated index, big-endian like readInt and writeInt,
     * so checkCRC32 accepts the file on the next run.
     */
    private void calculateNewCRC32() {
        byte[] b = new byte[12];
        b[0] = 'C';
        b[1] = 'V';
        b[2] = 'T';
        b[3] = 'K';
        b[4] = (byte) ((mKeycount >> 24) & 0xFF);
        b[5] = (byte) ((mKeycount >> 16) & 0xFF);
        b[6] = (byte) ((mKeycount >> 8) & 0xFF);
        b[7] = (byte) (mKeycount & 0xFF);
        b[8] = (byte) ((mCurrentindex >> 24) & 0xFF);
        b[9] = (byte) ((mCurrentindex >> 16) & 0xFF);
        b[10] = (byte) ((mCurrentindex >> 8) & 0xFF);
        b[11] = (byte) (mCurrentindex & 0xFF);

        CRC32 crc = new CRC32();
        crc.update(b);

        mNewCRC32 = (int) crc.getValue();
        Log.d("HDCPKeyHelper", "new CRC32: " + mNewCRC32);
    }

    // The file ends with a 16-byte trailer: "CVTK", key count, current index, CRC32
    private void loadKeyFile() {
        try {
            // readInt is big-endian; if reading fails, the fields that have not been read stay 0.
            mRaf.seek(mRaf.length() - 4);
            mCRC32 = mRaf.readInt();

            mRaf.seek(mRaf.length() - 8);
            mCurrentindex = mRaf.readInt();

            mRaf.seek(mRaf.length() - 12);
            mKeycount = mRaf.readInt();

            Log.d("HDCPKeyHelper", "CRC32: " + mCRC32 + " Currentindex: "
                    + mCurrentindex + " Keycount: " + mKeycount);
        } catch (IOException e) {
            Log.e("HDCPKeyHelper", "loadKeyFile exception: " + e);
        }
    }

    /**
     * Writes the whole string; the values are ASCII key names or hex, so char count equals byte
     * count.
     */
    private boolean writeSysFile(String contentString, String filePathString) {
        try (FileOutputStream sysFile = new FileOutputStream(filePathString)) {
            sysFile.write(contentString.getBytes(), 0, contentString.length());
            return true;
        } catch (Exception e) {
            Log.e("HDCPKeyHelper", "writeSysFile exception: " + e);
        }
        return false;
    }

    /**
     * Opens a second handle on the same path and rewrites only the last 8 bytes (index and CRC);
     * the signature and count stay as they were.
     */
    private void writeKeyFile() {
        try (RandomAccessFile raf = new RandomAccessFile(mKeyFilePath, "rw")) {
            raf.seek(raf.length() - 8);
            raf.writeInt(mCurrentindex);
            raf.writeInt(mNewCRC32);
        } catch (IOException e) {
            Log.e("HDCPKeyHelper", "writeKeyFile exception: " + e);
        }
    }

    public HDCPKeyHelper(String keyFilePath) {
        try {
            mKeyFilePath = keyFilePath;
            mRaf = new RandomAccessFile(keyFilePath, "rw");
            loadKeyFile();
        } catch (FileNotFoundException | NullPointerException e) {
            // A missing or unopenable file (or no path at all) leaves mRaf null.
            Log.e("HDCPKeyHelper", "init exception: " + e);
        }
    }

    public String burnHDCPKeyToNand() {
        if (mRaf == null) {
            return "无法正常获取HDCP Key！";
        }

        if (!isLegalHDCPKeyFile()) {
            return "不是合法的HDCP Key文件";
        }

        if (!checkCRC32()) {
            return "CRC32校验不通过";
        }

        if (!hasKeys()) {
            return "无可用HDCP Key，请更换HDCP Key文件";
        }

        byte[] b = null;
        try {
            // The record of the current index (from 1, 902 bytes each): bytes 0 to 3 are skipped.
            // Bytes 4 to 39 (36 bytes, 72 hex characters) form hdcp2lc128, and bytes 40 to 901
            // (862 bytes, 1724 hex characters) form hdcp2key.
            b = new byte[902];
            // Record offset example: index 3 gives 2 times 902 = 1804; the long multiply keeps
            // large offsets from overflowing.
            mRaf.seek((mCurrentindex - 1) * 902L);
            mRaf.readFully(b);
        } catch (IOException e) {
            Log.e("HDCPKeyHelper", "burnHDCPKeyToNand exception: " + e);
            return "无法正常获取HDCP Key！";
        }

        StringBuilder sb = new StringBuilder();
        String str = null;

        // Each byte becomes two lowercase hex digits, with a leading zero added, so 0x0A gives
        // "0a".
        for (int index = 4; index <= 39; index++) {
            str = Integer.toHexString(b[index] & 0xff);
            if (str.length() == 1) {
                str = "0" + str;
            }
            sb.append(str);
        }
        String hdcp2lc128 = sb.toString();

        sb.delete(0, sb.length());
        for (int index = 40; index < 902; index++) {
            str = Integer.toHexString(b[index] & 0xff);
            if (str.length() == 1) {
                str = "0" + str;
            }
            sb.append(str);
        }
        String hdcp2key = sb.toString();

        // Each key name is written before its value; the first failed write stops the sequence,
        // and the index is not advanced.
        if (!writeSysFile("hdcp2lc128", "/sys/class/aml_keys/aml_keys/key_name")
                || !writeSysFile(hdcp2lc128, "/sys/class/aml_keys/aml_keys/key_write")
                || !writeSysFile("hdcp2key", "/sys/class/aml_keys/aml_keys/key_name")
                || !writeSysFile(hdcp2key, "/sys/class/aml_keys/aml_keys/key_write")) {
            return "无法写入HDCP Key！";
        }

        // The index advances only once both keys are written.
        mCurrentindex++;
        calculateNewCRC32();
        writeKeyFile();

        return null;
    }

}
