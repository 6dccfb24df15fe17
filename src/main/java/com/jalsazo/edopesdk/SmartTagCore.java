package com.jalsazo.edopesdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.Tag;
import android.nfc.tech.NfcF;

import java.io.IOException;

/**
 * A session with an e-paper card over NFC-F (FeliCa).
 * <p>
 * Card-side command layout. The card is an NFC-F target with system code 0x8E30; byte 1 of its
 * IDm is its product type: 20 (0x14) the 200x96 card, 27 (0x1B) the 264x176 card, 29 (0x1D) the
 * 300x200 card. Every exchange is a FeliCa Read Without Encryption (0x06) or Write Without
 * Encryption (0x08) frame addressed to the IDm, naming one service (code little-endian) and
 * blocks of 16 bytes in the three-byte block list form (0x00, block number little-endian), at
 * most {@link #setMaxBlocks} blocks a frame. A response whose status flags are not 00 00 fails
 * with an IOException caused by a SmartTagException holding status flag 2. Services:
 * <ul>
 * <li>0x100B status, read only, block 0: byte 0 bit 0 busy (the panel is being refreshed or a
 * layout saved; commands and image blocks are refused until it clears), byte 1 battery (0 fine,
 * 1 normal, 2 low, 3 empty), byte 2 firmware version, byte 3 layout on show.</li>
 * <li>0x1049 command, write only, block 0: byte 0 the command, then its parameters:
 * 0x01 show image: x, y, w, h (two bytes each, little-endian), refresh mode (0 full, 1 fast),
 * colour (0 black on white, 1 inverted): draws the image buffer into that rectangle of the panel,
 * clipped to the panel; 0x02 select layout n (byte 1): shows stored layout n (0 to 3);
 * 0x03 save layout n: stores the panel as layout n; 0x04 clear display: the panel goes white.
 * Every command leaves the card busy for a moment.</li>
 * <li>0x2009 user data, read and write, blocks 0 to 63 (1024 bytes), kept by the card.</li>
 * <li>0x3009 image buffer, write, blocks 0 to 474 (room for 300x200): the image for the next show
 * image command, rows of (w + 7) / 8 bytes top to bottom, the leftmost pixel in bit 7, 1 black.</li>
 * </ul>
 * Release: after a session, Polling (0x00) frames for the system code are sent until the card
 * stops answering or another IDm answers, that is until the card is taken away.
 */
public class SmartTagCore {

    public static final int SYSTEM_CODE = 0x8E30;

    public static final int PRODUCT_200X96 = 20;
    public static final int PRODUCT_264X176 = 27;
    public static final int PRODUCT_300X200 = 29;

    static final int SERVICE_STATUS = 0x100B;
    static final int SERVICE_COMMAND = 0x1049;
    static final int SERVICE_USER_DATA = 0x2009;
    static final int SERVICE_IMAGE = 0x3009;

    static final int COMMAND_SHOW_IMAGE = 0x01;
    static final int COMMAND_SELECT_LAYOUT = 0x02;
    static final int COMMAND_SAVE_LAYOUT = 0x03;
    static final int COMMAND_CLEAR_DISPLAY = 0x04;

    private static final int BLOCK_SIZE = 16;
    private static final int BUSY_POLL_MS = 20;
    private static final int BUSY_TIMEOUT_MS = 10000;
    private static final int RELEASE_POLL_MS = 200;
    private static final int RELEASE_TIMEOUT_MS = 30000;

    protected EDopeListener mListener = null;
    protected byte[] mIdm = new byte[8];
    protected int mBattery = -1;
    protected int mVersion = 0;

    private Tag mTag;
    private NfcF mNfcF;
    private int mMaxBlocks = 1;

    public void setListener(EDopeListener listener) {
        mListener = listener;
    }

    /** Blocks of 16 bytes sent or asked for in one frame; 1 to 12 fit a frame. */
    public void setMaxBlocks(int maxBlocks) {
        mMaxBlocks = Math.max(1, Math.min(12, maxBlocks));
    }

    /** The card of the next session: its IDm (the tag's id when null) and the tag. */
    public void selectTarget(byte[] idm, Tag tag) {
        mTag = tag;
        if (idm == null && tag != null) {
            idm = tag.getId();
        }
        mIdm = idm != null ? idm : new byte[8];
    }

    /** True when the selected tag is an NFC-F card with the card's system code and a known type. */
    public boolean isEdopeDisplay() {
        if (mTag == null || mIdm.length != 8) {
            return false;
        }
        NfcF nfcF = NfcF.get(mTag);
        if (nfcF == null) {
            return false;
        }
        byte[] sc = nfcF.getSystemCode();
        if (sc == null || sc.length != 2 || ((sc[0] & 0xFF) << 8 | (sc[1] & 0xFF)) != SYSTEM_CODE) {
            return false;
        }
        return getProductType(mIdm) != 0;
    }

