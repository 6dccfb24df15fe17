/*
 * Drives an NFC-F e-paper card from an Android activity. initialize builds a foreground-dispatch
 * pending intent and filters, the activity toggles dispatch in onResume/onPause, and setTarget
 * hands each discovered tag to the inherited selectTarget. The send* methods hand their data to a
 * task object. The matching start*Session method stores the title and rows in fields, connects,
 * checks that the card's user data holds the expected code, then renders the rows with
 * DisplayPainter and sends the image with showImage. Sessions record failures in mLastError and
 * start release polling only when none was recorded.
 */
package com.jalsazo.edopesdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.util.Log;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * EDope device display control class.
 */
public class EDopeDisplay extends SmartTagCore {

    /**
     * Compared exactly with the text read from the card's user data by executeReadCode; a card
     * whose text differs is treated as not found.
     */
    private final String mCode = "8sdD7fGjksdI9avs56daSdVv";

    /**
     * Selector values dispatched by executeFunction.
     */
    private static final int FN_SHOW_STATUS = 0;
    private static final int FN_CHANGE_LAYOUT = 1;
    private static final int FN_READ_DATA = 2;
    private static final int FN_WRITE_DATA = 3;
    private static final int FN_DRAW_TEXT = 5;
    private static final int FN_DRAW_CAMERA_IMAGE = 7;
    private static final int FN_SAVE_LAYOUT = 8;
    private static final int FN_CLEAR_DISPLAY = 9;
    private static final int FN_SHOW_STATUS27 = 20;
    private static final int FN_SHOW_STATUS29 = 21;
    private static final int FN_DRAW_TARGETS = 22;

    /**
     * Result codes of initialize, checked in this order: no adapter, adapter disabled, then any
     * exception during setup.
     */
    public static final int INIT_NFC_OK = 0;
    public static final int INIT_NFC_NOTFOUND = 1;
    public static final int INIT_NFC_DISABLED = 2;
    public static final int INIT_NFC_ERROR = 9;


    private String mDrawText = "";
    private int mSaveNumber = 0;
    private int mLayoutNo = 0;
    private int mFunctionNo = 0;
    private Bitmap mCameraImage = null;
    private Exception mLastError = null;

    private Context mContext;
    private String mWriteText = "";
    private String mReadText = "";
    /**
     * Null until initialize finds an adapter; enable/disableForegroundDispatch dereference it, so
     * initialize must run first and must return INIT_NFC_OK for the pending intent and filters to
     * be set.
     */
    private NfcAdapter mNFCAdapter = null;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    /**
     * Row data for the current session, written by the start*Session method and read by the
     * matching draw method.
     */
    private ArrayList<String> mStrings;
    private ArrayList<StringTarget> mStringTargets;
    private ArrayList<DoubleTarget> mDoubleTargets;
    private String mTitle;
    private String mNotes;
    /**
     * isLandscape picks the painter type and row height; twoWindHolds picks the row format in the
     * target drawers.
     */
    private boolean isLandscape;
    private boolean twoWindHolds;

    /**
     * Constructor
     * @param context App context.
     */
    public EDopeDisplay(Context context, EDopeListener listener) {
        mContext = context;
        setListener(listener);
        setMaxBlocks(12);
        // FN_DRAW_TARGETS is the default selector, so executeFunction runs drawStrings unless
        // another selector is set.
        setFunctionNo(FN_DRAW_TARGETS);
    }

