/*
 * Splits a byte array into two header bytes, a big-endian 16-bit payload length, a 32-bit frame
 * counter, a 32-bit MIC, and payload bytes. Later chunks are appended with addToPayload until
 * isComplete. With a device key and MAC address, validateMIC recomputes an AES-CMAC over a built
 * 24-byte block plus the payload and compares its first four bytes with the received MIC. decrypt
 * XORs the payload with an AES counter-mode keystream into clearmessage. Before logMessage can
 * report anything, decrypt must have run.
 */
package com.pribeza.ballisticsarc.vortex;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/*
* Parse a raw cipher text message and sort it out into the
* appropriate parameters like header, length, frame counter,
* MIC, payload, etc. Given a MAC address and key, it can calculate
* the Message Integrity Check to determine if the message is valid.
*
* Can decrypt using frame counter, mac address and key.
*
 */

public class VortexMessage {

    private String header;
    /**
     * Declared payload size from bytes 2-3. It is signed, so values of 0x8000 and above are
     * negative.
     */
    private short length;
    public int framecount;
    /**
     * Received MIC from bytes 8-11, compared in validateMIC against the value from calculateMIC.
     */
    private int mic;
    /**
     * Sized to the declared length; its position counts the payload bytes received so far.
     */
    private ByteBuffer payload;

    private static String Tag = "VortexMessage";

    /**
     * Set as soon as decrypt starts, even if decryption then fails, so decrypt runs its work at
     * most once.
     */
    private boolean isDecrypted;
    public byte[] clearmessage;

    /**
     * Requires at least 12 bytes, otherwise getInt(8) throws IndexOutOfBoundsException. Example: a
     * 20-byte msg declaring length 30 copies 8 payload bytes into a 30-byte buffer, leaving 22 for
     * addToPayload.
     */
    public VortexMessage(byte[] msg) {
        ByteBuffer bb = ByteBuffer.wrap(msg);
        bb.order(ByteOrder.BIG_ENDIAN);

        byte[] headerBytes = new byte[2];
        bb.position(0);
        bb.get(headerBytes, 0, 2);
        header = VortexUtils.BytesToHexString(headerBytes);

        length = bb.getShort(2);

        framecount = bb.getInt(4);
        mic = bb.getInt(8) ;

        // Everything after the 12 byte header is payload; the rest may arrive later
        int payload_size = msg.length - (4+4+4); 
        // A negative declared length gives a zero-capacity buffer, and bytes beyond the declared
        // length are dropped here.
        payload = ByteBuffer.allocate(Math.max(length, 0));
        payload_size = Math.max(0, Math.min(payload_size, payload.capacity()));

        byte[] payloadBytes = new byte[payload_size];
        bb.position(3 * 4);
        bb.get(payloadBytes, 0, payload_size);
        payload.put(payloadBytes);

        isDecrypted = false;
        clearmessage = new byte[0];
    }

    static public byte []test_data = { 0x0, 0x11, 0x22, 0x33, 0x44,0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77 };

    /**
     * Holds once exactly length bytes are in, including at once for length 0. With a negative
     * length the position stays 0, so this never holds.
     */
    public boolean isComplete() {
        if (length == payload.position()) return true;
        return false;
    }

    public void addToPayload(byte[] message) {
        // Bytes past the remaining capacity are dropped, so excess data never overflows the
        // buffer.
        payload.put(message, 0, Math.min(message.length, payload.remaining()));
    }

    /**
     * Uses the whole backing array, so on an incomplete message the unfilled tail counts as zeros.
     */
    public boolean validateMIC(byte[]key, byte[]macAddress) {
        int validatedMIC = calculateMIC(key, macAddress, framecount, payload.array());
        if (validatedMIC == mic) return true;
        return false;
    }