    /** 20, 27 or 29 from byte 1 of the IDm; 0 for any other tag. */
    public int getProductType(byte[] idm) {
        if (idm == null || idm.length < 2) {
            return 0;
        }
        int type = idm[1] & 0xFF;
        return (type == PRODUCT_200X96 || type == PRODUCT_264X176 || type == PRODUCT_300X200) ? type : 0;
    }

    public void connect() throws IOException {
        if (mTag == null) {
            throw new IOException("No card selected");
        }
        NfcF nfcF = NfcF.get(mTag);
        if (nfcF == null) {
            throw new IOException("Not an NFC-F card");
        }
        nfcF.connect();
        mNfcF = nfcF;
    }

    public void close() throws IOException {
        NfcF nfcF = mNfcF;
        mNfcF = null;
        if (nfcF != null) {
            nfcF.close();
        }
    }

    /** Reads the status until the busy flag clears; keeps battery and version. */
    public void waitForIdle() throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + BUSY_TIMEOUT_MS;
        while (true) {
            byte[] status = readBlocks(SERVICE_STATUS, 0, 1);
            mBattery = status[1];
            mVersion = status[2] & 0xFF;
            if ((status[0] & 0x01) == 0) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new IOException("Card stays busy");
            }
            Thread.sleep(BUSY_POLL_MS);
        }
    }

    /** length bytes of user data from byte offset. */
    public byte[] readUserData(int offset, int length) throws IOException, InterruptedException {
        byte[] result = new byte[length];
        if (length <= 0) {
            return result;
        }
        int first = offset / BLOCK_SIZE;
        int last = (offset + length - 1) / BLOCK_SIZE;
        byte[] area = readBlocks(SERVICE_USER_DATA, first, last - first + 1);
        System.arraycopy(area, offset - first * BLOCK_SIZE, result, 0, length);
        return result;
    }

    /** Writes data into the user data from byte offset; the rest of the edge blocks is kept. */
    public void writeUserData(int offset, byte[] data) throws IOException, InterruptedException {
        if (data.length == 0) {
            return;
        }
        int first = offset / BLOCK_SIZE;
        int last = (offset + data.length - 1) / BLOCK_SIZE;
        int count = last - first + 1;
        byte[] area = new byte[count * BLOCK_SIZE];
        int start = offset - first * BLOCK_SIZE;
        boolean partialFirst = start != 0;
        boolean partialLast = (start + data.length) % BLOCK_SIZE != 0;
        if (partialFirst) {
            System.arraycopy(readBlocks(SERVICE_USER_DATA, first, 1), 0, area, 0, BLOCK_SIZE);
        }
        if (partialLast && !(partialFirst && count == 1)) {
            byte[] lastBlock = readBlocks(SERVICE_USER_DATA, last, 1);
            System.arraycopy(lastBlock, 0, area, (count - 1) * BLOCK_SIZE, BLOCK_SIZE);
        }
        System.arraycopy(data, 0, area, start, data.length);
        writeBlocks(SERVICE_USER_DATA, first, area, false);
    }

    /** Shows the whole bitmap at the panel's top left. */
    public void showImage(Bitmap image) throws IOException, InterruptedException {
        showImage(image, 0, 0, image.getWidth(), image.getHeight(), (byte) 0, (byte) 0);
    }

    /**
     * Sends the w x h top left part of the image and shows it at x, y on the panel.
     * @param mode refresh mode: 0 full, 1 fast.
     * @param colour 0 black on white, 1 inverted.
     */
    public void showImage(Bitmap image, int x, int y, int w, int h, byte mode, byte colour)
            throws IOException, InterruptedException {
        int stride = (w + 7) / 8;
        int blocks = (stride * h + BLOCK_SIZE - 1) / BLOCK_SIZE;
        byte[] buffer = new byte[blocks * BLOCK_SIZE];
        int iw = Math.min(w, image.getWidth());
        int ih = Math.min(h, image.getHeight());
        int[] row = new int[iw];
        for (int py = 0; py < ih; py++) {
            image.getPixels(row, 0, iw, 0, py, iw, 1);
            for (int px = 0; px < iw; px++) {
                int c = row[px];
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) >= 128 && luminance < 128) {
                    buffer[py * stride + px / 8] |= (byte) (0x80 >> (px % 8));
                }
            }
        }
        writeBlocks(SERVICE_IMAGE, 0, buffer, true);
        sendCommand(COMMAND_SHOW_IMAGE, new byte[] {
                (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
                (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), mode, colour });
    }

    public void selectLayout(int layoutNo) throws IOException, InterruptedException {
        sendCommand(COMMAND_SELECT_LAYOUT, new byte[] { (byte) layoutNo });
    }

    public void saveLayout(int layoutNo) throws IOException, InterruptedException {
        sendCommand(COMMAND_SAVE_LAYOUT, new byte[] { (byte) layoutNo });
    }

    public void clearDisplay() throws IOException, InterruptedException {
        sendCommand(COMMAND_CLEAR_DISPLAY, new byte[0]);
    }

    /**
     * Polls for the card until it is taken away (it stops answering, or another card answers),
     * at most 30 seconds. Opens and closes its own connection.
     */
    public void startPollingForRelease() {
        if (mTag == null) {
            return;
        }
        NfcF nfcF = NfcF.get(mTag);
        if (nfcF == null) {
            return;
        }
        byte[] polling = new byte[] { 6, 0x00, (byte) (SYSTEM_CODE >> 8), (byte) SYSTEM_CODE, 0x00, 0x00 };
        try {
            nfcF.connect();
            long end = System.currentTimeMillis() + RELEASE_TIMEOUT_MS;
            while (System.currentTimeMillis() < end) {
                byte[] response = nfcF.transceive(polling);
                if (response.length < 10 || response[1] != 0x01 || !sameIdm(response, 2)) {
                    return;
                }
                Thread.sleep(RELEASE_POLL_MS);
            }
        } catch (IOException e) {
            // The card left the field.
            Common.addLogi("card released: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                nfcF.close();
            } catch (IOException e) {
                Common.addLoge(e.toString());
            }
        }
    }

    private void sendCommand(int command, byte[] parameters) throws IOException, InterruptedException {
        byte[] block = new byte[BLOCK_SIZE];
        block[0] = (byte) command;
        System.arraycopy(parameters, 0, block, 1, parameters.length);
        writeBlocks(SERVICE_COMMAND, 0, block, false);
    }

    /** Read Without Encryption of count blocks from first, in frames of at most mMaxBlocks. */
    private byte[] readBlocks(int service, int first, int count) throws IOException, InterruptedException {
        byte[] data = new byte[count * BLOCK_SIZE];
        for (int done = 0; done < count; ) {
            int n = Math.min(mMaxBlocks, count - done);
            byte[] frame = new byte[14 + 3 * n];
            putHeader(frame, 0x06, service, n);
            putBlockList(frame, 14, first + done, n);
            byte[] response = exchange(frame, 0x07);
            if (response.length < 13 + n * BLOCK_SIZE || (response[12] & 0xFF) != n) {
                throw new IOException("Short read response");
            }
            System.arraycopy(response, 13, data, done * BLOCK_SIZE, n * BLOCK_SIZE);
            done += n;
        }
        return data;
    }

    /** Write Without Encryption of data (whole blocks) from block first, mMaxBlocks a frame. */
    private void writeBlocks(int service, int first, byte[] data, boolean progress)
            throws IOException, InterruptedException {
        int count = data.length / BLOCK_SIZE;
        if (progress && mListener != null) {
            mListener.onStartProgress(count);
        }
        for (int done = 0; done < count; ) {
            int n = Math.min(mMaxBlocks, count - done);
            byte[] frame = new byte[14 + 3 * n + n * BLOCK_SIZE];
            putHeader(frame, 0x08, service, n);
            putBlockList(frame, 14, first + done, n);
            System.arraycopy(data, done * BLOCK_SIZE, frame, 14 + 3 * n, n * BLOCK_SIZE);
            exchange(frame, 0x09);
            done += n;
            if (progress && mListener != null) {
                mListener.onProgress(done);
            }
        }
    }

    private void putHeader(byte[] frame, int code, int service, int blocks) {
        frame[0] = (byte) frame.length;
        frame[1] = (byte) code;
        System.arraycopy(mIdm, 0, frame, 2, 8);
        frame[10] = 1;
        frame[11] = (byte) service;
        frame[12] = (byte) (service >> 8);
        frame[13] = (byte) blocks;
    }

    private static void putBlockList(byte[] frame, int at, int first, int count) {
        for (int i = 0; i < count; i++) {
            int block = first + i;
            frame[at + 3 * i] = 0x00;
            frame[at + 3 * i + 1] = (byte) block;
            frame[at + 3 * i + 2] = (byte) (block >> 8);
        }
    }

    /** Sends a frame; checks the response code, the IDm and the status flags. */
    private byte[] exchange(byte[] frame, int responseCode) throws IOException {
        NfcF nfcF = mNfcF;
        if (nfcF == null) {
            throw new IOException("Not connected");
        }
        byte[] response = nfcF.transceive(frame);
        if (response.length < 12 || (response[1] & 0xFF) != responseCode || !sameIdm(response, 2)) {
            throw new IOException("Unexpected card response");
        }
        if (response[10] != 0 || response[11] != 0) {
            throw new IOException(String.format("Card refused the frame, status %02X %02X",
                    response[10], response[11]), new SmartTagException(response[11]));
        }
        return response;
    }

    private boolean sameIdm(byte[] response, int at) {
        for (int i = 0; i < 8; i++) {
            if (response[at + i] != mIdm[i]) {
                return false;
            }
        }
        return true;
    }
}