    /**
     * Initizlie interface.
     * @return Each INIT_NFC_* codes.
     */
    public int initialize() {
        try {
            mNFCAdapter = NfcAdapter.getDefaultAdapter(mContext);
            if (mNFCAdapter == null) {
                return INIT_NFC_NOTFOUND;
            }
            if (!mNFCAdapter.isEnabled()) {
                return INIT_NFC_DISABLED;
            }
            // SINGLE_TOP makes a discovered tag reopen the running instance of the same activity
            // class, delivering the intent to onNewIntent instead of a new activity.
            Intent intent = new Intent(mContext, mContext.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
            // Only TECH_DISCOVERED intents for tags exposing NfcF are dispatched to the activity.
            mFilters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
            mTechLists = new String[][] { new String[] { NfcF.class.getName() } };
            return INIT_NFC_OK;
        } catch (Exception e) {
            // The exception itself is dropped; the caller only sees INIT_NFC_ERROR.
            return INIT_NFC_ERROR;
        }
    }

    /**
     * Activationg foreground NFC dispatch. Call in onResume().
     * @param activity Acitivty instance.
     */
    public void enableForegroundDispatch(Activity activity) {
        mNFCAdapter.enableForegroundDispatch(activity, mPendingIntent, mFilters, mTechLists);
    }

    /**
     * Disactivating foreground NFC dispatch. Call in onPause().
     * @param activity Acitivty instance.
     */
    public void disableForegroundDispatch(Activity activity) {
        mNFCAdapter.disableForegroundDispatch(activity);
    }

    /**
     * Holds the failure from the latest session, or null; cleared by setTarget and at the start of
     * each session.
     */
    public Exception getLastError() {
        return mLastError;
    }

    /**
     * Sets target EDopeDisplay from intent. Call in onNewIntent().
     * @param intent NFC Intent.
     */
    public void setTarget(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] idm = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        // Both the Tag and its ID extra are passed on; the old error is cleared so a failure with
        // a previous card is not reported for the new one.
        selectTarget(idm, tag);
        mLastError = null;
    }

    private void setDrawText(String text) {
        mDrawText = text;
    }

    private void setSaveNo(int saveNo) {
        mSaveNumber = saveNo;
    }

    private void setLayoutNo(int layoutNo) {
        mLayoutNo = layoutNo;
    }

     private void setFunctionNo(int functionNo) {
        mFunctionNo = functionNo;
    }

    private void setCameraImage(Bitmap cameraImage) {
        mCameraImage = cameraImage;
    }

    private int getFunctionNo() {
        return mFunctionNo;
    }

    private void executeFunction() throws IOException, InterruptedException {
        // No default branch, so an unrecognised selector does nothing.
        switch (mFunctionNo) {
            case FN_SHOW_STATUS:
                showStatus();
                break;

            case FN_SHOW_STATUS27:
                showStatusFor27();
                break;

            case FN_SHOW_STATUS29:
                showStatusFor29();
                break;

            case FN_CHANGE_LAYOUT:
                selectLayout(this.mLayoutNo);
                break;

            case FN_DRAW_TEXT:
                drawText();
                break;

            case FN_DRAW_CAMERA_IMAGE:
                showImage(mCameraImage);
                break;

            case FN_READ_DATA:
                readUrl();
                break;

            case FN_WRITE_DATA:
                saveUrl();
                break;

            case FN_SAVE_LAYOUT:
                saveLayout(this.mSaveNumber);
                break;

            case FN_CLEAR_DISPLAY:
                clearDisplay();
                break;

            case FN_DRAW_TARGETS:
                drawStrings();
                break;

        }
    }

    private void showStatusFor27() throws IOException, InterruptedException {

        DisplayPainter painter = new DisplayPainter(mContext, DisplayPainter.TYPE_264X176);
        painter.putText("SMART-TAG", 60, 40, 24);
        painter.putText("[ST1027]", 100, 64, 12);
        painter.putText("Battery: " + getBatteryStateText(mBattery), 60, 88, 12);
        painter.putText(String.format("Firmware ver.: %02X", mVersion), 60, 100, 12);
        painter.putText("ID: " + Common.makeHexText(mIdm), 60, 112, 12);

        // Sends the whole 264x176 frame from the origin; the two trailing byte arguments are
        // passed as zero.
        showImage(painter.getLocalDisplayImage(), 0, 0, 264, 176, (byte) 0, (byte) 0);
    }

    private void showStatusFor29() throws IOException, InterruptedException {

        DisplayPainter painter = new DisplayPainter(mContext, DisplayPainter.TYPE_300X200);
        painter.putText("SmartCard", 80, 40, 30);
        painter.putText("[SC1029L]", 105, 70, 20);
        painter.putText(String.format("Firmware ver.: %02X", mVersion), 70, 100, 20);
        painter.putText("ID: " + Common.makeHexText(mIdm), 20, 120, 20);

        // Same as the 27 variant but for a 300x200 frame.
        showImage(painter.getLocalDisplayImage(), 0, 0, 300, 200, (byte) 0, (byte) 0);
    }

