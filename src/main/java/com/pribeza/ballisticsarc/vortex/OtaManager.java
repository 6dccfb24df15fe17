/*
 * Runs a firmware update over a device's command channel, reply by reply. updateDeviceFirmware
 * parses Intel HEX text into an address-to-byte table, splits the spanned range into load_size
 * pages, then sends reset and start commands through vortexManager. Every later step runs from
 * processResponse, which routes each reply by its first byte to a handler that checks it and sends
 * the next command: start, erase blocks, then for each page a write followed by a verify carrying
 * that page's CRC32. otaState guards each step, and reset reports the final state through the
 * delegate. A separate read mode asks for memory in 16-byte chunks and logs the bytes.
 */
package com.pribeza.ballisticsarc.vortex;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class OtaManager {

    private String Tag = "OtaManager";
    private static OtaManager instance = null;

    private OtaManagerDelegate delegate;

    private VortexManager vortexManager;
    private OtaState otaState;
    private OtaMode otaMode;
    private VortexDevice vortexDevice;


    /**
     * Flash base that erase commands count from; also the first address read mode asks for.
     */
    private int startAddress = 0x08000000;


    private short readWriteMaxLen = 256;
    private int addressOffset = 0;
    /**
     * Reused verify command: type 0x04, four address bytes, two length bytes, four CRC bytes;
     * writePage fills it and verifyPage sends it.
     */
    private byte [] verify_page_command_buffer = {0x04,0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private int imageStartAddress = 0;
    /**
     * Page payload size in bytes; set through setPacketSize before updateDeviceFirmware, which
     * sizes the write buffer and the page count from it.
     */
    private int load_size = 256;
    /**
     * Counts successful erase replies; it is compared with erasePages to decide when writing
     * begins.
     */
    private int erasedBlocks = 0;
    /**
     * Maps an absolute flash address to its data byte, filled by parseLine; addresses absent from
     * it are sent as 0xff.
     */
    private Hashtable<Integer, Byte> hexDict ;

    /**
     * Bytes before the payload in a write command: type, four address bytes, two length bytes.
     */
    private int write_page_header_size = 7;
    private byte [] write_page_command_buffer;

    /**
     * Index of the next page writePage will send; it is advanced before the send, so after a
     * verify reply it already points past the verified page.
     */
    private int currentPage = 0;
    private int num_pages = 0;

    /**
     * Optional overrides for the erase plan; getEraseConfig uses them only when both are non-zero.
     */
    private int pagesToErase;
    private double eraseDelayTime;

    /**
     * Leaves the delegate, manager and device unset; getInstance builds its shared object this
     * way, and that object is where the erase overrides are read from.
     */
    public OtaManager() {

    }

    public OtaManager(OtaManagerDelegate vortexMcuFwUpdate, VortexManager vortexManager, VortexDevice vortexDevice) {
        delegate = vortexMcuFwUpdate;
        this.vortexManager = vortexManager;
        this.vortexDevice = vortexDevice;
        otaState = OtaState.none;
        otaMode = OtaMode.none;
    }

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls get the same
     * object.
     */
    public static synchronized OtaManager getInstance()
    {
        if (instance == null)
        {
            instance = new OtaManager();
        }
        return instance;
    }

    public void setPagesToErase(int pagesToErase) {
        this.pagesToErase = pagesToErase;
    }
    public void setEraseDelayTime(double eraseDelayTime) {
        this.eraseDelayTime = eraseDelayTime;
    }
    public int getPagesToErase() {
        return this.pagesToErase;
    }
    public double getEraseDelayTime() {
        return this.eraseDelayTime;
    }


    /**
     * Reads page count and delay from the shared getInstance object, not this instance's fields,
     * so overrides must be set there. If either is zero both are replaced by per-device-type
     * defaults; for example device type 6 gives 6 pages with a 4 second delay, and an unknown type
     * gives 0 pages with 2 seconds, which makes eraseRange skip erasing.
     */
    private Map<String, Number> getEraseConfig() {
        int deviceType = vortexDevice.getDeviceType();
        int erasePages = getInstance().getPagesToErase();
        double eraseDelay = getInstance().getEraseDelayTime();

        if((eraseDelay == 0) || (erasePages == 0)){
            eraseDelay = 0.250;
            switch (deviceType) {
                case 1:
                    erasePages = 256;
                    break;
                case 3:
                case 4:
                    erasePages = 0xA;
                    eraseDelay = 2;
                    break;
                case 5:
                    erasePages = 0x100;
                    break;
                case 6:
                    erasePages = 0x6;
                    eraseDelay = 4;
                    break;
                default:
                    erasePages = 0;
                    eraseDelay = 2;
                    break;
            }
        }

        Map<String, Number> map = new HashMap<String, Number>();

        map.put("erasePages", erasePages);
        map.put("eraseDelay", eraseDelay);

        return map;
    }

    public void setPacketSize(int size) {
        load_size = size;
    }

    /**
     * Decodes one Intel HEX record and stores data bytes into hexDict at absolute addresses.
     * Returns true only for the end-of-file record; every other record, a null line or a line
     * without the leading colon returns false, so the caller keeps reading. A byte count larger
     * than the decoded data throws, which updateDeviceFirmware catches.
     */
    private boolean parseLine(String line) {
        if (line == null)
        {
            return false;
        }

        if (!line.startsWith(":")) {
            Log.e(Tag, String.format("Invalid line: %s", line));
            return false;
        };


        byte[] lineBytes = VortexUtils.HexStringToBytes(line, 1);

        int byteCount = lineBytes[0] & 0xff;
        // Record layout: byte count, big-endian 16-bit address, record type, then data from index
        // 4.
        int address = (lineBytes[1] << 8 & 0xFF00) + (lineBytes[2] & 0xff);
        byte recordType = lineBytes[3];

        switch (recordType) {
            case 0: // data
            {
                // The 16-bit record address is added to the offset set by the latest type 2 or 4
                // record; e.g. offset 0x08000000 and address 0x0100 store at 0x08000100.
                int computedAddress = address + addressOffset;
                for (int i = 0; i < byteCount; i++) {
                    hexDict.put(computedAddress + i, lineBytes[4 + i]);
                }
                break;
            }
            case 1: // end of file
                Log.e(Tag, "EOF");
                return true; // success, EOF reached, no more needed
            case 2: // segment base address
                Log.e(Tag, "Extended Segment Address");
                // Segment value times 16; e.g. 0x1000 gives offset 0x10000.
                addressOffset = (((lineBytes[4] & 0xff) << 8 & 0xFF00) + (lineBytes[5] & 0xff)) * 16; // shift left 4 bits (multiply by 16)
                break;
            case 3: // start segment address
                Log.e(Tag, "Start Segment Address");
                // no real need to know this info
                break;

            case 4: // extended linear address
                // The two data bytes become the upper 16 bits; e.g. 0x08 0x00 gives offset
                // 0x08000000.
                addressOffset = (lineBytes[4] << 24 & 0xff000000) + (lineBytes[5] << 16 & 0xff0000); // shift left 16 bits
                Log.e(Tag, "Extended Linear Address");

                break;

            case 5: // start linear address
                Log.e(Tag, "Start Linear Address");
                break;
        }

        return false;
    }

    /**
     * Scans every key for the lowest and highest stored address; on an empty table it returns
     * {Integer.MAX_VALUE, 0}.
     */
    private int[] getMinMaxHexDictValues() {
        int min = Integer.MAX_VALUE;
        int max = 0;

        Set<Integer> keys = hexDict.keySet();
        for(Integer key: keys){
            if(key > max){
                max = key;
            }
            if(key < min){
                min = key;
            }
        }

        return new int[]{min, max};
    }


    /**
     * Parses the whole text, then plans pages from the lowest to the highest stored address, gaps
     * included. Returns false if parsing throws, no EOF record is seen, or the state machine is
     * not idle; true only means the start command was sent, since the rest proceeds through
     * processResponse.
     */
    public boolean updateDeviceFirmware(String fw) {
        // Each call starts from an empty table and zero offset so bytes and offsets from an
        // earlier image do not carry over.
        hexDict  = new Hashtable<Integer, Byte>();
        addressOffset = 0;

        boolean eofFound = false;
        BufferedReader bufReader = new BufferedReader(new StringReader(fw));
        String line=null;
        try {
            while( (line=bufReader.readLine()) != null ) {
               if (parseLine(line)) {
                   // eof reached
                   eofFound = true;
                   break;
               }
            }
        }
        catch (Exception e)
        {
            Log.e(Tag, e.getMessage());
            return false;
        }

        if (!eofFound)
        {
            Log.e(Tag,"No EOF Record found in ROM Hex Contents");
            return false;
        }

        int[] minMax = getMinMaxHexDictValues();
        int minAddress = minMax[0];
        int maxAddress = minMax[1];
        // The span includes gaps, so it equals hexDict.size() only for a contiguous image.
        int length = maxAddress - minAddress + 1;
        Log.e(Tag, String.format("Address of Binary Image is from %d, to %d for a size of %d",minAddress, maxAddress, length));
        if (length == hexDict.size()) {
            Log.e(Tag, ".hex file has NO gaps to fill in");
        } else {
            Log.e(Tag, ".hex file has gaps");
        }

        // Ceiling division: length 1000 with load_size 256 gives 3 whole pages plus 232 bytes, so
        // 4 pages.
        num_pages = length / load_size;
        if ((length % load_size) > 0) {
            num_pages++;
        }

        Log.e(Tag, String.format("There will be %d writes for the OTA update", num_pages - 1));

        // One buffer, header plus payload, reused for every page; writePage overwrites every byte
        // of it each time.
        write_page_command_buffer = new byte[load_size + write_page_header_size];
        Arrays.fill(write_page_command_buffer, (byte)0xff);

        currentPage = 0;
        imageStartAddress = minAddress;
        Log.e(Tag, "done pre-processing the file");

        // A reset command is sent before start; its reply goes to processGenericResponse, which
        // takes no action.
        sendResetCommand();
        return startOtaUpdate();
    }

    private void sendResetCommand() {
        // Encode command
        byte[] command = new byte[1];
        command[0] = (byte) 0x05;
        Log.e(Tag, "--------> OTA ResetCommand"); // NOI18N

        vortexManager.sendOtaCommand(vortexDevice, command);
    }

    /**
     * Ends a run with either outcome: marks the state reset, sends the reset command and reports
     * progress 1.0 with the given state. Nothing in this class sets otaState back to none, so
     * afterwards the same instance refuses startOtaUpdate and startRead.
     */
    private void reset(McuFirmwareUpdateState state) {
        Log.e(Tag, "Sending OTA reset to device: " + state);

        otaState = OtaState.reset;

        sendResetCommand();

        delegate.vortexMcuFirmwareUpdateProgress(state, (float)1.0);
    }



    /**
     * Only an idle instance can begin; update mode makes processStartResponse go on to erasing.
     */
    private boolean startOtaUpdate() {
        if (otaState != OtaState.none) {
            Log.e(Tag, "OTA update failed. Not in correct starting state");
            return false;
        }

        otaMode = OtaMode.updateFirmwareMode;
        otaState = OtaState.start;
        return start();
    }


    private boolean start() {
        if (otaState != OtaState.start) {
            Log.e(Tag, "OTA start failed: Not in correct starting state");
            return false;
        }

        otaState = OtaState.start;

        // Encode command
        byte[] command = new byte[1];
        command[0] = (byte) 0x00;
        Log.e(Tag, "--------> OTA Start"); // NOI18N

        vortexManager.sendOtaCommand(vortexDevice, command);
        return true;

    }

    /**
     * Status byte 0 means success; then the mode picks the next step: read mode reads, update mode
     * erases, and mode none takes no further step.
     */
    private void processStartResponse(byte[] data) {

        // Check command type
        if (data[0] != 0x00) {
            Log.e(Tag, "OTA: Not start response");
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        if (data[1] != 0x00) {
            Log.e(Tag, "OTA: Start Failed");
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        Log.e(Tag,"<-------- Start Successful");

        // If mode is READ, then proceed to read page state, else start erase process
        if (otaMode == OtaMode.readMode) {
            otaState = OtaState.readPage;
            readPage();
        }
        else if (otaMode == OtaMode.updateFirmwareMode) {
            otaState = OtaState.eraseRange;
            eraseRange();
        }

    }

    /**
     * Sends one erase command per 2048-byte block from startAddress, reports progress i/erasePages
     * before each send and sleeps eraseDelay seconds on the calling thread after it. Replies
     * arrive separately through processEraseRangeResponse.
     */
    private void eraseRange() {
        if (otaState != OtaState.eraseRange) {
            Log.e(Tag, "OTA erase range failed: Not in correct state");
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        Map<String, Number> eraseConfig = getEraseConfig();
        int erasePages = eraseConfig.get("erasePages").intValue();
        double eraseDelay = eraseConfig.get("eraseDelay").doubleValue();


        // Create EraseRangeCommand
        for(int i = 0; i < erasePages; i++) {

            // Blocks are 2048 bytes apart; e.g. i = 2 gives 0x08001000.
            int erase_address = startAddress + (i * 2048);
            byte[] command = new byte[]{0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            command[1] = (byte) (erase_address >> 24 & 0xFF);
            command[2] = (byte) (erase_address >> 16 & 0xFF);
            command[3] = (byte) (erase_address >> 8 & 0xFF);
            command[4] = (byte) (erase_address & 0xFF);
            command[5] = (byte) (0x00);
            command[6] = (byte) (0x00);
            // Bytes 5 to 8 hold 0x00000800, which equals the 2048-byte block stride.
            command[7] = (byte) (0x08);
            command[8] = (byte) (0x00);
            Log.e(Tag, "--------> OTA Erase Range");

            delegate.vortexMcuFirmwareUpdateProgress(McuFirmwareUpdateState.MCU_ERASING, (float)i / (float)erasePages);

            vortexManager.sendOtaCommand(vortexDevice, command);
            // Seconds to milliseconds: 0.25 gives 250 ms and 4 gives 4000 ms.
            long sleepMillis = (long) (eraseDelay * 1000.0);
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // Restore interrupted status
                Thread.currentThread().interrupt();
                Log.e(Tag, "Erase sleep was interrupted", e);
            }
        }

        // No erase reply comes when there is no block to erase, so writing starts now.
        if (erasePages == 0) {
            otaState = OtaState.writePage;
            writePage();
        }
    }

    /**
     * Writing starts only when the count of successful erase replies reaches erasePages, 5 seconds
     * after that reply on the main looper (at once from eraseRange when erasePages is 0).
     */
    private void processEraseRangeResponse(byte[] data) {

        if (data.length != 2) {
            Log.e(Tag, String.format("Erase Range data size invalid. expecting 2, got %d", data.length));
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        // Check command type
        if (data[0] != 0x02) {
            Log.e(Tag,"OTA: Not erase range response");
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        if (data[1] != 0x00) {
            Log.e(Tag, String.format("OTA: erase range failed: %d", data[1]));
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        Log.e(Tag,"<-------- Erase Range Successful");
        // The handler posts to the main looper, so writing resumes on the main thread whatever
        // thread delivered this reply.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Recomputes the erase plan so the count compared here matches the one eraseRange used,
        // provided the overrides have not changed in between.
        int erasePages = getEraseConfig().get("erasePages").intValue();
        erasedBlocks++;

        if (erasedBlocks == erasePages) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    otaState = OtaState.writePage;
                    writePage();

                }
            }, 5000);
        }
    }

    /**
     * Builds and sends one page, header plus payload taken from hexDict, and prepares the matching
     * verify command. When currentPage has reached num_pages it finishes with a complete reset
     * instead.
     */
    private void writePage() {
        if (otaState != OtaState.writePage) {
            Log.e(Tag, "OTA write page failed: Not in correct state");
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        // check if we are done
        if (currentPage >= num_pages) {
            Log.e(Tag, "writePage() - all pages written - resetting device");
            reset(McuFirmwareUpdateState.MCU_COMPLETE);
            return;
        }

        // For example imageStartAddress 0x08000000 and page 2 with load_size 256 gives 0x08000200.
        int address = imageStartAddress + (currentPage * load_size);
        byte addr1 = (byte)(address >> 24 & 0xFF);
        byte addr2 = (byte)(address >> 16 & 0xFF);
        byte addr3 = (byte)(address >> 8 & 0xFF);
        byte addr4 = (byte)(address & 0xFF);

        write_page_command_buffer[0] = (byte)0x03;
        write_page_command_buffer[1] = addr1;
        write_page_command_buffer[2] = addr2;
        write_page_command_buffer[3] = addr3;
        write_page_command_buffer[4] = addr4;
        write_page_command_buffer[5] = (byte)(load_size >> 8 & 0xFF);
        write_page_command_buffer[6] = (byte)(load_size & 0xFF);



        // now copy the values out of the hash table object
        for (int k = 0; k < load_size; k++) {
            Byte dictionaryValue = hexDict.get(address + k);
            byte valueTakenFromPreprocessedData = (byte)0xff;
            if (dictionaryValue != null) {
                valueTakenFromPreprocessedData = dictionaryValue.byteValue();
            }
            write_page_command_buffer[k + write_page_header_size] = valueTakenFromPreprocessedData;
        }

        // calculate the CRC on the buffer, this needs to be sent in the verify command
        CRC32 crc = new CRC32();
        // CRC32 covers only the payload bytes after the 7-byte header.
        crc.update(write_page_command_buffer, write_page_header_size, write_page_command_buffer.length - write_page_header_size);
        long crcValue = crc.getValue();

        verify_page_command_buffer[0] = (byte)0x04;
        verify_page_command_buffer[1] = addr1;
        verify_page_command_buffer[2] = addr2;
        verify_page_command_buffer[3] = addr3;
        verify_page_command_buffer[4] = addr4;
        verify_page_command_buffer[5] = (byte)(load_size >> 8 & 0xFF);
        verify_page_command_buffer[6] = (byte)(load_size & 0xFF);

        // The CRC goes big-endian into bytes 7 to 10 of the verify command.
        verify_page_command_buffer[7] = (byte)((crcValue >> 24) & 0xFF);
        verify_page_command_buffer[8] = (byte)((crcValue >> 16) & 0xFF);
        verify_page_command_buffer[9] = (byte)((crcValue >> 8) & 0xFF);
        verify_page_command_buffer[10] = (byte)(crcValue & 0xFF);

        // Progress is page index over num_pages - 1; e.g. page 1 of 4 pages reports about 0.33.
        float progressPercent = (float)currentPage / (float)(num_pages - 1);
        delegate.vortexMcuFirmwareUpdateProgress(McuFirmwareUpdateState.MCU_INPROGRESS, progressPercent);

        Log.e(Tag,  String.format("--------> OTA Write Page: %d of %d, CRC: %d", currentPage, num_pages - 1, crcValue)); // NOI18N
        Log.e(Tag, VortexUtils.BytesToHexString(write_page_command_buffer));

        // Incremented before sending so the verify reply handler can tell whether the page just
        // verified was the last.
        currentPage = currentPage + 1;
        vortexManager.sendOtaCommand(vortexDevice, write_page_command_buffer);

    }

    /**
     * A valid write reply is exactly two bytes, type 0x03 and status 0; only then is the prepared
     * verify command sent.
     */
    private void processWritePage(byte[] data) {
        if (data.length != 2) {
            Log.e(Tag, String.format("Write page response size invalid. expecting 2, got %d", data.length));
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        // Check command type
        if (data[0] != 0x03) {
            Log.e(Tag, "OTA: Not write page response");
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        if (data[1] != 0x00) {
            Log.e(Tag, String.format("OTA: write page failed: %d", data[1]));
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        Log.e(Tag,"<-------- Write Page Successful");
        otaState = OtaState.verifyPage;
        verifyPage();
    }

    /**
     * Sends the verify buffer writePage filled for the page just written, so nothing may rebuild
     * it in between.
     */
    private void verifyPage() {
        if (otaState != OtaState.verifyPage) {
            Log.e(Tag, "OTA verify page failed: Not in correct state");
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        Log.e(Tag, "--------> OTA Verify Page"); // NOI18N

        vortexManager.sendOtaCommand(vortexDevice, verify_page_command_buffer);
    }

    /**
     * On a good verify reply either finishes with a complete reset or returns to writePage for the
     * next page, so pages go write, verify, write, verify in strict order.
     */
    private void processVerifyPage(byte[] data) {

        if (data.length != 2) {
            Log.e(Tag, String.format("Verify page response size invalid. expecting 2, got %d", data.length));
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        // Check command type
        if (data[0] != 0x04) {
            Log.e(Tag, "OTA: Not verify page response");
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        if (data[1] != 0x00) {
            Log.e(Tag, String.format("OTA: write page failed: %d", data[1]));
            // TODO: handle error
            reset(McuFirmwareUpdateState.MCU_ERROR);
            return;
        }

        Log.e(Tag, "<-------- Verify Page Successful");

        if (currentPage >= num_pages) {
            Log.e(Tag,"processVerifyPage() - finished updating the device, resetting now...");
            reset(McuFirmwareUpdateState.MCU_COMPLETE);
            return;
        }

        otaState = OtaState.writePage;
        writePage();

    }


    // Read Mode
    int addressToRead = 0;
    short numBytesToRead = 0;
    /**
     * Read mode setup: from startAddress, 256 bytes in total, then the same start command an
     * update uses.
     */
    private boolean startRead() {

        if (otaState != OtaState.none) {
            Log.e(Tag, "OTA start failed: Not in correct starting state");
            return false;
        }

        addressToRead = startAddress;
        numBytesToRead = 256;
        otaMode = OtaMode.readMode;

        otaState = OtaState.start;
        return start();
    }

    /**
     * Requests 16 bytes at addressToRead; a wrong state only logs, without a reset.
     */
    private void readPage() {
        if (otaState != OtaState.readPage) {
            Log.e(Tag, "Read Page failed: Not in the correct starting state");
            // TODO: handle error
            return;
        }

        Log.e(Tag, "Sending OTA Read Page request to device");

        otaState = OtaState.readPage;

        // Encode command: type, 4-byte address, 2-byte length
        byte[] command = new byte[1 + 4 + 2];
        command[0] = (byte) 0x01;
        command[1] = (byte) (addressToRead >> 24 & 0xFF);
        command[2] = (byte) (addressToRead >> 16 & 0xFF);
        command[3] = (byte) (addressToRead >> 8 & 0xFF);
        command[4] = (byte) (addressToRead & 0xFF);
        // The length bytes ask for 16 bytes, matching the step processReadPageResponse advances
        // by.
        command[5] = (byte) (0);
        command[6] = (byte) (16);

        Log.e(Tag, "--------> OTA Read Page"); // NOI18N

        vortexManager.sendOtaCommand(vortexDevice, command);

    }


    /**
     * Logs the payload after the two header bytes and advances by 16, so 256 bytes take 16
     * requests before a complete reset. A wrong type or failed status only logs and returns,
     * leaving otaState at readPage.
     */
    private void processReadPageResponse(byte[] data) {
        // Check command type
        if (data[0] != 0x01) {
            Log.e(Tag, "OTA: Not read response");
            return;
        }

        // Check command success
        if (data[1] != 0x00) {
            Log.e(Tag, "OTA: Read page failed");
            // TODO: check error message
            return;
        }

        Log.e(Tag, "<-------- Read Page Successful");

        Log.e(Tag, String.format("Read Page Bytes: %s", VortexUtils.BytesToHexString(data, 2, data.length - 2)));

        numBytesToRead-=16;
        addressToRead+=16;

        if (numBytesToRead > 0) {
            otaState = OtaState.readPage;
            readPage();
        }
        else {
            otaState = OtaState.reset;
            reset(McuFirmwareUpdateState.MCU_COMPLETE);
        }
    }


    /**
     * Single entry for device replies: byte 0 is the command type and byte 1 a status code.
     * Replies shorter than two bytes are dropped.
     */
    public void processResponse(VortexDevice device, byte[] data) {
        Log.e(Tag, String.format("OTA Reply Bytes: %s", VortexUtils.BytesToHexString(data)));

        if (data.length < 2) {
            Log.e(Tag, "ota command reply is not long enough to be valid");
            return;
        }

        // This switch only logs the status; each handler below checks the status itself.
        switch (data[1]) {
            case 0x00:
                Log.e(Tag,"OTA Command Successful");
                break;
            case 0x01:
                Log.e(Tag,"OTA Command failed");
                break;
            case 0x02:
                Log.e(Tag,"OTA Command: wrong state");
                break;
            case 0x03:
                Log.e(Tag,"OTA Command: Invalid command");
                break;
            case 0x04:
                Log.e(Tag,"OTA Command: Timeout");
                break;
            default:
                Log.e(Tag, "OTA Command: unknown failure");
                break;
        }

        switch (data[0]) {
            case 0x00: // Start
                processStartResponse(data);
                break;

            case 0x01: // Read
                processReadPageResponse(data);
                break;

            case 0x02: // Erase
                processEraseRangeResponse(data);
                break;

            case 0x03: // Write
                processWritePage(data);
                break;

            case 0x04: // Verify
                processVerifyPage(data);
                break;

            case 0x05: // Reset
                processGenericResponse(data);
                break;

            default:
                processGenericResponse(data);
                break;
        }

    }

    /**
     * Reset and unknown replies end here with no action.
     */
    private void processGenericResponse(byte[] data) {
    }

}
