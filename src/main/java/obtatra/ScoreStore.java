/*
 * Keeps two kinds of records in one RMS store: a 5-byte record holding the last saved level, and
 * 13-byte records, one per level, holding that level's score data. Each record starts with a tag
 * byte, 1 for the small kind and 2 for the large, followed by big-endian ints. openStore must run
 * first to load the small record. saveLevel then writes it and calls selectRecord, which loads or
 * prepares the large record that getLevel, getScore and saveScore work on.
 */
package obtatra;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Persists high scores and the last played level using RMS.
 */
class ScoreStore {

    private static final byte VERSION = 1;
    private static final byte VERSION_TAG = 2;
    private static final int SCORE_OFFSET = 5;
    private static final int RECORD_SIZE_LARGE = 13;

    private RecordStore recordStore;
    /**
     * Zero means the large buffer has no stored record yet; RMS record IDs start at 1, so 0 never
     * clashes with a real ID.
     */
    private int recordId;
    private int savedRecordId;
    private byte[] smallBuffer = new byte[5];
    private byte[] largeBuffer;
    protected int dirty;

    public ScoreStore() {
        savedRecordId = 0;
        smallBuffer[0] = VERSION;
        writeInt(smallBuffer, 1, 0);

        recordId = 0;
        largeBuffer = new byte[RECORD_SIZE_LARGE];
        largeBuffer[0] = VERSION_TAG;
        writeInt(largeBuffer, 1, 0);
    }

    boolean openStore() {
        try {
            recordStore = RecordStore.openRecordStore("ObtaTraScores", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        if (recordStore == null) {
            return false;
        }
        try {
            savedRecordId = 0;
            RecordEnumeration enumeration;
            // Takes the first 5-byte record tagged 1. Finding none still returns true and leaves
            // savedRecordId at 0, so saveLevel adds a new record.
            enumeration = recordStore.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                // Checking the size first keeps getRecord from overrunning the 5-byte buffer.
                if (recordStore.getRecordSize(id) != 5) continue;
                if (recordStore.getRecord(id, smallBuffer, 0) != 5) continue;
                if (smallBuffer[0] != VERSION) continue;
                savedRecordId = id;
                return true;
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    int getScore() {
        return readInt(largeBuffer, 9);
    }

    int getLevel() {
        return readInt(largeBuffer, 5);
    }

    boolean selectRecord(int level) {
        if (recordStore == null) {
            return false;
        }
        try {
            recordId = 0;
            RecordEnumeration enumeration;
            enumeration = recordStore.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                if (recordStore.getRecordSize(id) != RECORD_SIZE_LARGE) continue;
                if (recordStore.getRecord(id, largeBuffer, 0) != RECORD_SIZE_LARGE) continue;
                if (largeBuffer[0] != VERSION_TAG) continue;
                // Bytes 1 to 4 hold the level each large record is keyed by.
                if (readInt(largeBuffer, 1) != level) continue;
                recordId = id;
                return true;
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
        // With no match, the buffer is reset to this level with zeroed fields and recordId stays
        // 0, so the next saveScore adds a new record.
        largeBuffer[0] = VERSION_TAG;
        writeInt(largeBuffer, 1, level);
        writeInt(largeBuffer, 5, 0);
        writeInt(largeBuffer, 9, 0);
        return true;
    }

    int getSavedLevel() {
        return(readInt(smallBuffer, 1));
    }

    boolean saveScore(int level, int score) {
        // The buffer is updated before the null check, so getScore and getLevel reflect the new
        // values even when nothing is persisted.
        writeInt(largeBuffer, 5, level);
        writeInt(largeBuffer, 9, score);
        if (recordStore == null) {
            return false;
        }
        try {
            if (recordId == 0) {
                recordId = recordStore.addRecord(largeBuffer, 0, largeBuffer.length);
            }
            else {
                recordStore.setRecord(recordId, largeBuffer, 0, largeBuffer.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void writeInt(byte[] buf, int offset, int value) {
        buf[offset + 0] = (byte)((value >> 24) & 0xFF);
        buf[offset + 1] = (byte)((value >> 16) & 0xFF);
        buf[offset + 2] = (byte)((value >> 8) & 0xFF);
        buf[offset + 3] = (byte)((value >> 0) & 0xFF);
    }

    private int readInt(byte[] buf, int offset) {
        // Masking with 0xFF stops sign extension, so byte -56 becomes 200. Example: writeInt of
        // 300 stores 0, 0, 1, 44, which this reads back as 300.
        return ((buf[offset + 0] & 0xFF) << 24) |
            ((buf[offset + 1] & 0xFF) << 16) |
            ((buf[offset + 2] & 0xFF) << 8) |
            ((buf[offset + 3] & 0xFF));
    }

    boolean saveLevel(int level) {
        writeInt(smallBuffer, 1, level);
        writeInt(largeBuffer, 1, level);
        if (recordStore == null) {
            return false;
        }
        try {
            if (savedRecordId == 0) {
                savedRecordId = recordStore.addRecord(smallBuffer, 0, smallBuffer.length);
            }
            else {
                recordStore.setRecord(savedRecordId, smallBuffer, 0, smallBuffer.length);
            }
        } catch (RecordStoreException e) {
            System.out.println("RecordStoreException");
            e.printStackTrace();
            return false;
        }
        // After persisting the level, this loads or prepares that level's large record, and its
        // result becomes the overall result.
        return selectRecord(level);
    }
}