    private void showStatus() throws IOException, InterruptedException {
        DisplayPainter painter = new DisplayPainter();
        painter.putText("SMART-TAG", 0, 0, 24);
        painter.putText("[ST1020]", 0, 24, 12);
        painter.putText("Battery: " + getBatteryStateText(mBattery), 0, 48, 12);
        painter.putText(String.format("Firmware ver.: %02X", mVersion), 0, 60, 12);
        painter.putText("ID: " + Common.makeHexText(mIdm), 0, 72, 12);
        // Uses the default painter size and the single-argument showImage overload.
        showImage(painter.getLocalDisplayImage());
    }

    private void drawText() throws IOException, InterruptedException {
        DisplayPainter painter = new DisplayPainter();
        String[] lines = mDrawText.split("\n");
        // at most four lines are drawn
        for(int i = 0; i < lines.length; ++i) {
            // Line i starts at 1 + 22*i, so lines sit at y = 1, 23, 45 and 67 with text size 20.
            int dy = 1 + 22 * i;
            painter.putText(lines[i], 0, dy, 20);
            // The break after index 3 ends the loop, so for "a\nb\nc\nd\ne" only a to d are drawn.
            if (i == 3) {
                break;
            }
        }
        showImage(painter.getLocalDisplayImage());
    }

    public void sendStrings(String title, ArrayList<String> strings, boolean isLandscape) {

        // The data and listener go to a StringTask together with this display.
        StringTask task = new StringTask(this, title, strings, isLandscape);

        task.setListener(mListener);
        task.execute();
    }

    protected void startStringSession(String title, ArrayList<String> strings, boolean isLandscape) {

        // Fields are set before connecting because drawStrings reads mTitle, mStrings and
        // isLandscape instead of taking parameters.
        mLastError = null;
        mTitle = title;
        mStrings = strings;

        this.isLandscape = isLandscape;

        try {
            connect();
        } catch (Exception e) {
            mLastError = e;
            Common.addLoge(e.toString());
            return;
        }

        try {
            waitForIdle();

            if (executeReadCode()) {
                waitForIdle();

                drawStrings();
            } else {
                // When the code check fails nothing is drawn and mLastError stays null, so close
                // runs and release polling still starts.
                if (mListener != null) {
                    mListener.onError("EDope Card not found");
                }
            }

            // Cards of the 300x200 product type get one more waitForIdle before the connection is
            // closed.
            if (getProductType(mIdm) == PRODUCT_300X200) {
                waitForIdle();
            }
        } catch (Exception e) {
            mLastError = e;
            Common.addLoge(e.toString());
        } finally {
            try {
                // close runs after a successful connect whether drawing succeeded or threw; its
                // own failure is only logged and does not set mLastError.
                close();
            } catch (Exception e) {
                Common.addLoge(e.toString());
            }

            if (mLastError == null) {
                startPollingForRelease();
            }
        }
    }

    public void sendStringTargets(String title, String notes, ArrayList<StringTarget> targets, boolean isLandscape, boolean twoWindHolds) {

        StringTargetTask task = new StringTargetTask(this, title, notes, targets, isLandscape, twoWindHolds);

        task.setListener(mListener);
        task.execute();
    }

    /**
     * Same connect, check, draw, close sequence as startStringSession, but it stores notes and
     * twoWindHolds and draws StringTarget rows.
     */
    protected void startStringTargetSession(String title, String notes, ArrayList<StringTarget> targets, boolean isLandscape, boolean twoWindHolds) {

        mLastError = null;
        mTitle = title;
        mNotes = notes;
        mStringTargets = targets;

        this.isLandscape = isLandscape;
        this.twoWindHolds = twoWindHolds;


        try {
            connect();
        } catch (Exception e) {
            mLastError = e;
            Common.addLoge(e.toString());
            return;
        }

        try {
            waitForIdle();

            if (executeReadCode()) {
                waitForIdle();

                drawStringTargets();
            } else {
                if (mListener != null) {
                    mListener.onError("EDope Card not found");
                }
            }

            if (getProductType(mIdm) == PRODUCT_300X200) {
                waitForIdle();
            }
        } catch (Exception e) {
            mLastError = e;
            Common.addLoge(e.toString());
        } finally {
            try {
                close();
            } catch (Exception e) {
                Common.addLoge(e.toString());
            }

            if (mLastError == null) {
                startPollingForRelease();
            }
        }
    }


