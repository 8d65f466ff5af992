package com.example.myandroid;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.util.Log;
import com.google.android.gms.common.api.r;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Activity that keeps the latest serving-cell identity, signal values and base location in
 * instance fields. Each call to processCellInfos overwrites them, and the display and log code
 * read them from there.
 */
public class CellTracker extends FragmentActivity
        implements r, com.google.android.gms.common.api.s,
        OnMapReadyCallback {

    static boolean debug = false;
    private static boolean coarseLocationOk = true;
    static boolean cellWriteEnabled = true;  // enables writing cell rows to cellLogStream
    private static boolean showTimingAdvance = false; // enables drawing a valid timing advance
    /**
     * Upper bound for a plausible LTE timing advance in the debug range check.
     */
    private static int baseRadius = 1280;
    static boolean debugMenuOn = false;

    int lastPhoneType = 0;  // 1 if CellInfoGsm or CellInfoWcdma, 2 for CellInfoCdma
    int homeMcc = -1;
    int cdmaSystemId = 0;
    int cdmaNetworkId = 0;
    int cdmaBaseId = 0;
    /**
     * MAX_VALUE marks an unknown CDMA base position, stored in quarter seconds of arc.
     */
    int cdmaLatitude = Integer.MAX_VALUE;
    int cdmaLongitude = Integer.MAX_VALUE;
    int cdmaDbm = 0;
    int cdmaEcIo = 0;
    int gsmLac = 0;
    int gsmCid = 0;
    /**
     * -1 means none. For WCDMA this holds the PSC.
     */
    int gsmArfcn2 = -1;
    private int lteTimingAdvance = -1;  // LTE or GSM timing advance currently in use
    int gsmSignal = 0;
    int gsmBer = 0;
    private int gsmTimingAdvance = 0;
    int evdoDbm = 0;
    int evdoEcIo = 0;
    int evdoSnr = 0;
    private int gsmArfcn = -1;
    private int gsmBsic = -1;
    private int wcdmaUarfcn = -1;
    private int lteEarfcn = -1;
    int cellMcc = -1;
    int cellMnc = -1;
    int lteTac = 0;
    int cellId = 0;
    private int cellBandwidth = 0;
    int signalStrength = -1;  // asu 0-31, 99 for unknown
    int lteRsrp = -1;   // Reference Signal Received Power
    int lteRsrq = -1;   // Reference Signal Received Quality
    /**
     * MAX_VALUE marks an unknown RSSNR.
     */
    int lteRssnr = Integer.MAX_VALUE; // Reference Signal Signal-Noise Ratio
    int lteCqi = -1;
    private int lteTimingAdvance2 = -1;
    /**
     * Both hold the timestamp of the last cell processed.
     */
    long lastPoll1 = 0L;
    long lastPoll2 = 0L;
    double baseLat, baseLon;  // base location from cell info if known
    boolean baseFound;
    FileOutputStream cellLogStream = null;
    DecimalFormat latFormat = new DecimalFormat ("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat ("##0.00000");

    // reflection handles for hidden CellInfo members
    private Method cellInfoTypeMethod = null;
    private Method cellInfoNameMethod = null;
    private Method bandMethod = null; // CellIdentityGsm.getArfcn
    private Method getBsicMethod = null;
    private Method getEarfcnMethod = null;
    private Method getUarfcnMethod = null;
    /**
     * A null field means the reflective lookup did not resolve, and that read is skipped.
     */
    private Field lteSignalStrengthField,  lteRsrpField,  lteRsrqField, lteRssnrField,lteCqiField;
    private Field gsmSignalField, gsmBitErrorField, gsmTimingAdvanceField; // in CellSignalStrengthGsm
    private Field wcdmaSignalField, wcdmaBitErrorField; // in CellSignalStrengthWcdma

    SignalStrength signalStrength2 = null;

    // walks the cell infos and updates the stored cell, signal and base location state
    private void processCellInfos(List cellInfos, boolean isImmediate) {
        int numCells;
        // A null or empty list returns before any state changes, so all stored values stay as they
        // were.
        if (cellInfos == null) {
            if (debug) Log.w("processCellInfos", "cellInfos is null (no connection?)");
            return;
        } else if ((numCells = cellInfos.size()) == 0) {
            if (debug) Log.w("processCellInfos", "cellInfos has zero elements (no connection?)");
            return;
        } else if (debug) {
            // "(all)" marks a full list, "(single)" a single-cell update.
            String reason = (isImmediate) ? " (all)" : " (single)";
            Log.i("processCellInfos", "cellInfos for " + numCells + " cells " + reason + ":");
        }

        if (debugMenuOn ) {
            String reason = (isImmediate) ? " (all)" : " (single)";
            writeCellString("// " + "processCellInfos" + " cellInfos for " + numCells + " cells " + reason + ":\n");
        }
        // signalStrength2 is cleared on every call that reaches this point.
        signalStrength2 = null;
        // A full list on API 24 and later clears the stored identities first, so a radio that is
        // missing from this list leaves no old ids behind. A single-cell update keeps them.
        if (Build.VERSION.SDK_INT >= 24  && isImmediate) {  // N
            gsmCid = 0;
            gsmLac = 0;
            gsmArfcn2 = -1;
            cdmaBaseId = 0;
            cdmaNetworkId = 0;
            cdmaSystemId = 0;
            cellId = 0;
            lteTac = 0;
        }

        int cellIndex = 0;
        int numregistered = 0;

        // A null entry is skipped before cellIndex is incremented, so "first cell" (index 0) means
        // the first non-null entry, not list position 0.
        for (Object object : cellInfos) {
            if (object == null) {
                continue;
            }
            // Every non-null element must be a CellInfo. Anything else throws ClassCastException
            // here.
            CellInfo cellInfo = (CellInfo) object;

            final boolean isReg = cellInfo.isRegistered();
            if (isReg) ++numregistered;

            long cellTimeStamp = cellInfo.getTimeStamp();
            // Both poll times take each cell's timestamp, so after the loop they hold the last
            // non-null cell's timestamp.
            lastPoll1 = lastPoll2 = cellTimeStamp;

            // The type is read only when both reflective methods were resolved.
            if (cellInfoTypeMethod != null && cellInfoNameMethod != null) {
                readCellInfoType(cellInfo);
            }

            if (cellInfo instanceof CellInfoCdma) {
                CellInfoCdma cell = (CellInfoCdma) cellInfo;
                // The first cell is stored and used for the location request even when it is not
                // registered.
                boolean needLatLon = (cellIndex == 0);  // first cell in the list

                boolean reallyRegistered = cell.isRegistered();

                CellIdentityCdma cellIdentity1 = cell.getCellIdentity();
                if (debug) {
                    Log.i("processCellInfo Cdma" , "CDMA " + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellIdentity1);
                }
                if (debugMenuOn) {
                    writeCellString("// " + "processCellInfo Cdma" + " CDMA " + cellIndex
                            + ((reallyRegistered) ? " (reg " : " (not reg) ")
                            + cellIdentity1 + "\n");
                }
                int systemId = cellIdentity1.getSystemId();
                int networkId = cellIdentity1.getNetworkId();
                int basestationId = cellIdentity1.getBasestationId();
                cdmaLatitude = cellIdentity1.getLatitude();
                cdmaLongitude = cellIdentity1.getLongitude();

                if (systemId == Integer.MAX_VALUE) {
                    systemId = 0;
                }
                if (networkId == Integer.MAX_VALUE) {
                    networkId = 0;
                }
                if (basestationId == Integer.MAX_VALUE) {
                    basestationId = 0;
                }
                // discard latitude and longitude outside their legal range
                if (cdmaLatitude > (3600 * 360) || cdmaLatitude < -(3600 * 360)) {
                    // CDMA latitude is in quarter seconds of arc, so 3600 * 360 = 1296000 is 90
                    // degrees. Anything beyond ±90 degrees is marked unknown with MAX_VALUE.
                    cdmaLatitude = Integer.MAX_VALUE;
                }
                // Longitude uses the same quarter-second unit: 3600 * 720 = 2592000 is 180
                // degrees.
                if (cdmaLongitude > (3600 * 720) || cdmaLongitude < -(3600 * 720)) {
                    cdmaLongitude = Integer.MAX_VALUE;
                }

                // A registered CDMA cell with any zero id keeps the previously stored ids and base
                // location. Only its signal values below are still read.
                if (reallyRegistered
                        && (basestationId == 0 || networkId == 0 || systemId == 0)) {
                    if (debug)
                        Log.e("processCellInfo Cdma", "CDMA:  "
                                + systemId + ":" + networkId + ":" + basestationId);
                } else {

                    // store registered cell information
                    if ((reallyRegistered || needLatLon)) {
                        cdmaBaseId = basestationId;
                        cdmaNetworkId = networkId;
                        cdmaSystemId = systemId;
                        // This only logs. An unregistered first cell with all-zero ids is still
                        // stored.
                        if ((cdmaSystemId == 0 && cdmaNetworkId == 0 && cdmaBaseId == 0)) {
                            Log.e("processCellInfo Cdma", "CDMA: "
                                    + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId);
                        }

                        // clear the GSM, WCDMA and LTE channel and identity values
                        gsmArfcn = -1;
                        gsmBsic = -1;
                        wcdmaUarfcn = -1;
                        gsmCid = 0;
                        gsmLac = 0;
                        gsmArfcn2 = -1;

                        lastPhoneType = 2; // TelephonyManager.PHONE_TYPE_CDMA;
                        showLine1(true, lastPhoneType);

                        // One CDMA cell can append up to four rows in a single pass: identity
                        // here, then location, CDMA signal and EVDO signal.
                        if (cellWriteEnabled && cellLogStream != null)
                            writeCellRow(UpdateReason.CELLINFO);
                    }

                    if (needLatLon) {
                        // The CDMA request passes homeMcc, not an MCC read from the cell.
                        requestMmapLocation(homeMcc, cdmaSystemId, cdmaNetworkId, cdmaBaseId, 2);
                    }

                    // Zero counts as unknown as well as MAX_VALUE, so a base lying exactly on the
                    // equator or prime meridian never sets the location.
                    if (cdmaLatitude != Integer.MAX_VALUE && cdmaLatitude != 0
                            && cdmaLongitude != Integer.MAX_VALUE && cdmaLongitude != 0) {

                        setBaseLocation(cdmaLatitude, cdmaLongitude);
                        showLine6(3);
                        if (cellWriteEnabled && cellLogStream != null)
                            writeCellRow(UpdateReason.CELLINFO);
                    }
                    if (debug) {
                        Log.i("processCellInfo Cdma" , "CDMA " + cellIndex
                                + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                + systemId + ":" + networkId + ":" + basestationId
                                + " " + baseLat + " " + baseLon);
                    }
                }

                CellSignalStrengthCdma cellSignalStrength
                        = cell.getCellSignalStrength();
                if (debug) {
                    Log.i("processCellInfo Cdma", "CDMA "
                            + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellSignalStrength);
                }
                if (debugMenuOn) {
                    writeCellString("// " + "processCellInfo Cdma" + " CDMA "
                            + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellSignalStrength + "\n");
                }

                cdmaDbm = cellSignalStrength.getCdmaDbm();
                cdmaEcIo = cellSignalStrength.getCdmaEcio();
                evdoDbm = cellSignalStrength.getEvdoDbm();
                evdoEcIo = cellSignalStrength.getEvdoEcio();
                evdoSnr = cellSignalStrength.getEvdoSnr();
                if (reallyRegistered || needLatLon) {
                    // A CDMA signal at or below -120 dBm, or unknown, is neither shown nor logged
                    // to the file.
                    if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) {
                        showLine2(lastPhoneType);
                        if (cellWriteEnabled && cellLogStream != null)
                            writeCellRow(UpdateReason.CELLINFO);
                    } else if (debug) {
                        Log.w("processCellInfo Cdma",
                                "No useful CDMA SIGNAL info cdmaDBm=" + cdmaDbm
                                        + " cdmaEcio=" + cdmaEcIo);
                    }
                    if (evdoDbm <= -120 || evdoDbm == Integer.MAX_VALUE) {
                        // only when no GSM, WCDMA or LTE channel is known
                        if (gsmArfcn < 0 && wcdmaUarfcn < 0 && lteEarfcn < 0) {
                            showLine23();
                        }
                    } else {
                        showLine23();
                        if (cellWriteEnabled && cellLogStream != null)
                            writeCellRow(UpdateReason.CELLINFO);
                    }
                    // CDMA carries no timing advance, so any value left from an LTE or GSM cell is
                    // cleared.
                    lteTimingAdvance = -1; // reset
                }
            } else if (cellInfo instanceof CellInfoLte) {
                CellInfoLte cell = (CellInfoLte) cellInfo;
                boolean isFirst = (cellIndex == 0);
                // cellIndex == 1 already implies !isFirst, so this is true exactly for the second
                // cell. That cell may update the labels but stores identity only when registered.
                boolean isOnly = (cellIndex == 1 && !isFirst);

                boolean reallyRegistered = cell.isRegistered();
                CellIdentityLte cellIdentity1 = cell.getCellIdentity();

                if (debug) {
                    Log.i("processCellInfo Lte", "LTE  " + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellIdentity1);
                }
                if (debugMenuOn) {
                    writeCellString("// " + "processCellInfo Lte" + " LTE   " + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellIdentity1 + "\n");
                }
                int mcc1 = cellIdentity1.getMcc();
                int mnc1 = cellIdentity1.getMnc();
                int tac = cellIdentity1.getTac();
                int id = cellIdentity1.getCi();
                int pci = cellIdentity1.getPci(); // physical cell id, legal 0-503

                // The EARFCN is refreshed only for a registered or first cell. Otherwise lteEarfcn
                // keeps its earlier value, which the log lines below print.
                if (reallyRegistered || isFirst) {
                    lteEarfcn = -1;
                    if (Build.VERSION.SDK_INT >= 24) {  // N
                        lteEarfcn = cellIdentity1.getEarfcn();
                    } else if (getEarfcnMethod != null) {
                        try {
                            lteEarfcn = (int) getEarfcnMethod.invoke(cellIdentity1);
                        } catch (Exception e) {  // IllegalAccessException|InvocationTargetException
                            Log.e("processCellInfo Lte", "getEarfcn failed " + cellIdentity1, e);
                        }
                    }
                }
                // An MCC of 0 counts as undefined, but an MNC of 0 is kept as a valid value.
                if (mcc1 == Integer.MAX_VALUE || mcc1 == 0) {
                    mcc1 = -1;  // undefined MCC becomes -1
                }
                if (mnc1 == Integer.MAX_VALUE) {
                    mnc1 = -1;
                }
                if (tac == Integer.MAX_VALUE) {
                    tac = -1;
                }
                if (id == Integer.MAX_VALUE) {
                    id = -1;
                }
                if (pci == Integer.MAX_VALUE) {
                    pci = -1;
                }
                // A registered cell with bad ids is only logged. Unregistered cells skip the PCI
                // range check and need only defined MCC, MNC, TAC and CI.
                if (reallyRegistered && (mcc1 == -1 || mnc1 == -1 || tac == -1 || id == -1 || pci < 0 || pci > 503)) {
                    if (debug) {
                        Log.w("processCellInfo Lte", "BAD LTE ID MCC " + mcc1 + " MNC " + mnc1 + " TAC " + tac + " CI "
                                + id + " PCI " + pci + " EARFCN " + lteEarfcn);
                    }
                } else {
                    if (mcc1 != -1 && mnc1 != -1 && tac != -1 && id != -1 ) {
                        if (debug) {
                            Log.i("processCellInfo Lte",
                                    "LTE  " + cellIndex + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                            + "MCC " + mcc1 + " MNC " + mnc1 + " TAC " + tac + " CI " + id
                                            + " PCI " + pci + " EARFCN " + lteEarfcn);
                        }
                        if (reallyRegistered || isFirst) {
                            cellMcc = mcc1;
                            cellMnc = mnc1;
                            lteTac = tac;
                            cellId = id;
                            // cellBandwidth receives the PCI here.
                            cellBandwidth = pci;
                            if (baseFound == false)
                                showLine6(1);
                        }
                        // Only the first entry requests a location. Because isFirst also stores
                        // the ids above, cellMcc, cellMnc, lteTac and cellId are this cell's
                        // values.
                        if (isFirst)
                            requestMmapLocation(cellMcc, cellMnc, lteTac, cellId, 4);
                    }
                }
                CellSignalStrengthLte cellSignalStrength
                        = cell.getCellSignalStrength();
                if (debug) {
                    Log.i("processCellInfo Lte", "LTE  "
                            + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellSignalStrength);
                }
                if (debugMenuOn) {
                    writeCellString("// " + "processCellInfo Lte" + " LTE  "
                            + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellSignalStrength + "\n");
                }

                // An unknown dBm becomes -1 and is used only in the RSRP comparison log below.
                int lteDbm = cellSignalStrength.getDbm();
                if (lteDbm == Integer.MAX_VALUE) {
                    lteDbm = -1;	    // Invalid Signal Strength
                }
                lteTimingAdvance2 = cellSignalStrength.getTimingAdvance();
                if (lteTimingAdvance2 == Integer.MAX_VALUE) {
                    lteTimingAdvance2 = -1;	    // Invalid Timing Advance
                }
                // read hidden LTE signal fields by reflection
                try {
                    // If one reflective read throws, the catch skips the reads after it. Those
                    // fields then keep the values from an earlier cell.
                    if (lteSignalStrengthField != null) {
                        signalStrength = (int) lteSignalStrengthField.get(cellSignalStrength); // SS
                    }
                    if (lteRsrpField != null) {
                        lteRsrp = (int) lteRsrpField.get(cellSignalStrength); //rsrp
                    }
                    if (lteRsrqField != null) {
                        lteRsrq = (int) lteRsrqField.get(cellSignalStrength); // rsrq
                    }
                    if (lteRssnrField != null) {
                        lteRssnr = (int) lteRssnrField.get(cellSignalStrength); // rssnr
                    }
                    if (lteCqiField != null) {
                        lteCqi = (int) lteCqiField.get(cellSignalStrength); // cqi
                    }
                } catch(Exception e) { // IllegalAccessException IllegalArgumentException
                    Log.e("extractSigStrLte", "Fields LTE", e);
                }
                // This flag gates only the debug range logs. The expected ranges are SS 0-31, RSRP
                // -140..-44, RSRQ -20..-3, RSSNR -200..300, CQI 0-15 and TA 0..baseRadius.
                final boolean fieldsAreLegal =
                        !(signalStrength == Integer.MAX_VALUE || signalStrength == 99);
                if (fieldsAreLegal) {
                    if (debug) {
                        if ((signalStrength < 0 || signalStrength > 31))
                            Log.e("extractSigStrLte", "SS " + signalStrength);
                        if ((lteRsrp < -140 || lteRsrp > -44))
                            Log.e("extractSigStrLte", "RSRP " + lteRsrp);
                        if ((lteRsrq < -20 || lteRsrq > -3))
                            Log.e("extractSigStrLte", "RSRQ " + lteRsrq);
                        if ((lteRssnr < -200 || lteRssnr > 300) || (lteCqi < 0 || lteCqi > 15)
                                || (lteTimingAdvance2 < 0 || lteTimingAdvance2 > baseRadius))
                            Log.e("extractSigStrLte", "RSSNR " + lteRssnr + " CQI " + lteCqi
                                    + " TA " + lteTimingAdvance2);
                    }
                }
                if (signalStrength == Integer.MAX_VALUE ) {
                    signalStrength = 99;	    // Invalid Signal Strength
                }
                // A zero asu is treated like the unknown value and also becomes 99.
                if (signalStrength == 0) {
                    signalStrength = 99;	    // Invalid Signal Strength
                }
                if (lteRsrp == Integer.MAX_VALUE) {
                    lteRsrp = -1;	    // Invalid RSRP Strength
                }
                if (lteRsrq == Integer.MAX_VALUE) {
                    lteRsrq = -1;	    // Invalid RSRQ Strength
                }
                if (lteRssnr == Integer.MAX_VALUE) {
                    lteRssnr = Integer.MAX_VALUE;	    // Invalid RSSNR Strength
                }
                if (lteCqi == Integer.MAX_VALUE) {
                    lteCqi = -1;	    // Invalid CQI value
                }
                if (lteCqi != -1)
                    Log.w("processCellInfo Lte", "CQI: " + lteCqi);

                if (reallyRegistered || isFirst) {
                    String cellid = buildCellId(4);
                    // A valid timing advance is stored in lteTimingAdvance even when it is not
                    // drawn. An invalid one always calls drawTimingAdvance with false, whatever
                    // showTimingAdvance says.
                    if (lteTimingAdvance2 != -1 && lteTimingAdvance2 != Integer.MAX_VALUE) {
                        if (showTimingAdvance)
                            drawTimingAdvance(true, lteTimingAdvance2, cellid, cellId, 4);
                        lteTimingAdvance = lteTimingAdvance2;
                    } else {
                        drawTimingAdvance(false, lteTimingAdvance2, cellid, cellId, 4);
                        lteTimingAdvance = -1;
                    }
                }

                // The RSRP and dBm values are compared only for logging, and nothing is changed on
                // a mismatch.
                if (lteRsrp != lteDbm) {
                    Log.w("processCellInfo Lte", "RSRP " + lteRsrp + " Dbm " + lteDbm);
                }

                if (reallyRegistered && (signalStrength == -1 || lteRsrp == -1 || lteRsrq == -1)) {
                    if (debug) {
                        Log.w("processCellInfo Lte", "BAD LTE " + cellIndex
                                + " (reg) " + " SS " + signalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq
                                + " RSSNR " + lteRssnr + " TA " + lteTimingAdvance2);
                    }
                } else {
                    if (debug) {
                        Log.i("processCellInfo Lte", "LTE  " + cellIndex + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                + "SS " + signalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr
                                + " TA "+ lteTimingAdvance2);
                    }
                }

                // only the first two cells update the labels
                if ((isFirst || isOnly) && signalStrength > 0 && tac > 0 && id > 0) {
                    updateCellLabel();
                    updateSignalLabel(true, true, isImmediate);
                    if (cellWriteEnabled && cellLogStream != null)
                        writeCellRow(UpdateReason.CELLINFO);
                }
            } else if (cellInfo instanceof CellInfoGsm) {
                CellInfoGsm cell = (CellInfoGsm) cellInfo;
                boolean isFirst = (cellIndex == 0);

                boolean reallyRegistered = cell.isRegistered();
                CellIdentityGsm cellIdentity1 = cell.getCellIdentity();

                if (debug) {
                    Log.i("processCellInfo Gsm", "GSM  " + cellIndex
                            + ((reallyRegistered) ? " (reg " : " (not reg) ")
                            + cellIdentity1);
                }
                if (debugMenuOn) {
                    writeCellString("// " + "processCellInfo Gsm" + " GSM  " + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellIdentity1 + "\n");
                }
                // getArfcn and getBsic need API 24, else they are called by reflection
                int mcc1 = cellIdentity1.getMcc();
                int mnc1 = cellIdentity1.getMnc();
                int cid1 = cellIdentity1.getCid();
                int lac1 = cellIdentity1.getLac();

                // The CDMA ids are cleared as soon as a registered or first GSM cell is seen, even
                // if its own ids then fail the legality check.
                if (reallyRegistered || isFirst) { // values checked for legality below
                    cdmaBaseId = 0;
                    cdmaNetworkId = 0;
                    cdmaSystemId = 0;
                    gsmBsic = -1;
                    gsmArfcn = -1;
                    if (Build.VERSION.SDK_INT >= 24) {  // N
                        gsmArfcn = cellIdentity1.getArfcn();
                        gsmBsic = cellIdentity1.getBsic();
                    } else if (bandMethod != null) {
                        try {
                            gsmArfcn = (int) bandMethod.invoke(cellIdentity1);
                            gsmBsic = (int) getBsicMethod.invoke(cellIdentity1);
                        } catch (Exception e) { //IllegalAccessException|InvocationTargetException
                            Log.e("processCellInfo Gsm", "getArfcn or getBsic failed " + cellIdentity1, e);
                        }
                    }
                }
                if (mcc1 == Integer.MAX_VALUE || mcc1 == 0) {
                    mcc1 = -1; // undefined MCC becomes -1
                }
                if (mnc1 == Integer.MAX_VALUE) {
                    mnc1 = -1; // undefined MNC becomes -1
                }
                if (lac1 == Integer.MAX_VALUE) {
                    lac1 = -1;
                }
                if (cid1 == Integer.MAX_VALUE) {
                    cid1 = -1;
                }
                // A registered cell with LAC or CID above 65535 is rejected. Unregistered cells
                // need only both values defined, with no upper bound.
                if ((reallyRegistered) && (cid1 == -1 || lac1 == -1 || cid1 > 65535 || lac1 > 65535)) {
                    if (debug) {
                        Log.w("processCellInfo Gsm", "BAD GSM" + " MCC " + mcc1 + " MNC " + mnc1
                                + " LAC " + lac1 + " CID " + cid1);
                    }
                } else if (cid1 != -1 && lac1 != -1) {
                    if (debug) {
                        Log.i("processCellInfo Gsm", "GSM  " + cellIndex +
                                ((reallyRegistered) ? " (reg) " : " (not reg) ") +
                                "MCC " + mcc1 + " MNC " + mnc1 + " LAC " + lac1 + " CID " + cid1);
                    }
                    if (reallyRegistered || isFirst) {
                        gsmCid = cid1;
                        cellMcc = mcc1;
                        cellMnc = mnc1;
                        gsmLac = lac1;
                        gsmCid = cid1;
                        gsmArfcn2 = -1;
                        lastPhoneType = 1; // TelephonyManager.PHONE_TYPE_GSM;
                        showLine1(true, lastPhoneType);
                        showLine6(1);

                        if (cellWriteEnabled && cellLogStream != null)
                            writeCellRow(UpdateReason.CELLINFO);
                    }
                    if (isFirst)
                        requestMmapLocation(cellMcc, cellMnc, gsmLac, gsmCid, 1);
                }

                CellSignalStrengthGsm cellSignalStrength
                        = cell.getCellSignalStrength();
                if (debug) {
                    Log.i("processCellInfo Gsm", "GSM  " + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellSignalStrength);
                }
                if (debugMenuOn) {
                    writeCellString("// " + "processCellInfo Gsm" + " GSM  " + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellSignalStrength + "\n");
                }
                // GSM timing advance, read by reflection
                if ((reallyRegistered || isFirst) && gsmTimingAdvanceField != null) {
                    String cellid = buildCellId(1);
                    try {
                        // If the read throws, lteTimingAdvance keeps its previous value.
                        gsmTimingAdvance = (int) gsmTimingAdvanceField.get(cellSignalStrength);
                        if (gsmTimingAdvance != Integer.MAX_VALUE) {
                            if (showTimingAdvance)
                                drawTimingAdvance(true, gsmTimingAdvance, cellid, gsmCid, 1);
                            Log.e("processCellInfo Gsm", "GSM TimingAdvance " + gsmTimingAdvance);
                            lteTimingAdvance = gsmTimingAdvance;
                        } else {
                            drawTimingAdvance(false, gsmTimingAdvance, cellid, gsmCid, 1);
                            lteTimingAdvance = -1;
                        }
                    } catch (Exception e) {
                        Log.e("processCellInfo Gsm", "mGsmTimingAdvance failed");
                    }
                }

                try {
                    if (gsmSignalField != null) {
                        gsmSignal = (int) gsmSignalField.get(cellSignalStrength); // SS
                    }
                    if (gsmBitErrorField != null) {
                        gsmBer = (int) gsmBitErrorField.get(cellSignalStrength); // bit error rate
                    }
                    // This runs for every GSM cell, not just the registered or first one, so after
                    // the loop gsmTimingAdvance holds the last GSM cell's value.
                    if (gsmTimingAdvanceField != null) {
                        gsmTimingAdvance = (int) gsmTimingAdvanceField.get(cellSignalStrength);
                        if (gsmTimingAdvance != Integer.MAX_VALUE)
                            Log.e("extractSigStrGsm", "Gsm Timing Advance " + gsmTimingAdvance);
                    }
                } catch(Exception e) { // IllegalAccessException IllegalArgumentException
                    Log.e("extractSigStrGsm", "Fields GSM", e);
                }
                // A negative or unknown value becomes 99, the marker the display test below checks
                // for.
                if (gsmSignal == Integer.MAX_VALUE || gsmSignal < 0)
                    gsmSignal = 99;	    // Invalid Signal Strength
                if (gsmBer == Integer.MAX_VALUE || gsmBer < 0)
                    gsmBer = 99;	    // Invalid bit error rate

                if (reallyRegistered || isFirst) {
                    // A bit error rate of 0 alone does not count as information. Either the signal
                    // must be known, or the bit error rate must be known and non-zero.
                    if ((gsmSignal != 99) || (gsmBer != 99 && gsmBer != 0)) {
                        showLine2(lastPhoneType);
                        if (cellWriteEnabled && cellLogStream != null)
                            writeCellRow(UpdateReason.CELLINFO);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 18) {
                if (cellInfo instanceof CellInfoWcdma) {
                    CellInfoWcdma cell = null;
                    if (Build.VERSION.SDK_INT >= 18) {
                        cell = (CellInfoWcdma) cellInfo;
                        boolean isFirst = (cellIndex == 0);

                        boolean reallyRegistered = cell.isRegistered();
                        CellIdentityWcdma cellIdentity1 = cell.getCellIdentity();

                        if (debug) {
                            Log.i("processCellInfo Wcdma", "WCDMA " + cellIndex
                                    + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                    + cellIdentity1);
                        }
                        if (debugMenuOn) {
                            writeCellString("// " + "processCellInfo Wcdma" + " WCDMA " + cellIndex
                                    + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                    + cellIdentity1 + "\n");
                        }

                        int mcc1 = cellIdentity1.getMcc();
                        int mnc1 = cellIdentity1.getMnc();
                        int cid1 = cellIdentity1.getCid();
                        int lac1 = cellIdentity1.getLac();
                        int psc = cellIdentity1.getPsc();

                        if (reallyRegistered || isFirst) { // values checked for legality below
                            wcdmaUarfcn = -1;
                            if (Build.VERSION.SDK_INT >= 24) {  // N
                                wcdmaUarfcn = cellIdentity1.getUarfcn();
                            } else if (getUarfcnMethod != null) {
                                try {
                                    wcdmaUarfcn = (int) getUarfcnMethod.invoke(cellIdentity1);
                                } catch (Exception e) {  // IllegalAccessException|InvocationTargetException
                                    Log.e("processCellInfo Wcdma", "getUarfcn failed " + cellIdentity1, e);
                                }
                            }
                        }

                        if (mcc1 == Integer.MAX_VALUE || mcc1 == 0) {
                            mcc1 = -1; // undefined MCC becomes -1
                        }
                        if (mnc1 == Integer.MAX_VALUE) {
                            mnc1 = -1; // undefined MNC becomes -1
                        }
                        if (lac1 == Integer.MAX_VALUE) {
                            lac1 = -1;
                        }
                        if (cid1 == Integer.MAX_VALUE) {
                            cid1 = -1;
                        }
                        if (psc == Integer.MAX_VALUE) {
                            psc = -1;
                        }
                        // PSC must lie in 0-511 for a registered cell. Unregistered cells only
                        // need a defined PSC, LAC and CID.
                        if (reallyRegistered && (cid1 == -1 || lac1 == -1 || psc < 0 || psc > 511)) {
                            if (debug) {
                                Log.w("processCellInfo Wcdma", "BAD WCDMA "
                                        + " LAC " + lac1 + " CID " + cid1 + " PSC " + psc);
                            }
                        } else if (cid1 != -1 && lac1 != -1  && psc != -1) {
                            if (debug) {
                                Log.i("processCellInfo Wcdma", "WCDMA " + cellIndex +
                                        ((reallyRegistered) ? " (reg) " : " (not reg) ") +
                                        " LAC " + lac1 + " CID " + cid1 + " PSC " + psc);
                            }
                            if (reallyRegistered || isFirst) {
                                gsmCid = cid1;
                                cellMcc = mcc1;
                                cellMnc = mnc1;
                                gsmLac = lac1;
                                gsmCid = cid1;
                                // For WCDMA, gsmArfcn2 holds the PSC. The GSM branch sets it to
                                // -1.
                                gsmArfcn2 = psc;
                                lastPhoneType = 1; // TelephonyManager.PHONE_TYPE_GSM;
                                cdmaBaseId = 0;
                                cdmaNetworkId = 0;
                                cdmaSystemId = 0;
                                showLine1(true, lastPhoneType);
                                showLine6(1);

                                if (cellWriteEnabled && cellLogStream != null)
                                    writeCellRow(UpdateReason.CELLINFO);
                            }
                            if (isFirst) {
                                requestMmapLocation(cellMcc, cellMnc, gsmLac, gsmCid, 1);
                            }
                        }
                        CellSignalStrengthWcdma cellSignalStrength
                                = cell.getCellSignalStrength();
                        if (debug) {
                            Log.i("processCellInfo Wcdma", "WCDMA " + cellIndex
                                    + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                    + cellSignalStrength);
                        }
                        if (debugMenuOn) {
                            writeCellString("// " + "processCellInfo Wcdma" + " WCDMA " + cellIndex
                                    + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                    + cellSignalStrength + "\n");
                        }

                        try {
                            if (wcdmaSignalField != null) {
                                gsmSignal = (int) wcdmaSignalField.get(cellSignalStrength); // SS
                            }
                            if (wcdmaBitErrorField != null) {
                                gsmBer = (int) wcdmaBitErrorField.get(cellSignalStrength); // bit error rate
                            }
                        } catch (Exception e) { // IllegalAccessException IllegalArgumentException
                            Log.e("extractSigStrWcdma", "Fields WCDMA", e);
                        }
                        // WCDMA writes into the same gsmSignal and gsmBer fields as GSM, so the
                        // last GSM or WCDMA cell read wins.
                        if (gsmSignal == Integer.MAX_VALUE || gsmSignal < 0)
                            gsmSignal = 99;    // Invalid Signal Strength
                        if (gsmBer == Integer.MAX_VALUE || gsmBer < 0)
                            gsmBer = 99;    // Invalid bit error rate

                        if (reallyRegistered  || isFirst) {
                            if ((gsmSignal != 99) || (gsmBer != 99 && gsmBer != 0)) {
                                showLine2(lastPhoneType);
                                if (cellWriteEnabled && cellLogStream != null)
                                    writeCellRow(UpdateReason.CELLINFO);
                            }
                            lteTimingAdvance2 = -1; // no Lte or Gsm Timing Advance
                        }
                    }
                }
            } else { // unknown cell type below API 18
                // Below API 18, an unknown type sets phone type 0 and clears the GSM and CDMA ids.
                // lteTac and cellId are left as they were.
                lastPhoneType = 0;
                Log.e("processCellInfos", "CellInfo is class " + cellInfo.getClass());
                Log.e("processCellInfos", "CellInfo " + cellIndex
                        + ((isReg) ? " (reg) " : " (not reg) ") + cellInfo);
                gsmCid = 0;
                gsmLac = 0;
                gsmArfcn2 = -1;
                cdmaBaseId = 0;
                cdmaNetworkId = 0;
                cdmaSystemId = 0;
                if(debug) writeCellString("// ERROR: processCellInfos " + cellInfo + "\n");
            }
            // The index advances for every non-null entry, unknown types included.
            ++cellIndex;
        }
        if (debug) {
            if (numregistered == 0)
                Log.i("processCellInfos", "No registered cells");
            // More than two registered cells is logged as an error, but only in debug mode.
            if (numregistered > 2) {
                Log.e("processCellInfos", "More than two registered cells " + numregistered + " ?");
            } else if (numregistered > 1)
                Log.i("processCellInfos", "Two registered cells");
        }
    }

}
