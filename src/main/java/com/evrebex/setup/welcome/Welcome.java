/*
 * Serves as the first setup screen and as a gate for factory steps. On each resume it checks
 * device identity data and flag files on USB volumes, and may hand off to a serial-number,
 * Ethernet MAC or HDCP key burning screen. It then plays an aging-test video once and opens
 * privacy settings. Key presses drive two typed codes that open factory or system-tool screens.
 * The right-bracket key looks for a test config naming a video, which is either played in place or
 * copied to /data on a worker thread, with progress shown in a dialog through a Handler.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The Start button leads to the language picker; the rest of the flow is driven by onResume and
 * key presses.
 */
public class Welcome extends Activity implements View.OnClickListener {

    /**
     * Count of FACTORY_CODE keys matched in a row; onKeyDown resets it to 0 on any mismatch and
     * after the code completes.
     */
    private int mKeycodeStackIndex = 0;
    private static final int[] FACTORY_CODE = new int[] {
        KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_1,
        KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_4,
        KeyEvent.KEYCODE_7
    };

    /**
     * Tracked separately from the factory code, so a single key press can advance both sequences.
     */
    private int mSystemToolcodeStackIndex = 0;
    private static final int[] SYSTEM_TOOL_CODE = new int[] {
        KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_3,
        KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_6,
        KeyEvent.KEYCODE_9
    };

    /**
     * Directory whose children are the mounted USB volumes; each child is searched for flag files.
     * Both roots are read once, when the class loads.
     */
    private static final String USB_ROOT_DIR = SystemProperties.get("ro.cvte.root.usb");
    private static final String EXTERNAL_SD_ROOT_DIR = SystemProperties.get("ro.cvte.root.external_sd");

    /**
     * The first line of this config holds the path of the video to test. The config is looked for
     * directly in each search directory, and a second copy is looked for in that directory's
     * cvt_test subfolder.
     */
    private static final String TEST_VIDEO_CONFIG_NAME = "cvt_aging_test_for_factory.cvt";
    /**
     * Default copy target; onKeyDown also uses its existence to choose the Wi-Fi test over app
     * copying.
     */
    private static final String DEFAULT_COPY_VIDEO_PATH = "/data/factory_test.mkv";
    /**
     * Number of aging plays after which ReturnToSettings opens settings.
     */
    private static final int AGING_TIMES = 1;

    /**
     * Set by checkIfFileExited: the video path read from the config, and the config's own path.
     */
    private String mOriginalVideoPath;
    private String mOriginalConfigPath;

    /**
     * The cvt_test config path for the last directory searched; if it exists, the video is copied
     * instead of played in place.
     */
    private String mNewConfigPath;
    /**
     * checkIfFileExited replaces this with /data/ plus the source video's name; for example,
     * /media/sda1/x.mkv gives /data/x.mkv.
     */
    private String mNewVideoPath = DEFAULT_COPY_VIDEO_PATH;

    /**
     * Static, so it survives new instances in the same process: 0 means not yet played, 1 means
     * played once, 2 means settings already opened.
     */
    static private int mAgingTimes = 0;
    /**
     * Static and appended to on every onCreate without being cleared, so a recreated activity
     * repeats entries; search order is /data, the external SD root, then each USB volume.
     */
    private static ArrayList<String> videoDirectories = new ArrayList<String>();
    