    public void sendDoubleTargets(String title, ArrayList<DoubleTarget> targets, boolean isLandscape, boolean twoWindHolds) {

        DoubleTargetTask task = new DoubleTargetTask(this, title, targets, isLandscape, twoWindHolds);

        task.setListener(mListener);
        task.execute();
    }

    /**
     * Same sequence as startStringSession, drawing DoubleTarget rows formatted from numeric
     * values.
     */
    protected void startDoubleTargetSession(String title,
                                            ArrayList<DoubleTarget> targets,
                                            boolean isLandscape, boolean twoWindHolds) {

        mLastError = null;
        mTitle = title;
        mDoubleTargets = targets;

        this.isLandscape = isLandscape;
        this.twoWindHolds = twoWindHolds;


        try {
            connect();
        } catch (Exception e) {
            mLastError = e;
            Common.addLoge(e.toString());
            return;
        }

        try {
            waitForIdle();

            if (executeReadCode()) {
                waitForIdle();
                drawDoubleTargets();
            } else {
                if (mListener != null) {
                    mListener.onError("EDope Card not found");
                }
            }

            if (getProductType(mIdm) == PRODUCT_300X200) {
                waitForIdle();
            }
        } catch (Exception e) {
            mLastError = e;
            Common.addLoge(e.toString());
        } finally {
            try {
                close();
            } catch (Exception e) {
                Common.addLoge(e.toString());
            }

            if (mLastError == null) {
                startPollingForRelease();
            }
        }
    }

    private void drawStrings() throws IOException, InterruptedException {

        DisplayPainter painter;
        int dh;
        if (isLandscape) {
            painter = new DisplayPainter(mContext, DisplayPainter.TYPE_300X200);
            // Landscape rows are 27 pixels high, portrait rows 20; the title uses the same height
            // at y = 1 and a 2-pixel rule is drawn at dh + 4.
            dh = 27;
        }
        else {
            painter = new DisplayPainter(mContext, DisplayPainter.TYPE_300X200_PORTRAIT);
            dh = 20;
        }
        // title
        painter.putTextPortrait(mTitle, 6, 1, dh);
        int lineY = dh + 4;
        painter.putLine(6, lineY, 194, lineY, 2);
        // Each row adds dh before drawing, so the first row lands at 5 + dh: landscape rows at 32,
        // 59, 86, portrait rows at 25, 45, 65.
        int dy = 5;
        for(String resultLine: mStrings){

            // Rows longer than 19 characters keep only their first 19, so a 25-character line
            // loses its last 6.
            if (resultLine.length() > 19) {
                resultLine = resultLine.substring(0, 19);
            }
            dy += dh;
            painter.putTextPortrait(resultLine, 6, dy, dh);
        }

        // The image is sent as a 300x200 frame in both orientations.
        showImage(painter.getLocalDisplayImage(), 0, 0, 300, 200, (byte) 0, (byte) 0);

    }

