/*
 * Names why a cell-log row or update was made. Each constant carries a numeric code and a display
 * name from toString. The static block maps every code back to its constant in codeLookup. The
 * tests read these display names back from the log's source column, e.g. a CELLINFO row as
 * "CellInfo" and a BASE row as "Base".
 */
package com.example.myandroid;

import android.util.SparseArray;

import java.util.EnumSet;

public enum UpdateReason {
    NOREASON(0),
    BASE(1),
    SSI(2),
    DATA(3),
    GPS(4),
    WIFI(5),
    VLOW(6),
    BLOW(7),
    FUSED(8),
    THIGH(9),
    NETWORK(10),
    MMAP(11),
    /**
     * Codes skip 12 to 14 and 17. The code, not the ordinal, is the key in codeLookup.
     */
    SAVE(15),
    EXIT(16),
    CELLINFO(18),
    RESUME(19),
    PAUSE(20),
    DESTROY(21),
    TOUCH(22);
    /**
     * Set only by the constructor. It is the codeLookup key, so SAVE is stored under 15 even
     * though its ordinal is 12.
     */
    private int code;

    // reverse mapping
    private static final SparseArray<UpdateReason> codeLookup = new SparseArray<>(23);
    static {
        // Built once at class load. Codes must stay unique, or a later constant replaces an
        // earlier one under the same key.
        for(UpdateReason rsn : EnumSet.allOf(UpdateReason.class))
            codeLookup.put(rsn.code, rsn); }

    UpdateReason(int code) {
        this.code = code;
    }

    @Override
    public final String toString(){
        // Display names differ from constant names, e.g. WIFI gives "WiFi" and NOREASON gives
        // "NoReason?".
        String result;
        // Every one of the 19 constants has its own case, so the default branch is not reached by
        // any constant shown here.
        switch(this) {
            case BASE: result = "Base"; break;
            case SSI: result = "SSI"; break;
            case DATA: result = "Data"; break;
            case GPS: result = "GPS"; break;
            case WIFI: result = "WiFi"; break;
            case VLOW: result = "Vlow"; break;
            case BLOW: result = "Blow"; break;
            case FUSED: result = "Fused"; break;
            case THIGH: result = "Thigh"; break;
            case NETWORK: result = "Network"; break;
            case MMAP: result = "Mmap"; break;
            case TOUCH: result = "Touch"; break;
            case SAVE: result = "Save"; break;
            case EXIT: result = "Exit"; break;
            case PAUSE: result = "Pause"; break;
            case RESUME: result = "Resume"; break;
            case DESTROY: result = "Destroy"; break;
            case CELLINFO: result = "CellInfo"; break;
            case NOREASON: result = "NoReason?"; break;
            default: result = "Error"; break;
        }
        return result;
    }
}