    /**
     * Supplied by the launching intent; when true, the force flag alone no longer sends the user
     * back to serial-number burning.
     */
    private boolean mIsBurnedSerialNum = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);
        Button startButton = (Button) findViewById(R.id.start);
        startButton.setOnClickListener(this);
        
        // The search list is built only here, so USB sticks inserted later are not searched until
        // the activity is created again.
        setVideoDirectory();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mIsBurnedSerialNum = bundle.getBoolean("IS_BURNED_SERIAL_NUM",
                    false);
        }
    }

    /**
     * 0: no burning, 1: burn to eFuse, 2: burn to NAND, 3: both flag files found
     */
    private int getBurnEthMACMethod() {
        // The do/while(false) lets each early exit break out to the single return.
        int returnValue = 0;
        do {
            // MAC burning is only considered when the hardware has Ethernet, unless a system
            // property forces it.
            if (!SystemProperties.getBoolean("cvt_force_show_mac", false)
                    && !Utils.hwHasEthernet()) {
                break;
            }

            try {
                File rootFile = new File(USB_ROOT_DIR);
                String usbDirectory;
                File[] usbDirectoryFiles = rootFile.listFiles();
                if (usbDirectoryFiles.length == 0) {
                    break;
                }

                for (File usbDirectoryFile : usbDirectoryFiles) {
                    usbDirectory = usbDirectoryFile.getAbsolutePath();

                    // Each USB volume may add to the result: an eFuse flag sets 1, a NAND flag
                    // sets 2. For example, eFuse on one stick and NAND on another gives 3, which
                    // onResume treats like eFuse.
                    if (returnValue != 1) {
                        File B2EfuseFlagFile = new File(usbDirectory
                                + "/factory_eth_mac_burning_efuse");
                        if (B2EfuseFlagFile.exists()) {
                            returnValue |= 1;
                        }
                    }

                    if (returnValue != 2) {
                        File B2NandFlagFile = new File(usbDirectory
                                + "/factory_eth_mac_burning_nand");
                        if (B2NandFlagFile.exists()) {
                            returnValue |= 2;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while scanning, including a root that cannot be listed, yields 0
                // rather than a partial result.
                returnValue = 0;
                Log.e("Welcome", e.toString());
            }
        } while (false);

        return returnValue;
    }

    /**
     * True when any USB volume holds the serial-number burn flag file; stops at the first match
     * and gives false on any exception.
     */
    private boolean isBurnSerialNum() {
        boolean rValue = false;
        try {
            File rootFile = new File(USB_ROOT_DIR);
            String usbDirectory;
            File[] usbDirectoryFiles = rootFile.listFiles();
            if (usbDirectoryFiles.length == 0) {
                return rValue;
            }

            for (File usbDirectoryFile : usbDirectoryFiles) {
                usbDirectory = usbDirectoryFile.getAbsolutePath();

                File flagFile = new File(usbDirectory
                        + "/factory_serial_number_burning_nand");
                if (flagFile.exists()) {
                    rValue = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Welcome", e.toString());
        }

        return rValue;
    }

    /**
     * Same scan as isBurnSerialNum but for the force flag file, which leads to burning even when
     * the caller has not reported a burn.
     */
    private boolean isForceBurnSerialNum() {
        boolean rValue = false;
        try {
            File rootFile = new File(USB_ROOT_DIR);
            String usbDirectory;
            File[] usbDirectoryFiles = rootFile.listFiles();
            if (usbDirectoryFiles.length == 0) {
                return rValue;
            }

            for (File usbDirectoryFile : usbDirectoryFiles) {
                usbDirectory = usbDirectoryFile.getAbsolutePath();

                File flagFile = new File(usbDirectory
                        + "/factory_serial_number_force_burning_nand");
                if (flagFile.exists()) {
                    rValue = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Welcome", e.toString());
        }

        return rValue;
    }

    @Override
    protected void onResume() {
        // Only the first matching condition acts, and break skips the later checks. The
        // aging-video and settings steps after the loop still run in every case, even after
        // finish().
        do {
            // Burn a serial number when none exists and the normal flag is present, or when the
            // force flag is present and no burn was reported by the caller.
            if ((Utils.getSerialNumber() == null && isBurnSerialNum())
                    || (!mIsBurnedSerialNum && isForceBurnSerialNum())) {
                Intent intent = new Intent(Welcome.this,
                        BurnSerialNumActivity.class);
                Bundle bundle = new Bundle();
                // The force scan is repeated so the burning screen knows whether the force flag is
                // present.
                bundle.putBoolean("IS_FORCE", isForceBurnSerialNum());
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            }

            // Dongle builds skip MAC burning. With no MAC in NAND, method 1 or 3 goes to eFuse and
            // method 2 goes to NAND. Method 0 starts nothing but still skips the HDCP check.
            if (!SystemProperties.getBoolean("cvte.is.dongle", false)
                    && Utils.getEthernetMacAddressFromNand() == null) {
                int method = getBurnEthMACMethod();
                if (1 == method || 3 == method) {
                    startActivity(new Intent(Welcome.this,
                            BurnEFuseActivity.class));
                    finish();
                } else if (2 == method) {
                    startActivity(new Intent(Welcome.this,
                            BurnNandActivity.class));
                    finish();
                }
                break;
            }

            // The HDCP screen opens only when a key file path is available and no key is installed
            // yet.
            if ((Utils.getHDCPKeyFilePath() != null) && !Utils.hasHDCPKey()) {
                startActivity(new Intent(Welcome.this,
                        BurnHDCPKeyActivity.class));
                finish();
                break;
            }
        } while (false);

        // With AGING_TIMES at 1, a resume that finds the copied video plays it and raises the
        // count to 1. ReturnToSettings then immediately raises it to 2 and opens settings, and
        // later resumes do neither.
        agingVideoPlay();
        ReturnToSettings();
        super.onResume();
    }

    /**
     * copy video file
     */
    private void startCopyFile(String srcPath, String dstPath) {
        // The progress bar and dialog are created once and reused by later copies, so the Cancel
        // listener and layout are only set up the first time.
        if (copyProgress == null) {
            copyProgress = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
        }

        if (copyDialog == null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            copyProgress.setPadding(10, 10, 10, 10);
            copyProgress.setLayoutParams(params);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setView(copyProgress)
                    .setNegativeButton("Cancel", copyListener)
                    .setTitle("Now copying...");
            copyDialog = builder.create();
        }

        // Reset before the worker starts, so a cancel from an earlier copy does not stop this one.
        isCancelCopy = false;
        copyDialog.show();

        // The copy runs off the UI thread; progress and completion come back through cfHandler.
        new Thread(new CopyThread(srcPath, dstPath)).start();
    }

    /**
     * Worker that copies the video and then the config, sharing the activity's progress bar,
     * dialog and flags.
     */
    class CopyThread implements Runnable {
        String src = null;
        String dst = null;

        public CopyThread(String source, String destination) {
            src = source;
            dst = destination;
        }

        public void run() {
            if (src != null && dst != null) {
                try {
                    copyFile(src, dst);
                    // After the video, unless the copy was cancelled, the cvt_test config is copied
                    // to /sdcard and the local copy is played. This runs on the copy thread, not
                    // the UI thread.
                    if (mNewConfigPath != null && !isCancelCopy) {
                        copyFile(mNewConfigPath, "/sdcard/"
                                + TEST_VIDEO_CONFIG_NAME);
                        playVideo(mNewVideoPath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy is removed like a cancelled one, and the dialog gives way to a
                    // notice.
                    new File(dst).delete();
                    isDeleted = true;
                    copyDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.copy_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Streams src to dst in 4096-byte blocks and posts the running byte count after each block, so
     * the dialog's bar follows the copy.
     */
    private void copyFile(String src, String dst) throws IOException {
        FileInputStream fIn = null;
        FileOutputStream fOut = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        // Opening src first means a missing source throws before dst is created or truncated.
        fIn = new FileInputStream(src);
        fOut = new FileOutputStream(dst);
        in = new BufferedInputStream(fIn, 4096);
        out = new BufferedOutputStream(fOut, 4096);
        try {
            byte buf[] = new byte[4096];
            long len = 0, sum = 0;
            File sFile = new File(src);
            if (sFile.exists()) {
                long fileSize = sFile.length();

                // The maximum is the source size in bytes, and each update sets the byte count so
                // far; for example, after two full blocks the progress is 8192.
                copyProgress.setMax((int) fileSize);
                // These flags tell the Cancel handler on the UI thread when the copy has stopped.
                isCopyFinished = false;
                isDeleted = false;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, (int) len);
                    // Cancel is checked after each block is written; the partial file is deleted
                    // and isDeleted releases the waiting Cancel handler.
                    if (isCancelCopy) {
                        File dstF = new File(dst);
                        dstF.delete();
                        if (dstF.exists()) {
                        }
                        isDeleted = true;
                        return;
                    }
                    sum += len;
                    Message msg = cfHandler.obtainMessage();
                    msg.what = CopyFileHandler.MSG_TYPE_UPDATE_PROGRESS;
                    msg.arg1 = (int) sum;
                    cfHandler.sendMessage(msg);
                }

                // Completion is sent only after the last block is flushed. The config copy repeats
                // this step, so MSG_TYPE_COPY_COMPLETE can arrive twice.
                out.flush();
                isCopyFinished = true;
                copyDialog.dismiss();
                Message msg1 = cfHandler.obtainMessage();
                msg1.what = CopyFileHandler.MSG_TYPE_COPY_COMPLETE;
                cfHandler.sendMessage(msg1);
            }
        } finally {
            // Closing the buffered streams also closes the file streams beneath them.
            out.close();
            in.close();
        }
    }

    /**
     * file copy handler
     */
    class CopyFileHandler extends Handler {

        /**
         * For update messages, arg1 carries the number of bytes copied so far; completion messages
         * carry no payload.
         */
        static final int MSG_TYPE_UPDATE_PROGRESS = 101;
        static final int MSG_TYPE_COPY_COMPLETE = 102;

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case MSG_TYPE_UPDATE_PROGRESS: {
                if (copyProgress != null) {
                    copyProgress.setProgress(message.arg1);
                }
            }
                break;

            case MSG_TYPE_COPY_COMPLETE: {
                // The video and the config each report completion; only the first moves on.
                if (isFinishing()) {
                    break;
                }
                // After a copy completes, the flow moves on to the pre-installed app copy screen.
                Intent intent = new Intent(
                        getApplicationContext(),
                        CopyPreInstalledApkActivity.class);
                startActivity(intent);
                finish();
            }
                break;
            }
        }
    }

    /**
     * Adds /data, the external SD root and then each USB volume; a USB root that is absent or
     * empty leaves only the first two.
     */
    private void setVideoDirectory() {
        videoDirectories.add("/data");
        videoDirectories.add(EXTERNAL_SD_ROOT_DIR);
        File rootFile = new File(USB_ROOT_DIR);
        File[] usbDirectoryFiles = rootFile.listFiles();
        if (usbDirectoryFiles == null || usbDirectoryFiles.length == 0) {
            return;
        }
        for (File usbDirectoryFile : usbDirectoryFiles) {
            String usbDirectory = usbDirectoryFile.getAbsolutePath();
            videoDirectories.add(usbDirectory);
        }
    }

    private void playVideo(String videoPath) {
        if (videoPath != null) {
            try {
                String VIDEO_PACKAGE="com.farcore.videoplayer";
                String VIDEO_ACTIVITY="com.farcore.videoplayer.playermenu";
                Intent intent = new Intent();
                intent.setPackage(VIDEO_PACKAGE);
                ComponentName cn = new ComponentName(VIDEO_PACKAGE,VIDEO_ACTIVITY);
                intent.setComponent(cn);
                videoPath = "file://" + videoPath;
                intent.setData(Uri.parse(videoPath));
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                String VIDEO_PACKAGE = "com.evrebex.videoplayer.videoplayer";
                String VIDEO_ACTIVITY = "com.evrebex.videoplayer.videoplayer.CVTVideoPlayer";
                Intent intent = new Intent();
                intent.setPackage(VIDEO_PACKAGE);
                ComponentName cn = new ComponentName(VIDEO_PACKAGE,
                        VIDEO_ACTIVITY);
                intent.setComponent(cn);
                intent.setData(Uri.parse(videoPath));
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Copying is chosen only when the configured video path contains cvt_test and the cvt_test
     * config for the matching directory exists.
     */
    private boolean checkIfCopyVideo() {
        boolean flag = false;
        if (mOriginalVideoPath.contains("cvt_test")) {
            File copyConfigFile = new File(mNewConfigPath);
            if (copyConfigFile.exists()) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * checkIfFileExited ignores its argument and searches the whole list, so the first call
     * already decides the result.
     */
    private boolean checkIfTest() {
        boolean flag = false;
        for (int i = 0; i < videoDirectories.size(); i ++) {
            if (checkIfFileExited(videoDirectories.get(i))) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Run by the right-bracket key. Finds a config, then copies the video into /data when a
     * cvt_test config is present alongside it, or otherwise plays it where it is.
     */
    private void test() {
        if (checkIfTest()) {
            if (checkIfCopyVideo()) {
                startCopyFile(mOriginalVideoPath, mNewVideoPath);
            } else {
                playVideo(mOriginalVideoPath);
            }
        }
    }

    /**
     * Plays the copied video on the first resume that finds it; the static counter stops repeats
     * within the process.
     */
    private void agingVideoPlay() {
        File newViedoFile = new File(mNewVideoPath);
        if (newViedoFile.exists() && mAgingTimes == 0) {
            mAgingTimes ++;
            playVideo(mNewVideoPath);
        }
    }

    /**
     * Opens privacy settings once the aging plays reach AGING_TIMES; the increment past that value
     * prevents a second launch.
     */
    private void ReturnToSettings() {
        if (mAgingTimes == AGING_TIMES) {
            mAgingTimes ++;
           Intent intent = new Intent();
           ComponentName cm = new ComponentName("com.android.settings","com.android.settings.Settings$PrivacySettingsActivity");
           intent.setComponent(cm);
           startActivity(intent);
        }
    }

    /**
     * Walks every search directory, and the first one whose config names an existing video wins.
     * The path fields keep the values from the last directory tried, so after a failed search they
     * point into that last directory.
     */
    private boolean checkIfFileExited(String videoDirectory) {
        for (int i = 0; i < videoDirectories.size(); i ++) {
            String directory = videoDirectories.get(i);
            mOriginalConfigPath = directory + "/" + TEST_VIDEO_CONFIG_NAME;
            mNewConfigPath = directory + "/" + "cvt_test" + "/"
                    + TEST_VIDEO_CONFIG_NAME;
            File OriginalConfigFile = new File(mOriginalConfigPath);
            if (OriginalConfigFile.exists()) {
                // A config that cannot be opened yields an empty string, which the length check
                // below rejects.
                mOriginalVideoPath = getStringFromFile(OriginalConfigFile);
                if ((mOriginalVideoPath != null) && (mOriginalVideoPath.length() != 0)) {
                    File OriginalVideoFile = new File(mOriginalVideoPath);
                    if (OriginalVideoFile.exists()) {
                        mNewVideoPath = "/data/" + OriginalVideoFile.getName();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns only the first line, decoded as GBK, or an empty string when the file cannot be
     * opened or has no lines.
     */
    private String getStringFromFile(File file) {
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        
        try {
            inputStreamReader = new InputStreamReader(
                    new FileInputStream(file), "gbk");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        reader = new BufferedReader(inputStreamReader);

        String tempString = null;
        StringBuffer sb = new StringBuffer("");
        try {
            if ((tempString = reader.readLine()) != null) {
                sb.append(tempString);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Also reached from the Start button through onClick; finishing removes this screen from the
     * back stack.
     */
    public void jumpToLanguagePicker(View view) {
        Intent intent = new Intent(Welcome.this, LanguagePicker.class);
        startActivity(intent);
        finish();
    }

    /**
     * True if any USB volume holds the copy_aging_test_file flag; any exception gives false.
     */
    private boolean isCopyAgingTestFile() {
        boolean rValue = false;
        try {
            File rootFile = new File(USB_ROOT_DIR);
            File[] usbDirectoryFiles = rootFile.listFiles();

            if (usbDirectoryFiles.length == 0) {
                return rValue;
            }

            for (File usbDirectoryFile : usbDirectoryFiles) {
                String usbDirectory = usbDirectoryFile.getAbsolutePath();
                File taretFile = new File(usbDirectory + "/copy_aging_test_file");

                if (taretFile.exists()) {
                    rValue = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Welcome", e.toString());
        }

        return rValue;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET) {
            test();
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            File newViedoFile = new File(mNewVideoPath);
            if (newViedoFile.exists()) {
                playVideo(mNewVideoPath);
            }
        }else {
            // A wrong key resets the count to 0 without rechecking that key as a first key. For
            // example, MENU MENU 1 1 4 7 does not match, while MENU 1 1 4 7 does.
            if (keyCode == FACTORY_CODE[mKeycodeStackIndex]) {
                mKeycodeStackIndex++;
            } else {
                mKeycodeStackIndex = 0;
            }

            if (mKeycodeStackIndex >= FACTORY_CODE.length) {
                Intent intent;

                // The target is the aging video copy if the USB flag exists; otherwise the Wi-Fi
                // test when a video exists at the default path, or else app copying.
                if (isCopyAgingTestFile()) {
                    intent = new Intent(Welcome.this,
                            CopyAgingTestVideo.class);
                } else {
                    if (new File(DEFAULT_COPY_VIDEO_PATH).exists()) {
                        intent = new Intent(Welcome.this, WifiTestActivity.class);
                    } else {
                        intent = new Intent(Welcome.this, CopyPreInstalledApkActivity.class);
                    }
                }

                startActivity(intent);
                finish();
                mKeycodeStackIndex = 0;
            }
            // Checked with the same key even after the factory code has fired, independent of its
            // progress.
            if (keyCode == SYSTEM_TOOL_CODE[mSystemToolcodeStackIndex]) {
                mSystemToolcodeStackIndex++;
            } else {
                mSystemToolcodeStackIndex = 0;
            }

            // The system tool lives in another package; if it cannot be started a short toast
            // appears, and this screen finishes either way.
            if (mSystemToolcodeStackIndex >= SYSTEM_TOOL_CODE.length) {
                String systemtool_pkg = "com.evrebex.stb.systemtool";
                String test_activity = "com.evrebex.stb.systemtool.activity.TestActivity";

                ComponentName name = new ComponentName(systemtool_pkg, test_activity);
                try {
                    Intent intent = new Intent();
                    intent.setComponent(name);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Not find!", Toast.LENGTH_SHORT).show();
                }
                mSystemToolcodeStackIndex = 0;
                finish();
            }
        }
        // Every key is consumed, so default key handling never runs while this screen has focus.
        return true;
    }

    /**
     * Runs on the UI thread when the dialog's Cancel button is pressed.
     */
    private DialogInterface.OnClickListener copyListener = 
        new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {

            case DialogInterface.BUTTON_NEGATIVE: {
                // copyFile reads this flag after each block it writes.
                isCancelCopy = true;
                // wait until the copy thread has removed the partial file, or has already
                // finished
                while (!isDeleted && !isCopyFinished) {

                }
            }
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The only view click registered is the Start button.
        jumpToLanguagePicker(v);
    }

    /**
     * Shared between the UI thread and the copy thread; the flags are volatile so each side sees
     * the other's writes.
     */
    private ProgressBar copyProgress = null;
    private volatile boolean isCancelCopy = false;
    private volatile boolean isCopyFinished = false;
    private volatile boolean isDeleted = false;
    private AlertDialog copyDialog = null;
    /**
     * Created along with the activity, so its messages are handled on the looper of the thread
     * that constructed it.
     */
    private CopyFileHandler cfHandler = new CopyFileHandler();

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }
}