    private void drawStringTargets() throws IOException, InterruptedException {

        DisplayPainter painter;
        int dh;
        if (isLandscape) {
            painter = new DisplayPainter(mContext, DisplayPainter.TYPE_300X200);
            dh = 27;
        }
        else {
            painter = new DisplayPainter(mContext, DisplayPainter.TYPE_300X200_PORTRAIT);
            dh = 20;
        }
        // title
        painter.putTextPortrait(mTitle, 6, 1, dh);
        int lineY = dh + 4;
        painter.putLine(6, lineY, 194, lineY, 2);
        int dy = 5;
        for(StringTarget resultLine: mStringTargets){

            if (!twoWindHolds) {
                // Names are cut to 7 characters, and %-5s pads only shorter ones, so "ABCDEFGHI"
                // becomes "ABCDEFG" and "T1" becomes "T1   ".
                String name = (resultLine.name.length() > 7) ?
                        resultLine.name.substring(0, 7) : resultLine.name;
                String sTrgt = String.format("%-5s %-5s %-7s", name, resultLine.drop, resultLine.wind1);

                dy += dh;
                painter.putTextPortrait(sTrgt, 6, dy, dh);
            } else {
                String name = (resultLine.name.length() > 7) ?
                        resultLine.name.substring(0, 7) : resultLine.name;
                // Short fields get one leading space so columns line up, and the direction sign
                // sits directly before wind1. Example: name "T1", drop "250", windDir true, wind1
                // "3", wind2 "10" gives "T1     250 > 3   10".
                String drop = (resultLine.drop.length() <=3) ?
                        " " + resultLine.drop : resultLine.drop;
                String direction = (resultLine.windDir) ? ">" :"<";
                String wind1 = (resultLine.wind1.length() <=2) ?
                        " " + resultLine.wind1 : resultLine.wind1;
                String wind2 = (resultLine.wind2.length() <=2) ?
                        " " + resultLine.wind2 : resultLine.wind2;
                String sTrgt = String.format("%-5s %-4s %-1s%-3s %-3s",
                        name, drop, direction, wind1, wind2);

                dy += dh;
                painter.putTextPortrait(sTrgt, 6, dy, dh);
            }
        }

        // draw notes at the bottom, if the target rows leave room for two lines
        String[] words = mNotes.split("~");
        // Notes are split on "~": two parts put words[0] on the upper and words[1] on the lower of
        // the two bottom lines, and one part uses only the bottom line. Three or more parts draw
        // nothing. Empty notes split to one empty part, which the isEmpty check skips.
        if (words.length == 2) {
            if (isLandscape) {
                // The bottom line sits at 196 - dh in landscape and 296 - dh in portrait.
                // Landscape needs dy < 142, so five rows (dy 140) still fit but six (167) do not.
                // Portrait needs dy < 256, so up to twelve rows (dy 245) fit.
                if (dy < 196 - dh * 2 && !mNotes.isEmpty()) {
                    painter.putTextPortrait(words[1], 6, 196 - dh, dh);
                    painter.putTextPortrait(words[0], 6, 196 - dh * 2, dh);
                }
            } else {
                if (dy < 296 - dh * 2 && !mNotes.isEmpty()) {
                    painter.putTextPortrait(words[1], 6, 296 - dh, dh);
                    painter.putTextPortrait(words[0], 6, 296 - dh * 2, dh);
                }
            }

        } else if (words.length == 1) {
            if (isLandscape) {
                if (dy < 196 - dh * 2 && !mNotes.isEmpty()) {
                    painter.putTextPortrait(words[0], 6, 196 - dh, dh);
                }
            } else {
                if (dy < 296 - dh * 2 && !mNotes.isEmpty()) {
                    painter.putTextPortrait(words[0], 6, 296 - dh, dh);
                }
            }
        }

        showImage(painter.getLocalDisplayImage(), 0, 0, 300, 200, (byte) 0, (byte) 0);
    }

