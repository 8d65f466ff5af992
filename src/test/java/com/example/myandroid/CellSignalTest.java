/*
 * Robolectric tests that feed cells, cell locations, signal strengths and data-state changes into
 * a CellTracker through the shadow TelephonyManager. They check the resulting text lines, map
 * marker, toasts, tones and cell-log rows. Helpers such as cells, signal, gsmAt and cdmaAt set the
 * shadow's state and then call the inherited idle before any assertion runs. bare and sector read
 * displayed lines, and row and col read the newest log row for a source. col depends on the header
 * that row stored last. The tracker, line, idle and waitFor come from TrackerTest.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Cells, cell locations, signal strengths and data states as the phone listener and the cell-info poll deliver them. */
public class CellSignalTest extends TrackerTest {
    /**
     * Android's cell APIs use Integer.MAX_VALUE to mark a field as unavailable, so passing this as
     * an id, position or RSSI builds a cell with that field unknown.
     */
    static final int NONE = Integer.MAX_VALUE;

    /**
     * soundEnabled is static, so the sound turned on in dataConnectionChangeToastsAndLogs would
     * otherwise carry over into later tests.
     */
    @After
    public void soundOff() {
        CellTracker.soundEnabled = false;
    }

    // Job 2: a cell-info list (reported, then polled) shows the serving CDMA and LTE cells, logs them, asks MMAP for the first.
    @Test
    public void cellInfoListShowsServingCells() throws Exception {
        operator("310004", "Carrier");
        cells(cdma(true, 4139, 1, 12345, 160000, -350000, -85, -90), lte(true, "310", 11001, 20482817, 301, NONE));
        // 0x3039 is 12345, the BID given to cdma() above.
        assertTrue(bare(1).startsWith("CDMA 4139:1:12345 (0x3039)"));
        // The EcIo shown as -7.5 comes from the fixed -75 that cdma() passes, which is in tenths.
        assertEquals("CDMA dBm  -85 EcIo -7.5", bare(2));
        assertTrue(bare(3).startsWith("EvDo dBm  -90 EcIo -60 SNR  6 "));
        // Positions are in units of 1/14400 degree: 160000 / 14400 = 11.11111 and -350000 / 14400
        // = -24.30555.
        assertEquals("BASE 11.11111 -24.30555", bare(6));
        assertEquals("LTE 310:260 11001:20482817 (0x1388B01) 301", bare(10));
        // SS 99 appears because RSSI is NONE. SN 12.0, CQ 7 and TA 3 come from the fixed values in
        // lte().
        assertEquals("LTE SS 99  RP -95  RQ -9 SN  12.0 CQ 7 TA 3 (C) ", bare(11));
        assertTrue(waitFor(() -> line(7).startsWith("MMAP 41.87810 -87.62980 s 2500")));
        String[] row = row("CellInfo");
        assertEquals("4139,1,12345", col(row, "SID") + "," + col(row, "NID") + "," + col(row, "BID"));
        // TA 3 is the timing advance that lte() always sets.
        assertEquals("11001,20482817,301,3", col(row, "TAC") + "," + col(row, "CI") + "," + col(row, "PCI") + "," + col(row, "TA"));
        // The poll queued at start reads the same list as a full list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The reported list ended with (C); after the poll the same cell shows (A).
        assertTrue(bare(11).endsWith("(A) "));
    }