    /**
     * Standard AES-CMAC via Bouncy Castle. The key must be a valid AES key length or init throws,
     * and the output is 16 bytes, the AES block size.
     */
    static public byte[] getCMAC(byte[] messageData, byte[] keyData) throws Exception {

        KeyParameter keyParam = new KeyParameter(keyData);
        AESEngine aesEngine = new AESEngine();
        CMac mac = new CMac(aesEngine);
        mac.init(keyParam);
        mac.update(messageData, 0, messageData.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    static public byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    static public byte[] macAddress = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66 };


    /**
     * Builds a 24-byte block: a marker at byte 0, the six MAC bytes at 4-9, and the frame counter
     * big-endian at 10-13. It then adds payload length plus 8 at 14-15, two fixed bytes at 16-17,
     * the payload length at 18-19 and the frame counter again at 20-23. The payload is appended
     * and the CMAC taken. Example: a 10-byte payload puts 0x00,0x12 at 14-15 and 0x00,0x0A at
     * 18-19.
     */
    static public int calculateMIC(byte[] keyData, byte[] macData, int frameCounter, byte [] payload) {
        Security.addProvider(new BouncyCastleProvider());
        int payloadSize = payload.length;
        int sum = 0;
        int payloadSizeFinal = payloadSize+ 8; // account for extra headers
        byte[] activeBleConenctionHeader = new byte[24];
        // first byte;
        activeBleConenctionHeader[0] = 71;
        activeBleConenctionHeader[1] = 0;
        activeBleConenctionHeader[2] = 0;
        activeBleConenctionHeader[3] = 0;
        // next 6 bytes contain mac address;

        activeBleConenctionHeader[4] = 0;
        activeBleConenctionHeader[5] = 0;
        activeBleConenctionHeader[6] = 0;
        activeBleConenctionHeader[7] = 0;
        activeBleConenctionHeader[8] = 0;
        activeBleConenctionHeader[9] = 0;

        activeBleConenctionHeader[10] = 0;
        activeBleConenctionHeader[11] = 0;
        activeBleConenctionHeader[12] = 0;
        activeBleConenctionHeader[13] = 0;
        activeBleConenctionHeader[14] = 0;
        activeBleConenctionHeader[15] = 0;

        activeBleConenctionHeader[16] = 0;
        activeBleConenctionHeader[17] = 0;
        activeBleConenctionHeader[18] = 0;
        activeBleConenctionHeader[19] = 0;
        activeBleConenctionHeader[20] = 0;
        activeBleConenctionHeader[21] = 0;

        activeBleConenctionHeader[22] = 0;
        activeBleConenctionHeader[23] = 0;

        // macData must hold at least six bytes or this throws ArrayIndexOutOfBoundsException.
        activeBleConenctionHeader[4] = macData[0];
        activeBleConenctionHeader[5] = macData[1];
        activeBleConenctionHeader[6] = macData[2];
        activeBleConenctionHeader[7] = macData[3];
        activeBleConenctionHeader[8] = macData[4];
        activeBleConenctionHeader[9] = macData[5];
        activeBleConenctionHeader[10] = (byte)((frameCounter >> 24) & 0xff);
        activeBleConenctionHeader[11] = (byte)((frameCounter >> 16) & 0xff);
        activeBleConenctionHeader[12] = (byte)((frameCounter >> 8) & 0xff);
        activeBleConenctionHeader[13] = (byte)((frameCounter ) & 0xff);
        activeBleConenctionHeader[14] = (byte)((payloadSizeFinal >> 8 ) & 0xff);
        activeBleConenctionHeader[15] = (byte)((payloadSizeFinal ) & 0xff);
        activeBleConenctionHeader[16] = (byte) 0xAA;
        activeBleConenctionHeader[17] = (byte) 0x55;
        activeBleConenctionHeader[18] = (byte)((payloadSize >> 8 ) & 0xff);
        activeBleConenctionHeader[19] = (byte)((payloadSize ) & 0xff);
        activeBleConenctionHeader[20] = (byte)((frameCounter >> 24) & 0xff);
        activeBleConenctionHeader[21] = (byte)((frameCounter >> 16) & 0xff);
        activeBleConenctionHeader[22] = (byte)((frameCounter >> 8) & 0xff);
        activeBleConenctionHeader[23] = (byte)((frameCounter ) & 0xff);

        byte[]finalArray = new byte[activeBleConenctionHeader.length+payload.length];
        System.arraycopy(activeBleConenctionHeader, 0, finalArray, 0, activeBleConenctionHeader.length);
        System.arraycopy(payload, 0, finalArray, activeBleConenctionHeader.length, payload.length);
        try {
            byte[] ciphertext = getCMAC(finalArray, keyData);
            // The masks stop sign extension of each byte, so CMAC bytes 0x80,0x01,0x02,0x03
            // combine to 0x80010203.
            sum  = (ciphertext[0] << 24) & 0xff000000;
            sum += (ciphertext[1] << 16) & 0x00ff0000;
            sum += (ciphertext[2] << 8) & 0x0000ff00;
            sum += ciphertext[3] & 0x000000ff;
        } catch (Exception ex) {
            // Any CMAC failure yields 0, which fails validateMIC unless the received MIC is also
            // 0.
            sum = 0;
        }

        return sum ;
    }

    /**
     * On any exception clearmessage becomes empty, and because the flag is already set a later
     * call with another key returns at once.
     */
    public void decrypt(byte[] keyData, byte[] macAddress ) {
        if (isDecrypted) return;
        isDecrypted = true;
        try {
            clearmessage = encryptDecrypt(keyData, macAddress, framecount, payload.array());
        } catch (Exception ex) {
            clearmessage = new byte[0];
        }
    }

    /**
     * Counter mode built on single-block AES-ECB. Each 16-byte block holds 0x10 at byte 0, the MAC
     * at 4-9, the frame counter at 10-13 and a block counter starting at 1 at 14-15. Each block is
     * encrypted and XORed into a copy of the input, so the same call both encrypts and decrypts
     * and theinput is left unchanged.
     */
    static public byte[] encryptDecrypt(byte[] keyData, byte[] macData, int frameCounter, byte[] theinput) throws Exception {
        int size = theinput.length;
        int offset = 0;
        short cntr = 1;
        byte[] output = new byte[size];

        System.arraycopy(theinput, 0, output, 0, theinput.length);

        byte[] activeBleConenctionHeader = new byte[16];
        // first byte;
        activeBleConenctionHeader[0] = 0;
        activeBleConenctionHeader[1] = 0;
        activeBleConenctionHeader[2] = 0;
        activeBleConenctionHeader[3] = 0;
        activeBleConenctionHeader[4] = 0;
        activeBleConenctionHeader[5] = 0;
        activeBleConenctionHeader[6] = 0;

        activeBleConenctionHeader[7] = 0;
        activeBleConenctionHeader[8] = 0;
        activeBleConenctionHeader[9] = 0;
        activeBleConenctionHeader[10] = 0;
        activeBleConenctionHeader[11] = 0;
        activeBleConenctionHeader[12] = 0;
        activeBleConenctionHeader[13] = 0;

        activeBleConenctionHeader[14] = 0;
        activeBleConenctionHeader[15] = 0;

        activeBleConenctionHeader[0] = 0x10;
        // next 6 bytes after the first four contain mac address;
        activeBleConenctionHeader[4] = macData[0];
        activeBleConenctionHeader[5] = macData[1];
        activeBleConenctionHeader[6] = macData[2];
        activeBleConenctionHeader[7] = macData[3];
        activeBleConenctionHeader[8] = macData[4];
        activeBleConenctionHeader[9] = macData[5];
        activeBleConenctionHeader[10] = (byte)((frameCounter >> 24) & 0xff);
        activeBleConenctionHeader[11] = (byte)((frameCounter >> 16) & 0xff);
        activeBleConenctionHeader[12] = (byte)((frameCounter >> 8) & 0xff);
        activeBleConenctionHeader[13] = (byte)((frameCounter ) & 0xff);

        SecretKeySpec skeySpec = new SecretKeySpec(keyData, "AES");
        // Instantiate the cipher
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        // Example: a 20-byte input uses counter 1 for bytes 0-15 and counter 2 for bytes 16-19.
        // size then drops from 4 to -12 and the loop ends. An empty input returns an empty array.
        while (size > 0) {
            activeBleConenctionHeader[8+6] = (byte)((cntr >> 8 ) & 0xff);
            activeBleConenctionHeader[9+6] = (byte)((cntr ) & 0xff);
            byte[] ciphertext = cipher.doFinal(activeBleConenctionHeader);
            int len = Math.min(ciphertext.length, size);
            for (int i=0; i < len; i++) {
                output[offset+i] ^=  ciphertext[i];
            }
            offset +=  ciphertext.length;
            size -= ciphertext.length;
            cntr++;
        }
        return  output;
    }

    /**
     * Compares as unsigned 32-bit values, so an equal or older counter fails. After
     * lastFrameCounter 0xFFFFFFFF, no counter passes.
     */
    public boolean hasValidFrameCounter(int lastFrameCounter) {
        long last = 0xffffffffL & lastFrameCounter;
        long current = 0xffffffffL & framecount;
        Log.e("VortexMessage", String.format("Last FC, %d, this FC: %d",last, current));
        if (current > last) return true;
        return false;
    }

    public void logMessage() {
        byte typeId;
        if (!isDecrypted) {
            Log.i(Tag, "Not yet decrypted");
            return;
        }

        // An empty clear message gives type -1 and logs as unknown.
        typeId = clearmessage.length > 0 ? clearmessage[0] : -1;
        switch (typeId) {
            case 0 : Log.i(Tag,"Subscribe message");
                {
                    // Text starts after three leading bytes. With only two clear bytes the offset
                    // becomes 2 and the length 0, giving an empty string instead of an exception.
                    String msg = new String(clearmessage, Math.min(3, clearmessage.length), Math.max(0, clearmessage.length-3), Charset.forName("UTF-8"));
                    Log.i(Tag, msg);
                }
                break;
            case 1 : Log.i(Tag,"Unsubscribe message");
                {
                    String msg = new String(clearmessage, Math.min(3, clearmessage.length), Math.max(0, clearmessage.length - 3), Charset.forName("UTF-8"));
                    Log.i(Tag, msg);
                }
                break;
            case 2 : Log.i(Tag,"Publish message"); break;
            case 3 : Log.i(Tag,"Reset message"); break;
            case 4 : Log.i(Tag,"OTA message"); break;
            default : Log.i(Tag,"Unknown message"); break;
        }
    }
}
