/*
 * Runs one SMS check on its own thread and keeps, per numbered slot, a count of successful checks
 * in a record store so the counts survive restarts. The constructor loads the nine counts, and
 * start() launches run(). run() asks SmsChecker once, bumps the slot's count, saves it, and either
 * moves the game to its next state or resets the count and sets the shared state flag. Other code
 * reads the static state: 0 while checking, 1 when the count reached its limit, 2 when the check
 * failed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import payment.sms.SmsChecker;

public final class CrackTask implements Runnable {
    private Thread thread;
    private boolean isRunning = true;
    /**
     * One count per slot. equationIndex must fall in 0..8, so the constructor argument must be
     * 1..9.
     */
    public byte[] failCount = new byte[9];

    private SmsChecker smsChecker;

    /**
     * Static, so it is shared by every instance and readable without one; setState lets other code
     * overwrite it.
     */
    public static byte state;

    public int maxTries;

    public int equationIndex;

    public static String successText = "\u7834\u89e3\u6210\u529f";
    public static String failureText = "\u7834\u89e3\u5931\u8d25\uff0c\u91cd\u65b0\u7834\u89e3";

    public CrackTask(int equationIndex) {
        // The argument is 1-based. Slots 1 and 3 allow three successful checks per round, and all
        // others allow two.
        this.equationIndex = equationIndex-1;
        if (equationIndex == 1 || equationIndex == 3) {
            maxTries = 3;
        } else {
            maxTries = 2;
        }
        smsChecker = new SmsChecker(AppHolder.midlet);
        state = 0;
        loadRecord();
    }

    public final void start() {
        isRunning = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        // The body clears isRunning at once, so each start() gives exactly one pass.
        while(isRunning){
            isRunning = false;
            state = 0;
            if (smsChecker.check()) {
                // The post-increment compares the old count. With maxTries 3, counts 0 and 1
                // advance the game and are saved as 1 and 2, while a third success resets the slot
                // to 0 and sets state 1.
                if (failCount[equationIndex]++ < maxTries - 1) {
                    saveRecord();
                    isRunning = false;
                    AppHolder.game.changeState(AppHolder.game.nextState, AppHolder.game.pageKind);
                } else {
                    isRunning = false;
                    failCount[equationIndex] = 0;
                    saveRecord();
                    state = 1;
                }
            } else {
                isRunning = false;
                state = 2;
            }
        }
    }

    public static void setState(byte newState) {
        state = newState;
    }

    private void saveRecord() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Always nine bytes, one per slot in slot order, matching what loadRecord reads back.
            for (int i = 0; i < 9; i++) dataOutputStream.writeByte(failCount[i]);
            byte[] recordData = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("CYJ_SMS", true);
            // Record id 1 is the only record used; the first save creates it.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, recordData, 0, recordData.length);
            } else {
                recordStore.addRecord(recordData, 0, recordData.length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadRecord() {
        try {
            // Opening with create set to true gives an empty store on first use instead of an
            // exception.
            RecordStore recordStore = RecordStore.openRecordStore("CYJ_SMS", true);
            if (recordStore.getNumRecords() > 0) {
                byte[] recordData = recordStore.getRecord(1);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordData);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for (int i = 0; i < 9; i++) failCount[i] = dataInputStream.readByte();
                dataInputStream.close();
                byteArrayInputStream.close();
            } else {
                // No stored record yet, so every slot starts at zero.
                for (int i = 0; i < 9; i++) failCount[i] = 0;
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