    // Job 3: a location change asks MMAP with the home MCC/MNC, rereads the network; CDMA shows sector, base marker, BASE row.
    @Test
    public void cellLocationChangeShowsCell() throws Exception {
        operator("26201", "Telekom");
        // The new operator is set without calling readNetworkInfo, so homeMnc can become 3 only
        // through the reread that the location change causes.
        phone().setNetworkOperator("26203");
        gsmAt(1234, 5678, -1);
        assertEquals("GSM  N/A", bare(1));
        assertTrue(waitFor(() -> line(7).startsWith("MMAP 52.52000 13.40500 s 1500")));
        assertEquals(3, tracker.homeMnc);
        cdmaAt(28, 5, 0x213, 160000, -350000);
        // 0x0213 is the BID 531.
        assertEquals("CDMA 28:5:531  (0x0213) NW  ", bare(1));
        assertEquals("BASE 11.11111 -24.30555", bare(6));
        assertTrue(tracker.map.getMarkers().contains(tracker.cellMarker));
        assertEquals("CDMA: 28:5:531", tracker.cellMarker.getTitle());
        assertEquals(R.drawable.circlered_small_150, tracker.cellMarker.getIconResourceId());
        String[] row = row("Base");
        // 11.111111 is 160000 / 14400 in six decimals.
        assertEquals("28,5,531,11.111111", col(row, "SID") + "," + col(row, "NID") + "," + col(row, "BID") + "," + col(row, "Cdma_Lat"));
    }

    // Job 4: a signal change shows GSM, CDMA and EvDo values, on LTE the LTE values; SSI rows; the 30 s poll on LTE.
    @Test
    public void signalChangeShowsStrengths() throws Exception {
        // The arguments are the CDMA dBm, CDMA EcIo, EvDo dBm, EvDo EcIo and EvDo SNR, then the
        // GSM RSSI, BER and timing advance.
        signal(new CellSignalStrengthCdma(-85, -75, -90, -60, 6), new CellSignalStrengthGsm(-73, 2, 4), new CellSignalStrengthLte());
        assertEquals("GSM  dBm -73 BER 2", bare(2));
        assertTrue(bare(3).startsWith("EvDo dBm  -90 EcIo -60 SNR  6 "));
        String[] row = row("SSI");
        // gsmSS 20 matches (-73 + 113) / 2.
        assertEquals("20,2,-85,-90", col(row, "gsmSS") + "," + col(row, "gsmBER") + "," + col(row, "CDMA_dBm") + "," + col(row, "EvDo_dBm"));

        // Two seconds of idle let the poll queued at start run before the network switches to LTE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        cells(lte(true, "310", 11001, 20482817, 301, NONE));
        // The SN of 22.0 comes from this strength. TA 3 still comes from the cell list on the line
        // above, and CQ shows * because CQI is NONE.
        signal(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(), new CellSignalStrengthLte(NONE, -101, -12, 22, NONE, NONE, NONE));
        assertEquals("LTE SS 99 RP -101 RQ -12 SN  22.0 CQ * TA 3 (S) ", bare(11));
        assertEquals("-101", col(row("SSI"), "lteRsrp"));
        // At 29 seconds the line still ends with (S); one more second, 30 in all, brings the (A)
        // of the poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(bare(11).endsWith("(S) "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bare(11).endsWith("(A) "));
    }