    private void drawDoubleTargets() throws IOException, InterruptedException {

        DisplayPainter painter;
        int dh;
        if (isLandscape) {
            painter = new DisplayPainter(mContext, DisplayPainter.TYPE_300X200);
            dh = 27;
        }
        else {
            painter = new DisplayPainter(mContext, DisplayPainter.TYPE_300X200_PORTRAIT);
            dh = 20;
        }
        // title
        painter.putTextPortrait(mTitle, 6, 1, dh);
        int lineY = dh + 4;
        painter.putLine(6, lineY, 194, lineY, 2);
        int dy = 5;
        for(DoubleTarget resultLine: mDoubleTargets){

            // drop keeps at least two integer digits and one decimal, wind values at least one
            // integer digit and one decimal.
            DecimalFormat df1 = new DecimalFormat("00.0");
            DecimalFormat df2 = new DecimalFormat("0.0");

            // leading zeros are replaced by spaces
            String drop = df1.format(resultLine.drop).replaceAll("\\G0", " ");
            String wind1 = df2.format(resultLine.wind1).replaceAll("\\G0", " ");
            String wind2 = df2.format(resultLine.wind2).replaceAll("\\G0", " ");

            if (!twoWindHolds) {
                String name = (resultLine.name.length() > 5) ?
                        resultLine.name.substring(0, 5) : resultLine.name;
                // A caret marks a negative drop and < or > marks the sign of wind1; negative
                // values also keep their minus. Example: "Alpha1", 7.5, -2.0 gives "Alpha   7.5
                // <-2.0".
                String direction = (resultLine.drop >= 0.0) ? " " :"^";
                String wind = (resultLine.wind1 >= 0.0) ? ">" :"<";
                String sTrgt = String.format("%-5s %s%-4s %s%-4s",
                        name, direction, drop, wind, wind1);
                // Each formatted row is also written to the Android log under the tag
                // EDopeDisplay.
                Log.i("EDopeDisplay", sTrgt);
                dy += dh;
                painter.putTextPortrait(sTrgt, 6, dy, dh);
            } else {
                String name = (resultLine.name.length() > 5) ?
                        resultLine.name.substring(0, 5) : resultLine.name;
                String direction = (resultLine.windDir) ? ">" :"<";

                // Unlike the other branches, this format right-justifies every field, so "T1" is
                // drawn as "   T1" and short numbers are pushed right.
                String sTrgt = String.format("%5s %4s %1s%3s %3s",
                        name, drop, direction, wind1, wind2);
                Log.i("EDopeDisplay", sTrgt);
                dy += dh;
                painter.putTextPortrait(sTrgt, 6, dy, dh);
            }
        }
        showImage(painter.getLocalDisplayImage(), 0, 0, 300, 200, (byte) 0, (byte) 0);
    }


    private String getReadText() {
        return mReadText;
    }

    private void setWriteText(String text) {
        mWriteText = text;
    }

    // The card is accepted only if its user data holds the EDope code.
    private boolean executeReadCode() {
        // Any exception from reading counts as a failed check, and the match is exact and
        // case-sensitive.
        try {
            readUrl();
            return getReadText().contentEquals(mCode);
        } catch (Exception e) {
            return false;
        }
    }

    private void readUrl() throws IOException, InterruptedException {
        // Reads 256 bytes from offset 0 and keeps only the text before the first newline.
        byte[] data = readUserData(0, 256);
        mReadText = getUserText(data);
    }

    private void saveUrl() throws IOException, InterruptedException {
        // An empty write text is skipped; the appended newline is the terminator getUserText looks
        // for on a later read.
        if (mWriteText == "") {
            return;
        }
        String text = mWriteText + "\n";
        byte[] buffer = text.getBytes("ASCII");
        writeUserData(0, buffer);
    }

    private String getUserText(byte[] data) {
        // pos ends one before the first newline, so "abc\n..." gives pos 2 and copies 3 bytes,
        // "abc".
        int pos = -1;
        for(int i = 0; i < data.length; ++i) {
            if (data[i] == '\n') {
                pos = i - 1;
                break;
            }
        }
        // No newline in the data, or a newline at index 0, both leave pos at -1 and give an empty
        // string.
        if (pos == -1) {
            return "";
        }
        byte[] textData = new byte[pos + 1];
        System.arraycopy(data, 0, textData, 0, textData.length);
        String text = "";
        try {
            text = new String(textData, "ASCII");
        } catch (Exception e) {
            // A decoding failure is only logged, and the empty string is returned.
            Common.addLoge(e.toString());
        }
        return text;
    }

    private static String getBatteryStateText(int value) {
        // Maps battery codes 0 to 3 to text, and any other value to "---".
        switch (value) {
            case 0:
                return "Fine";
            case 1:
                return "Normal";
            case 2:
                return "Low";
            case 3:
                return "Empty";
            default:
                return "---";
        }
    }
}