    // Job 5: a data state change toasts (with its tone when sound is on), redraws lines 3, 10, 11 and logs a DATA row.
    @Test
    public void dataConnectionChangeToastsAndLogs() throws Exception {
        // Selects the sound menu item, so this data change is toasted with a tone.
        tracker.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menuSound, 0);
        String line3 = line(3);
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        // The (2) is TelephonyManager.DATA_CONNECTED; the disconnect below shows (0),
        // DATA_DISCONNECTED.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("DATA connected (2) "));
        assertEquals(91, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(Duration.ofMillis(500), ShadowToneGenerator.getPlayedTones().get(0).duration());
        assertNotEquals(line3, line(3));
        // -1:-1 is the SIM pair while no SIM operator is set, as parseOperatorSplitsMccAndMnc also
        // shows.
        assertEquals("4G -1:-1 (SIM)", bare(10));
        assertTrue(bare(11).startsWith("4G "));
        // This DATA row's lteRsrp is -1 because no LTE strength has been delivered yet.
        assertEquals("-1", col(row("Data"), "lteRsrp"));
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_EDGE);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("DATA disconnected (0) "));
        // Still one tone, so the disconnect toast played none.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("2G -1:-1 (SIM)", bare(10));
    }

    // processCellInfos, LTE: a registered cell with a bad id is dropped, an unregistered first cell is kept and
    // requested, an unregistered second one is not kept; a known RSSI still shows on lines 10 and 11.
    @Test
    public void lteCellInfoPaths() throws Exception {
        cells(lte(true, "310", 11001, 20482817, -1, NONE));
        assertTrue(bare(10).startsWith("0G "));
        assertEquals("", line(7));
        cells(lte(false, "310", 11001, 20482817, 301, NONE));
        assertEquals("LTE 310:260 11001:20482817 (0x1388B01) 301", bare(10));
        assertTrue(waitFor(() -> line(7).startsWith("MMAP 40.74840 -73.98570 s 800")));
        cells(lte(true, "310", 11001, 20482817, 301, NONE), lte(false, "310", 7, 9, 5, NONE));
        assertEquals("LTE 310:260 11001:20482817 (0x1388B01) 301", bare(10));
        cells(lte(true, "310", 11001, 20482817, 301, -71));
        // SS 21 matches (-71 + 113) / 2; bare(11) is also the failure message.
        assertTrue(bare(11), bare(11).startsWith("LTE SS 21 "));
    }

    // processCellInfos, GSM: a bad registered cell is dropped but clears the CDMA ids, an unregistered first cell is
    // kept and requested, an unregistered second one is not kept.
    @Test
    public void gsmCellInfoPaths() throws Exception {
        operator("26201", "Telekom");
        // Latitude and longitude are NONE, so only the MMAP reply is awaited here.
        cells(cdma(true, 4139, 1, 12345, NONE, NONE, -85, -90));
        assertTrue(waitFor(() -> line(7).startsWith("MMAP NOT FOUND")));
        cells(gsm(true, "262", "01", 1234, NONE, -73));
        assertEquals(0, tracker.cdmaSystemId);
        assertTrue(bare(1).startsWith("CDMA 4139:1:12345"));
        cells(gsm(false, "262", "01", 1234, 5678, -73));
        // 0x162E is 5678, and the MNC "01" is shown as 1.
        assertTrue(bare(1).startsWith("GSM  262:1 1234:5678 (0x162E)"));
        assertEquals("MCC:MNC 262:1 Telekom", bare(6));
        assertTrue(waitFor(() -> line(7).startsWith("MMAP 52.52000 13.40500 s 1500")));
        String[] row = row("CellInfo");
        assertEquals("262,1,1234,5678,60,7", String.join(",", col(row, "MCC"), col(row, "MNC"), col(row, "LAC"),
                col(row, "CID"), col(row, "ARFCN"), col(row, "BSIC")));
        cells(gsm(true, "262", "01", 1234, 5678, -79), gsm(false, "262", "01", 1, 2, -73));
        assertTrue(bare(1).startsWith("GSM  262:1 1234:5678 "));
        assertEquals("GSM  dBm -79 BER 2", bare(2));
        row = row("CellInfo");
        // gsmSS 17 matches (-79 + 113) / 2; BER 2 and TA 4 are gsm()'s fixed values.
        assertEquals("17,2,4", col(row, "gsmSS") + "," + col(row, "gsmBER") + "," + col(row, "TA"));
    }

    // processCellInfos, WCDMA: a registered cell without PSC is dropped, a good one shows with its PSC and is requested,
    // an unregistered second one is not kept.
    @Test
    public void wcdmaCellInfoPaths() throws Exception {
        operator("26202", "o2");
        cells(wcdma(true, 4321, 12345678, NONE));
        assertEquals("", line(1));
        cells(wcdma(true, 4321, 12345678, 300), wcdma(false, 1, 2, 3));
        // 0xBC614E is 12345678, and the PSC 300 is appended as a third id.
        assertTrue(bare(1).startsWith("GSM  262:2 4321:12345678:300 (0xBC614E)"));
        assertEquals("MCC:MNC 262:2 o2", bare(6));
        assertTrue(waitFor(() -> line(7).startsWith("MMAP 48.13740 11.57550 s 1000")));
        assertEquals("300,10700", col(row("CellInfo"), "PSC") + "," + col(row("CellInfo"), "ARFCN"));
        assertEquals("GSM  dBm -73 BER 2", bare(2));
        assertEquals("20,2", col(row("CellInfo"), "gsmSS") + "," + col(row("CellInfo"), "gsmBER"));
    }

    // processCellInfos, CDMA: a registered cell with a zero id keeps the old ids but logs its signal, an unregistered
    // first cell with zero ids asks nothing (IDLE), a zero base latitude sets no base, weak signals are not shown.
    @Test
    public void cdmaCellInfoPaths() throws Exception {
        operator("310004", "Carrier");
        cells(cdma(true, 4139, 1, 0, 160000, -350000, -85, -90));
        assertEquals("", line(1));
        assertEquals("", line(7));
        String[] row = row("CellInfo");
        // SID is empty while the CDMA dBm and EvDo EcIo columns are filled.
        assertEquals(",-85,-60", col(row, "SID") + "," + col(row, "CDMA_dBm") + "," + col(row, "EvDo_Ecio"));
        String line2 = line(2);
        cells(cdma(false, 0, 0, 0, 0, -350000, -120, -120));
        assertEquals("CDMA N/A", bare(1));
        assertEquals("MMAP IDLE for CDMA 0:0:0", bare(7));
        assertEquals("", line(6));
        assertEquals(line2, line(2));
        assertTrue(bare(3).startsWith("EVDo N/A --- "));
    }

    // parseOperator: MCC from the first three digits, MNC from the rest, -1 for what is missing or not a number;
    // an empty operator keeps the pair; the SIM operator fills the SIM pair.
    @Test
    public void parseOperatorSplitsMccAndMnc() {
        // Each pair is operator, then the expected MCC:MNC. The cases run in order, so "" keeps
        // the 310:26 left by "31026", and c[0] serves as the failure message.
        String[][] cases = {{"310260", "310:260"}, {"31026", "310:26"}, {"", "310:26"}, {"310", "310:-1"},
                {"31", "-1:-1"}, {"310A6", "310:-1"}, {"X1026", "-1:-1"}};
        for (String[] c : cases) {
            operator(c[0], "");
            assertEquals(c[0], c[1], tracker.homeMcc + ":" + tracker.homeMnc);
        }
        phone().setSimOperator("310410");
        tracker.readSimInfo();
        // After the last case, "X1026", the home pair is still -1:-1 while the SIM pair reads
        // 310:410.
        assertEquals("310:410 -1:-1", tracker.simMcc + ":" + tracker.simMnc + " " + tracker.homeMcc + ":" + tracker.homeMnc);
    }

    // guessSectorDigitGsm/Lte and the left/right step: hex nibble, low byte and decimal digit ids, PSC cells, sectors
    // above 3, the step wrapped into -1..+1 and none across sites or areas.
    @Test
    public void gsmSectorDigitAndStep() {
        cells(gsm(true, null, null, 1, 5678, -73));
        // Columns are LAC, CID, PSC and the expected label. Each L or R depends on the row before.
        // 74561 is 0x12341 (nibble 1, SW), 74563 is 0x12343 (E), and 74578 is 0x12352, a new site,
        // so no step. 74581 is 0x12355, sector 5, so blank. 12343 is 0x3037, so its decimal 3
        // gives E. 16777218 is 0x1000002, whose low byte 2 gives NW.
        String[][] steps = {{"7", "74561", "-1", "SW  "}, {"7", "74563", "-1", "E  R"}, {"7", "74561", "-1", "SW L"},
                {"7", "74562", "-1", "NW L"}, {"7", "74561", "-1", "SW R"}, {"7", "74578", "-1", "NW  "},
                {"8", "74577", "-1", "SW  "}, {"8", "74581", "-1", "    "}, {"8", "12343", "-1", "E   "},
                {"8", "12341", "-1", "SW  "}, {"8", "16777218", "-1", "NW  "}, {"8", "16777219", "-1", "E  L"},
                {"8", "16777220", "-1", "    "}, {"9", "74501", "100", "NW  "}, {"9", "74517", "100", "    "}};
        for (String[] s : steps) {
            gsmAt(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]));
            assertEquals(s[1], s[3], sector());
        }
    }

    // guessSectorDigitCdma and the CDMA left/right step: third hex digit for Verizon/Sprint (by SID or name), low
    // digit for US Cellular, none for others; no step across SID/NID or sites.
    @Test
    public void cdmaSectorDigitAndStep() {
        // Each row is SID, NID and BID. 0x1213's third hex digit from the right is 2 (NW), and
        // 0x513 gives 5, so blank. With NID 6 or SID 4106 there is no step mark. SID 271 uses the
        // low digit: 0xA2 gives NW, then 0xA1 gives SW with R.
        int[][] steps = {{28, 5, 0x113}, {28, 5, 0x313}, {28, 5, 0x113}, {28, 5, 0x1213}, {28, 5, 0x513},
                {28, 6, 0x113}, {4106, 6, 0x313}, {271, 5, 0xA2}, {271, 5, 0xA1}, {271, 5, 0xA6}, {4139, 1, 0x213}};
        String[] sectors = {"SW  ", "E  R", "SW L", "NW  ", "    ", "SW  ", "E   ", "NW  ", "SW R", "    ", "    "};
        for (int i = 0; i < steps.length; i++) {
            cdmaAt(steps[i][0], steps[i][1], steps[i][2], NONE, NONE);
            assertEquals(Integer.toHexString(steps[i][2]), sectors[i], sector());
        }
        operator("310004", "Verizon Wireless");
        // Only the operator name marks SID 4139 here, and the third hex digit 3 of 0x312 gives E.
        cdmaAt(4139, 1, 0x312, NONE, NONE);
        assertEquals("E   ", sector());
    }

    // compactCellId: Verizon LTE ids get their compact form on line 10 (high part mod 1000, nibbles reordered, none
    // when the second or sixth nibble is set); unwrapCellId corrects a broadcast base position near the device.
    @Test
    public void compactAndUnwrappedCellIds() {
        operator("310260", "Verizon Wireless");
        // Each pair is a cell id and its expected compact form, or -1 for none. 0x12311 has its
        // second nibble from the right set, so it gets none.
        int[][] ids = {{0x45601, 366}, {0x12301, 4387}, {0x12311, -1}};
        for (int[] id : ids) {
            cells(lte(true, "310", 1, id[0], 1, NONE));
            String form = "LTE 310:260 1:" + id[0] + " (0x" + Integer.toHexString(id[0]).toUpperCase() + ") 1";
            assertEquals(id[1] < 0 ? form : form + " (" + id[1] + ")", bare(10));
        }
        // The device is put near 9.101 degrees in both axes, in the same 1/14400-degree units as
        // the base positions.
        CellTracker.latitude = 0x1FFF0 / 14400.0;
        CellTracker.longitude = 0x20003 / 14400.0;
        cdmaAt(4139, 1, 12345, 0xFFFE0005, 2592001);
        // 9.10257 is 0x20005 / 14400. The three expected latitudes share the raw value's low 16
        // bits: 0xFFFE0005 gives 0x20005, 0x4FFE0 gives 0x1FFE0 (9.10000), and 0x3FFF5 gives
        // 0x1FFF5 (9.10146).
        assertEquals("BASE 9.10257 9.10208 (FXD)", bare(6));
        cdmaAt(4139, 1, 12345, 0x0004FFE0, 2592001);
        assertEquals("BASE 9.10000 9.10250 (FXD)", bare(6));
        cdmaAt(4139, 1, 12345, 0x0003FFF5, 2592001);
        assertEquals("BASE 9.10146 9.10243 (FXD)", bare(6));
    }

    // networkClassCode's fallback table (type 0 means the current type) on line 10, networkTypeName's short names on line 11.
    @Test
    public void networkClassAndTypeName() {
        // HSPA is the current type, so the type-0 case resolves to "3G UNKNOWN".
        phone().setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
        Object[][] types = {{13, "4G LTE"}, {18, "4G IWLAN"}, {20, "4G NR"}, {5, "3G EvDo 0"}, {17, "3G TD_SCDMA"},
                {0, "3G UNKNOWN"}, {4, "2G CDMA"}, {7, "2G 1xRTT"}, {16, "2G GSM"}, {-1, "0G UNKNOWN(-1)"}};
        for (Object[] t : types) {
            listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, (Integer) t[0]);
            String name = (String) t[1];
            assertEquals(name.substring(0, 3) + "-1:-1 (SIM)", bare(10));
            assertEquals(name, bare(11));
        }
    }

    // showLine formats not met above: hex id padding (line 1), CDMA dBm/EcIo and GSM BER-only (line 2), channel before
    // EvDo (line 3), short operator, no base and bad base (line 6), unknown RSSNR and CQI (line 11).
    @Test
    public void lineFormats() {
        cells(gsm(true, null, null, 1, 0x1A3, -73));
        // 0x1A3 is padded to four hex digits, and 419 is its decimal form.
        assertTrue(bare(1).startsWith("GSM  1:419 (0x01A3) "));
        signal(new CellSignalStrengthCdma(-105, -80, -105, -60, 0), new CellSignalStrengthGsm(NONE, 3, NONE), new CellSignalStrengthLte());
        // With the GSM RSSI at NONE and BER 3, the line shows -120 dBm.
        assertEquals("GSM  dBm -120 BER 3", bare(2));
        assertTrue(bare(3).startsWith("GSM ARFCN 60 BSIC 7 "));
        cdmaAt(4139, 1, 12345, 0x70853845, 2592001);
        // The raw values are shown in hex: 0x70853845 and 2592001, which is 0x278D01.
        assertEquals("BAD (LAT 70853845 LONG 278D01)", bare(6));
        signal(new CellSignalStrengthCdma(-105, -80, -105, -60, 0), new CellSignalStrengthGsm(), new CellSignalStrengthLte());
        // An EcIo of -80 tenths is shown as -8.
        assertEquals("CDMA dBm -105 EcIo -8", bare(2));
        cdmaAt(4139, 1, 12346, NONE, NONE);
        // A new BID whose position is NONE gives "BASE N/A".
        assertEquals("BASE N/A", bare(6));
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        cells(lte(true, "310", 11001, 20482817, 301, NONE));
        signal(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(), new CellSignalStrengthLte(NONE, -95, -9, NONE, NONE, NONE, NONE));
        assertTrue(bare(3).startsWith("LTE EARFCN 5230 "));
        // RSSNR and CQI are NONE, so SN and CQ show *.
        assertEquals("LTE SS 99  RP -95  RQ -9 SN     * CQ * TA 3 (S) ", bare(11));
        operator("310", "Short");
        cells(gsm(true, null, null, 1, 0x1A3, -73));
        assertEquals("NetworkOperator 310 Short", bare(6));
    }

    ShadowTelephonyManager phone() {
        // The shadow of the tracker's own TelephonyManager, so listener and cell data reach the
        // tracker under test.
        return shadowOf((TelephonyManager) tracker.getSystemService(Context.TELEPHONY_SERVICE));
    }

    PhoneStateListener listener() {
        return phone().getListener();
    }

    /** The network operator as the app reads it at start and after an area change. */
    void operator(String operator, String name) {
        phone().setNetworkOperator(operator);
        phone().setNetworkOperatorName(name);
        tracker.readNetworkInfo();
    }

    void cells(CellInfo... infos) {
        // Replaces the whole cell list each time; cells absent from a call are gone.
        phone().setAllCellInfo(Arrays.asList(infos));
        idle();
    }

    void signal(CellSignalStrengthCdma cdma, CellSignalStrengthGsm gsm, CellSignalStrengthLte lte) {
        phone().setSignalStrength(new SignalStrength(cdma, gsm, new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), lte, new CellSignalStrengthNr()));
        idle();
    }

    void gsmAt(int lac, int cid, int psc) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        location.setPsc(psc);
        phone().setCellLocation(location);
        idle();
    }

    void cdmaAt(int sid, int nid, int bid, int lat, int lon) {
        CdmaCellLocation location = new CdmaCellLocation();
        location.setCellLocationData(bid, lat, lon, sid, nid);
        phone().setCellLocation(location);
        idle();
    }

    static CellInfoLte lte(boolean registered, String mcc, int tac, int ci, int pci, int rssi) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc("260").setTac(tac).setCi(ci)
                        .setPci(pci).setEarfcn(5230).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(rssi).setRsrp(-95).setRsrq(-9)
                        .setRssnr(12).setCqi(7).setTimingAdvance(3).build()).build();
    }

    /**
     * The ARFCN 60, BSIC 7, BER 2 and timing advance 4 are fixed for every GSM cell built here.
     */
    static CellInfoGsm gsm(boolean registered, String mcc, String mnc, int lac, int cid, int rssi) {
        return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setLac(lac).setCid(cid)
                        .setArfcn(60).setBsic(7).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).setBer(2)
                        .setTimingAdvance(4).build()).build();
    }

    static CellInfoWcdma wcdma(boolean registered, int lac, int cid, int psc) {
        return CellInfoWcdmaBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("262").setMnc("02").setLac(lac).setCid(cid)
                        .setPsc(psc).setUarfcn(10700).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(-73).setBer(2).build()).build();
    }

    static CellInfoCdma cdma(boolean registered, int sid, int nid, int bid, int lat, int lon, int dbm, int evdoDbm) {
        // CellIdentityCdma takes NID, SID, BID, longitude and latitude in that order, so this
        // reorders the helper's SID-first arguments.
        return new CellInfoCdma(0, registered, 0L, new CellIdentityCdma(nid, sid, bid, lon, lat, null, null),
                new CellSignalStrengthCdma(dbm, -75, evdoDbm, -60, 6));
    }

    /** A text line without its spinner frame (and, for line 1, without the row count). */
    String bare(int n) {
        String text = line(n);
        // Every line ends in a two-character frame, so a line shorter than two characters would
        // throw here.
        text = text.substring(0, text.length() - 2);
        return n == 1 ? text.replaceFirst(" \\(\\d+\\)$", "") : text;
    }

    /** Line 1's sector label and left/right mark. */
    String sector() {
        String text = bare(1);
        // The label follows the first ") ", the end of the hex id.
        return text.substring(text.indexOf(") ") + 2);
    }

    /** The last row of the cell log written for the given source. */
    String[] row(String source) throws Exception {
        // cellFile is private, so it is read by reflection.
        Field field = CellTracker.class.getDeclaredField("cellFile");
        field.setAccessible(true);
        List<String> lines = Files.readAllLines(((File) field.get(tracker)).toPath());
        header = Arrays.asList(lines.get(0).split(","));
        // Scans from the newest line down and stops before index 0, the header.
        for (int i = lines.size() - 1; i > 0; i--) {
            // The -1 limit keeps trailing empty columns, so indexes still match the header.
            String[] row = lines.get(i).split(",", -1);
            if (row[1].equals(source)) {
                return row;
            }
        }
        throw new AssertionError("no " + source + " row");
    }

    /**
     * Set by each row() call, so col must follow a row() call and reads the header of the last
     * file read.
     */
    List<String> header;

    String col(String[] row, String name) {
        // A column name not in the header gives index -1 and throws.
        return row[header.indexOf(name)];
    }
}
