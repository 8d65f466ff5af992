package com.example.myandroid;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellInfo;
import android.telephony.SignalStrength;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;
import com.google.android.gms.common.api.r;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MarkerOptions;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Activity that renders radio-cell and GPS state into seven text lines. Every line ends with a
 * rotating spinner character, so a repaint is visible even when the text is unchanged.
 */
public class CellTracker
    extends FragmentActivity
    implements r, com.google.android.gms.common.api.s, OnMapReadyCallback
{

    /**
     * Indexed with "counter++ & 3", so this must keep exactly four entries. The mask also keeps
     * the index in 0..3 after a counter wraps negative.
     */
    static final String spinChars[] = {
        " |", " /", " -", " \\"
    };
    private static int crashCount = 0;
    static boolean debug = false;
    int accuracy;
    int sectorDigit;
    /**
     * Static, so every instance shares these. A 0.0 in either field is treated by setBaseLocation
     * and showLine6 as having no position.
     */
    static double latitude = 0.0D;
    static double longitude = 0.0D;
    double baseLat;
    double baseLon;
    double gpsLatitude;
    double gpsLongitude;
    boolean baseFound;
    boolean baseFixed;
    boolean baseFromTable;
    private static int cellCodeA = 0;
    private static int cellCodeB = 0;
    private static int cellCodeC = 0;
    private static int cellCodeD = 0;
    private static int cellCodeE = 0;
    private static int cellCodeF = 0;
    private static int cellCodeG = 0;
    private static int cellCodeH = 0;
    /**
     * Indexed by sectorDigit, which showLine1 only accepts in 0..3.
     */
    private static final String compassLabels[] = {
        "  ", "SW", "NW", "E "
    };
    /**
     * Indexed by lrIndicator + 1, so lrIndicator -1, 0 and 1 map to "R", " " and "L".
     */
    private static final String sideLabels[] = {
        "R", " ", "L"
    };
    /**
     * Indexed by mmapCode in showLine7. Its bound of 9 must stay equal to length - 1.
     */
    private static final String statusNames[] = {
        "OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT", "MALFORMED", "PROTOCOL", "EOF", "I/O EXP", "IDLE"
    };
    private TextView line1View = null;
    private TextView line2View = null;
    private TextView line23View = null;
    private TextView line45View = null;
    private TextView line6View = null;
    private TextView line7View = null;
    private int baseStationCount = -1;
    private BaseStationLoader baseStations = null;
    private int phoneType = 0;
    private String networkOperator = "";
    private String networkOperatorName = "";
    int homeMcc = -1;
    int homeMnc = -1;
    int cdmaSystemId = 0;
    int cdmaNetworkId = 0;
    int cdmaBaseId = 0;
    int lrIndicator = 0;
    /**
     * 0x7fffffff (Integer.MAX_VALUE) is the code's marker for an unavailable value. Both this and
     * 0 count as no coordinate in showLine6.
     */
    int cdmaLatitude = 0x7fffffff;
    int cdmaLongitude = 0x7fffffff;
    int cdmaDbm = 0;
    int cdmaEcIo = 0;
    int gsmLac = 0;
    int gsmCid = 0;
    int gsmArfcn2 = -1;
    int gsmSignal = 0;
    int gsmBer = 0;
    int evdoDbm = 0;
    int evdoEcIo = 0;
    int evdoSnr = 0;
    private int gsmArfcn = -1;
    private int gsmBsic = -1;
    private int wcdmaUarfcn = -1;
    private int lteEarfcn = -1;
    boolean hasVelocityFix = false;
    boolean hasHeadingFix = false;
    int cellMcc = -1;
    int cellMnc = -1;
    int lteTac = 0;
    int cellId = 0;
    int signalStrength = -1;
    int lteRsrp = -1;
    int lteRsrq = -1;
    /**
     * Unlike the other LTE fields, this starts at, and is normalised back to, the unavailable
     * marker rather than -1.
     */
    int lteRssnr = 0x7fffffff;
    int lteCqi = -1;
    int networkType = 0;
    private LocationManager locationManager = null;
    float accuracy2 = -1.0F;
    float gpsBearing = -1.0F;
    float azimuth = -1.0F;
    private double distanceMoved = 0.0D;
    private int cellLineCount = 0;
    private int line1Spin = 0;
    private int line2Tick = 0;
    private int line23Tick = 0;
    private int line6Tick = 0;
    private int line45Tick = 0;
    private int line7Tick = 0;
    int pendingA2 = 0;
    int pendingB2 = 0;
    private String line1Text = "";
    private String line23Text = "";
    private String lastDisplayed = "";
    private String line4Text = "";
    /**
     * The DecimalFormat pattern constructor takes the default locale's symbols, so the decimal
     * separator follows the device locale.
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");
    DecimalFormat speedFormat = new DecimalFormat("#0.00");
    /**
     * These are looked up by reflection. Each use either checks for null or catches the exception,
     * so a missing platform method only leaves the matching value unread.
     */
    private Method cellInfoTypeMethod = null;
    private Method cellInfoNameMethod = null;
    private Method gsmSignalMethod = null;
    private Method lteRsrpMethod = null;
    private Method lteRsrqMethod = null;
    private Method lteRssnrMethod = null;
    private Method lteCqiMethod = null;
    private Method tdScdmaDbmMethod = null;
    MarkerOptions markerOptions2 = new MarkerOptions();

    /**
     * Reads the type code and then its name. Any failure, including a Method that is still null,
     * is logged and yields null.
     */
    private String readCellInfoType(CellInfo cellinfo)
    {
        String s = null;
        String s1;
        try
        {
            Integer integer = (Integer)cellInfoTypeMethod.invoke(cellinfo, new Object[0]);
            s1 = (String)cellInfoNameMethod.invoke(cellinfo, new Object[] {
                integer
            });
        }
        catch (Exception e1)
        {
            Log.e("getTimeStampType", "Exception", e1);
            return s;
        }
        return s1;
    }

    /**
     * Resolves the base-station position into baseLat/baseLon. The flags are cleared first, so a
     * failed resolve never shows the previous result. The limits are 90 × 3600 × 4 = 1296000 and
     * 180 × 3600 × 4 = 2592000.
     */
    final void setBaseLocation(int bsLat, int bsLon)
    {
        baseFixed = false;
        baseFromTable = false;
        baseFound = false;
        // Coordinates are in quarter arc-seconds; out-of-range values are corrected or looked up
        if(bsLat < -1296000 || bsLat > 1296000 || bsLon < -2592000 || bsLon > 2592000)
        {
            // 0 or the unavailable marker means no coordinate was broadcast. The position is then
            // looked up by SID/NID/BID, which needs all three to be positive. A baseStationCount
            // of exactly 0 skips the table.
            if(bsLat == 0 || bsLat == 0x7fffffff)
            {
                if(baseStationCount != 0 && cdmaSystemId > 0 && cdmaNetworkId > 0 && cdmaBaseId > 0)
                {
                    Pair pair = baseStations.lookupPosition(cdmaSystemId, cdmaNetworkId, cdmaBaseId);
                    baseLat = ((Double)pair.first).doubleValue();
                    baseLon = ((Double)pair.second).doubleValue();
                    // A zero in either coordinate from the table counts as not found, and
                    // baseFound stays false.
                    if(baseLat != 0.0D && baseLon != 0.0D)
                    {
                        baseFromTable = true;
                        baseFound = true;
                    }
                }
            } else
            if(latitude != 0.0D && longitude != 0.0D)
            {
                double d = latitude;
                double d2 = longitude;
                double d3;
                double d4;
                int i1;
                int j1;
                Pair pair2;
                int scaledLat;
                int scaledLon;
                if(bsLat != 0 && (d != 0.0D || d2 != 0.0D))
                {
                    scaledLat = roundScaled(d);
                    scaledLon = roundScaled(d2);
                    // bsLat carries two 16-bit halves: the low half is unwrapped against the
                    // current latitude and the high half against the current longitude. >>> keeps
                    // the high half in 0..65535 even when bsLat is negative. bsLon is not read on
                    // this path.
                    i1 = unwrapCellId(scaledLat, bsLat & 0xffff);
                    j1 = unwrapCellId(scaledLon, bsLat >>> 16);
                    if(debug)
                        Log.w("sgxLocationFix", (new StringBuilder()).append("Corrected bsLat ").append(i1).append("  corrected bsLon ").append(j1).toString());
                    pair2 = Pair.create(Integer.valueOf(i1), Integer.valueOf(j1));
                } else
                {
                    pair2 = Pair.create(Integer.valueOf(0), Integer.valueOf(0));
                }
                i1 = ((Integer)pair2.first).intValue();
                j1 = ((Integer)pair2.second).intValue();
                d3 = intToDecimal(i1);
                d4 = intToDecimal(j1);
                baseLat = d3;
                baseLon = d4;
                baseFixed = true;
                baseFound = true;
                if(debug)
                    Log.w("convertLatLong", (new StringBuilder()).append("bsLat/bsLon Adjusted ").append(i1).append(" ").append(j1).append(" => ").append(d3).append(" ").append(d4).toString());
            }
        } else
        {
            baseLat = intToDecimal(bsLat);
            baseLon = intToDecimal(bsLon);
            baseFound = true;
        }
    }

    /**
     * Each getter is read by reflection in a fixed order. One exception skips every later getter,
     * and those fields keep their previous values.
     */
    final void updateSignalStrength(SignalStrength sigStr)
    {
        try
        {
            if(gsmSignalMethod != null)
                signalStrength = ((Integer)gsmSignalMethod.invoke(sigStr, new Object[0])).intValue();
            if(lteRsrpMethod != null)
                lteRsrp = ((Integer)lteRsrpMethod.invoke(sigStr, new Object[0])).intValue();
            if(lteRsrqMethod != null)
                lteRsrq = ((Integer)lteRsrqMethod.invoke(sigStr, new Object[0])).intValue();
            if(lteRssnrMethod != null)
                lteRssnr = ((Integer)lteRssnrMethod.invoke(sigStr, new Object[0])).intValue();
            if(lteCqiMethod != null)
                lteCqi = ((Integer)lteCqiMethod.invoke(sigStr, new Object[0])).intValue();
            if(tdScdmaDbmMethod != null)
            {
                int i1 = ((Integer)tdScdmaDbmMethod.invoke(sigStr, new Object[0])).intValue();
                if(i1 != 0x7fffffff && debug)
                    Log.w("extractSigStrLteSS", (new StringBuilder()).append("TD-SCDMA Dbm ").append(i1).toString());
            }
        }
        catch(Exception exception)
        {
            Log.e("extractSigStrLteSS", "Exception", exception);
        }
        // The range checks only log, and they run before the normalisation below, so the logs show
        // the raw values.
        if(signalStrength != 99 && signalStrength != 0x7fffffff && debug)
        {
            if(signalStrength < 0 || signalStrength > 31)
                Log.e("extractSigStrLteSS", (new StringBuilder()).append("SS ").append(signalStrength).toString());
            if(lteRsrp < -140 || lteRsrp > -44)
                Log.e("extractSigStrLteSS", (new StringBuilder()).append("RSRP ").append(lteRsrp).toString());
            if(lteRsrq < -20 || lteRsrq > -3)
                Log.e("extractSigStrLteSS", (new StringBuilder()).append("RSRQ ").append(lteRsrq).toString());
            if(lteRssnr < -200 || lteRssnr > 300)
                Log.e("extractSigStrLteSS", (new StringBuilder()).append("RSSNR ").append(lteRssnr).toString());
            if(lteCqi < 0 || lteCqi > 15)
                Log.e("extractSigStrLteSS", (new StringBuilder()).append("CQI ").append(lteCqi).toString());
        }
        if(debug && (gsmSignalMethod == null || lteRsrpMethod == null || lteRsrqMethod == null || lteRssnrMethod == null || lteCqiMethod == null))
            Log.w("extractSigStrLteSS", "missing methods");
        if(signalStrength != 99 && signalStrength != 0x7fffffff && lteRsrp != 0x7fffffff && lteRsrq != 0x7fffffff && debug)
            if(lteRssnr < -200 || lteRssnr > 300)
                Log.e("extractSigStrLteSS", (new StringBuilder()).append("SS: ").append(signalStrength).append(" RSRP: ").append(lteRsrp).append(" RSRQ: ").append(lteRsrq).append(" RSSNR: ").append(lteRssnr).append(" CQI: ").append(lteCqi).toString());
            else
                Log.i("extractSigStrLteSS", (new StringBuilder()).append("SS: ").append(signalStrength).append(" RSRP: ").append(lteRsrp).append(" RSRQ: ").append(lteRsrq).append(" RSSNR: ").append(lteRssnr).append(" CQI: ").append(lteCqi).toString());
        // 99 is the "not known" signal value that showLine2 also tests for, and 0 is folded into
        // it here.
        if(signalStrength == 0x7fffffff || signalStrength == 0)
            signalStrength = 99;
        if(lteRsrp == 0x7fffffff)
            lteRsrp = -1;
        if(lteRsrq == 0x7fffffff)
            lteRsrq = -1;
        if(lteRssnr == 0x7fffffff)
            lteRssnr = 0x7fffffff;
        if(lteCqi == 0x7fffffff)
            lteCqi = -1;
    }

    private String formatLatLon(double d, double d2)
    {
        return (new StringBuilder()).append(latFormat.format(d)).append(" ").append(lonFormat.format(d2)).toString();
    }

    /**
     * Returns null when the permission check does not return 0 or when the provider has no last
     * fix.
     */
    final Location getGpsLocation()
    {
        Location location = null;
        if(android.support.v4.content.a.a(this, "android.permission.ACCESS_FINE_LOCATION") == 0)
            location = locationManager.getLastKnownLocation("gps");
        else
            Log.e("CellTracker", "ACCESS_FINE_LOCATION permission not granted");
        return location;
    }

    /**
     * When displayFreshValue is false, the cached line1Text is reused, so only the count and
     * spinner change. Phone types 0..3 follow TelephonyManager's NONE, GSM, CDMA and SIP.
     */
    private void showLine1(boolean displayFreshValue, int currentPhoneType)
    {
        // Stays -1 unless a complete GSM or CDMA id was appended, and only then is the hex id and
        // sector suffix added.
        int baseId = -1;
        StringBuilder stringbuilder = new StringBuilder(64);
        if(displayFreshValue)
        {
            switch(currentPhoneType)
            {
            case 0:
                stringbuilder.append("NONE - no radio?");
                break;

            case 1:
                stringbuilder.append("GSM  ");
                if(gsmLac > 0 && gsmCid > 0)
                {
                    if(homeMcc > 0 && homeMnc > 0)
                    {
                        stringbuilder.append(homeMcc);
                        stringbuilder.append(":");
                        stringbuilder.append(homeMnc);
                        stringbuilder.append(" ");
                    }
                    stringbuilder.append(gsmLac);
                    stringbuilder.append(":");
                    stringbuilder.append(gsmCid);
                    baseId = gsmCid;
                    if(gsmArfcn2 >= 0 && gsmArfcn2 != 0x7fffffff)
                    {
                        stringbuilder.append(":");
                        stringbuilder.append(gsmArfcn2);
                    }
                } else
                {
                    if(debug)
                        Log.w("showLine1", (new StringBuilder()).append("GSM: ").append(homeMcc).append(":").append(homeMnc).append(" ").append(gsmLac).append(":").append(gsmCid).toString());
                    stringbuilder.append("N/A");
                }
                break;

            case 2:
                stringbuilder.append("CDMA ");
                if(cdmaSystemId > 0 && cdmaNetworkId > 0 && cdmaBaseId > 0)
                {
                    stringbuilder.append(cdmaSystemId);
                    stringbuilder.append(":");
                    stringbuilder.append(cdmaNetworkId);
                    stringbuilder.append(":");
                    stringbuilder.append(cdmaBaseId);
                    // The padding keeps the suffix aligned for three-digit base ids.
                    if(cdmaBaseId < 1000)
                        stringbuilder.append(" ");
                    baseId = cdmaBaseId;
                } else
                {
                    if(debug)
                        Log.w("showLine1", (new StringBuilder()).append("CDMA: ").append(cdmaSystemId).append(":").append(cdmaNetworkId).append(":").append(cdmaBaseId).toString());
                    stringbuilder.append("N/A");
                }
                break;

            case 3:
                stringbuilder.append("SIP  ");
                break;

            default:
                stringbuilder.append("PhoneType ");
                stringbuilder.append(phoneType);
                break;
            }
            if(baseId != -1)
            {
                String s = Integer.toHexString(baseId).toUpperCase(Locale.US);
                String s1;
                // Fewer than four hex digits get one extra "0". For example, 0x1A3 becomes
                // "0x01A3" and 0xA becomes "0x0A".
                if(s.length() < 4)
                    s1 = (new StringBuilder()).append("0x0").append(s).toString();
                else
                    s1 = (new StringBuilder()).append("0x").append(s).toString();
                stringbuilder.append(" (");
                stringbuilder.append(s1);
                stringbuilder.append(") ");
                if(sectorDigit >= 0 && sectorDigit <= 3)
                    stringbuilder.append(compassLabels[sectorDigit]);
                else
                    stringbuilder.append("  ");
                stringbuilder.append(" ");
                if(lrIndicator >= -1 && lrIndicator <= 1)
                    stringbuilder.append(sideLabels[lrIndicator + 1]);
                else
                    stringbuilder.append(" ");
            }
            line1Text = stringbuilder.toString();
        } else
        {
            stringbuilder.append(line1Text);
        }
        String s2 = stringbuilder.append(" (").append(cellLineCount).append(")").append(spinChars[line1Spin++ & 3]).toString();
        line1View.setText(s2);
        if(displayFreshValue)
            if(debug)
                Log.d("Line 1", s2);
    }

    /**
     * Also stores the finished text in line23Text, which showLine23 logs alongside its own text
     * and then clears.
     */
    private void showLine2(int currentPhoneType)
    {
        StringBuilder stringbuilder = new StringBuilder(64);
        switch(currentPhoneType)
        {
        case 0:
            stringbuilder.append("NONE - no radio?");
            break;

        case 1:
            stringbuilder.append("GSM  ");
            int dBm = -120;
            // Parsed as signal != 99 || (BER != 99 && BER != 0). With signal 99 and a usable BER,
            // the dBm shown stays at -120.
            if(gsmSignal != 99 || gsmBer != 99 && gsmBer != 0)
            {
                if(gsmSignal != 99)
                    dBm = (gsmSignal * 2) - 113;
                stringbuilder.append("dBm ");
                stringbuilder.append(dBm);
                stringbuilder.append(" BER ");
                stringbuilder.append(gsmBer);
            } else
            {
                stringbuilder.append("N/A");
            }
            break;

        case 2:
            stringbuilder.append("CDMA ");
            if(cdmaDbm > -120 || cdmaEcIo > -160)
            {
                stringbuilder.append("dBm ");
                // The extra space aligns two-digit readings with three-digit ones. For example, "
                // -85" has the same width as "-105".
                if(cdmaDbm > -100)
                    stringbuilder.append(" ");
                stringbuilder.append(cdmaDbm);
                stringbuilder.append(" EcIo ");
                // EcIo is held in tenths of a dB. For example, -80 prints as -8 and -75 prints as
                // -7.5.
                if(isWholeNumber(cdmaEcIo / 10D))
                    stringbuilder.append((int)(cdmaEcIo / 10D));
                else
                    stringbuilder.append(cdmaEcIo / 10D);
            } else
            {
                stringbuilder.append("N/A");
            }
            break;

        case 3:
            stringbuilder.append("SIP  ");
            break;

        default:
            stringbuilder.append("PhoneType ");
            stringbuilder.append(phoneType);
            break;
        }
        String s = stringbuilder.append(spinChars[line2Tick++ & 3]).toString();
        line2View.setText(s);
        line23Text = s;
    }

    final void showLine23()
    {
        StringBuilder stringbuilder = new StringBuilder(64);
        // Only the first matching radio is shown, in the order LTE, WCDMA, GSM (which needs both
        // ARFCN and BSIC), then EvDo.
        if(lteEarfcn >= 0)
        {
            stringbuilder.append("LTE EARFCN ");
            stringbuilder.append(lteEarfcn);
            stringbuilder.append(" ");
        } else
        if(wcdmaUarfcn >= 0)
        {
            stringbuilder.append("WCDMA UARFCN ");
            stringbuilder.append(wcdmaUarfcn);
            stringbuilder.append(" ");
        } else
        if(gsmArfcn >= 0 && gsmBsic >= 0)
        {
            stringbuilder.append("GSM ARFCN ");
            stringbuilder.append(gsmArfcn);
            stringbuilder.append(" BSIC ");
            stringbuilder.append(gsmBsic);
            stringbuilder.append(" ");
        } else
        if(evdoDbm > -120 && evdoDbm != 0x7fffffff)
        {
            stringbuilder.append("EvDo dBm ");
            if(evdoDbm > -100)
                stringbuilder.append(" ");
            stringbuilder.append(evdoDbm);
            stringbuilder.append(" ");
            if(evdoEcIo != -1)
            {
                stringbuilder.append("EcIo ");
                stringbuilder.append(evdoEcIo);
                stringbuilder.append(" ");
            }
            stringbuilder.append("SNR ");
            if(evdoSnr >= 0)
                stringbuilder.append(" ");
            stringbuilder.append(evdoSnr);
            stringbuilder.append(" ");
        } else
        {
            stringbuilder.append("EVDo N/A --- ");
        }
        stringbuilder.append(networkTypeName(networkType));
        if(debug)
        {
            stringbuilder.append(" ");
            stringbuilder.append(cellCodeE);
            stringbuilder.append(cellCodeA);
            stringbuilder.append(" ");
            stringbuilder.append(cellCodeF);
            stringbuilder.append(cellCodeB);
            stringbuilder.append(" ");
            stringbuilder.append(cellCodeG);
            stringbuilder.append(cellCodeC);
            stringbuilder.append(" ");
            stringbuilder.append(cellCodeH);
            stringbuilder.append(cellCodeD);
        }
        String s = stringbuilder.append(spinChars[line23Tick++ & 3]).toString();
        line23View.setText(s);
        if(debug)
            Log.d("Line 2 & 3", (new StringBuilder()).append(line23Text).append(" ").append(s).toString());
        // Clearing it keeps the next log line from repeating stale line-2 text.
        line23Text = "";
    }

    /**
     * Like showLine1, a false displayFreshValue reuses the cached line4Text.
     */
    private void showLine45(boolean displayFreshValue)
    {
        StringBuilder stringbuilder = new StringBuilder(64);
        if(displayFreshValue)
        {
            // The cast truncates, and values under 100 are padded to width 3. For example, 7.9
            // gives "acc   7".
            int i1 = (int)accuracy2;
            stringbuilder.append("acc ");
            if(i1 < 10)
                stringbuilder.append("  ");
            else
            if(i1 < 100)
                stringbuilder.append(" ");
            stringbuilder.append(i1);
            if(hasVelocityFix || hasHeadingFix)
            {
                stringbuilder.append(" vel ");
                stringbuilder.append(speedFormat.format(gpsBearing));
                int j1 = (int)azimuth;
                stringbuilder.append(" azi ");
                if(j1 < 10)
                    stringbuilder.append("  ");
                else
                if(j1 < 100)
                    stringbuilder.append(" ");
                stringbuilder.append(j1);
            }
            line4Text = stringbuilder.toString();
        } else
        {
            stringbuilder.append(line4Text);
        }
        // The count is appended only once some fresh call has filled line4Text.
        if(line4Text.length() > 0 && (pendingB2 > 0 || pendingA2 > 0))
        {
            stringbuilder.append(" Sat ");
            stringbuilder.append(pendingA2);
            stringbuilder.append("/");
            stringbuilder.append(pendingB2);
        }
        String s = stringbuilder.append(spinChars[line45Tick++ & 3]).toString();
        line45View.setText(s);
        if(displayFreshValue)
        {
            if(debug)
            {
                StringBuilder stringbuilder1 = (new StringBuilder()).append(s).append(" (dR ");
                int k1 = (int)distanceMoved;
                String s1 = stringbuilder1.append(k1).append(")").toString();
                Log.d("Line 4 & 5", (new StringBuilder()).append(lastDisplayed).append(" ").append(s1).toString());
            }
        }
        lastDisplayed = "";
    }

    /**
     * Only phone types 1, 2 and 3 produce text. Any other type shows just the spinner.
     */
    private void showLine6(int currentPhoneType)
    {
        double d = 0.0D;
        StringBuilder stringbuilder = new StringBuilder(64);
        switch(currentPhoneType)
        {
        case 1:
            if(homeMcc >= 0 && homeMnc >= 0)
                if(networkOperator.length() > 3)
                {
                    stringbuilder.append("MCC:MNC ");
                    stringbuilder.append(homeMcc);
                    stringbuilder.append(":");
                    stringbuilder.append(homeMnc);
                } else
                {
                    stringbuilder.append("NetworkOperator ");
                    stringbuilder.append(networkOperator);
                }
            else
            {
                stringbuilder.append("NetworkOperator ");
                stringbuilder.append(networkOperator);
            }
            stringbuilder.append(" ");
            stringbuilder.append(networkOperatorName);
            break;

        case 2:
        case 3:
            if(baseFound)
            {
                stringbuilder.append("BASE ");
                stringbuilder.append(latFormat.format(baseLat));
                stringbuilder.append(" ");
                stringbuilder.append(lonFormat.format(baseLon));
                if(latitude != 0.0D && longitude != 0.0D && (hasVelocityFix || hasHeadingFix))
                {
                    int l1 = (int)distanceMeters(latitude, longitude, baseLat, baseLon);
                    double d1 = latitude;
                    double d2 = longitude;
                    double d3 = baseLat;
                    double d4 = baseLon;
                    String as[] = {
                        "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"
                    };
                    float af[] = new float[2];
                    android.location.Location.distanceBetween(d1, d2, d3, d4, af);
                    // distanceBetween puts the initial bearing, -180..180 degrees, in results[1].
                    // A negative bearing is shifted by 360 into 0..360.
                    float f2 = af[1];
                    if(f2 < 0.0F)
                        d = 360F;
                    // Adding 22.5 and dividing by 45 gives an index of 0..8, and index 8 is "N"
                    // again. For example, -100 becomes 260, and (260 + 22.5) / 45 = 6.27, which
                    // gives "W".
                    String s2 = as[(int)(((double)(f2 + (float)d) + 22.5D) / 45D)];
                    stringbuilder.append(" d ");
                    stringbuilder.append(l1);
                    stringbuilder.append(" ");
                    stringbuilder.append(s2);
                }
                if(baseFixed)
                    stringbuilder.append(" (FXD)");
                if(baseFromTable)
                    stringbuilder.append(" (TBL)");
            } else
            if((cdmaLatitude == 0 || cdmaLatitude == 0x7fffffff) && (cdmaLongitude == 0 || cdmaLongitude == 0x7fffffff))
            {
                stringbuilder.append("BASE ");
                stringbuilder.append("N/A");
            } else
            {
                stringbuilder.append("BAD ");
                stringbuilder.append("(LAT ");
                stringbuilder.append(Integer.toHexString(cdmaLatitude).toUpperCase(Locale.US));
                stringbuilder.append(" LONG ");
                stringbuilder.append(Integer.toHexString(cdmaLongitude).toUpperCase(Locale.US));
                stringbuilder.append(")");
            }
            break;
        }
        String s1 = stringbuilder.append(spinChars[line6Tick++ & 3]).toString();
        line6View.setText(s1);
        if(debug)
        {
            if(currentPhoneType == 2)
            {
                StringBuilder stringbuilder1 = (new StringBuilder()).append(s1).append(" (Lat/Lon Raw ");
                int i1 = cdmaLatitude;
                StringBuilder stringbuilder2 = stringbuilder1.append(i1).append(" ");
                int j1 = cdmaLongitude;
                s1 = stringbuilder2.append(j1).append(")").toString();
            }
            Log.d("Line 6", s1);
        }
    }

    /**
     * An mmapCode of 0 shows the GPS position and accuracy. Any other value shows the status for
     * the current cell.
     */
    private void showLine7(int mmapCode, int currentPhoneType)
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("MMAP ");
        if(mmapCode == 0)
        {
            // Returns before setText, so with no GPS position the view and its spinner stay
            // unchanged.
            if(gpsLatitude == 0.0D && gpsLongitude == 0.0D)
                return;
            stringbuilder.append(latFormat.format(gpsLatitude));
            stringbuilder.append(" ");
            stringbuilder.append(lonFormat.format(gpsLongitude));
            stringbuilder.append(" s ");
            stringbuilder.append(accuracy);
        } else
        {
            // Codes outside 0..9 have no name and are printed as a number.
            if(mmapCode >= 0 && mmapCode <= 9)
                stringbuilder.append(statusNames[mmapCode]);
            else
                stringbuilder.append(mmapCode).append(" (").append(mmapCode).append(")");
            stringbuilder.append(" for ");
            switch(currentPhoneType)
            {
            case 1:
                stringbuilder.append("GSM ");
                if(cellMcc > 0)
                {
                    if(cellMnc > 0)
                    {
                        stringbuilder.append(homeMcc);
                        stringbuilder.append(":");
                        stringbuilder.append(homeMnc);
                        stringbuilder.append(" ");
                    }
                }
                stringbuilder.append(gsmLac);
                stringbuilder.append(":");
                stringbuilder.append(gsmCid);
                break;

            case 2:
                stringbuilder.append("CDMA ");
                stringbuilder.append(cdmaSystemId);
                stringbuilder.append(":");
                stringbuilder.append(cdmaNetworkId);
                stringbuilder.append(":");
                stringbuilder.append(cdmaBaseId);
                break;

            case 4:
                stringbuilder.append("LTE ");
                if(cellMcc > 0)
                {
                    if(cellMnc > 0)
                    {
                        stringbuilder.append(homeMcc);
                        stringbuilder.append(":");
                        stringbuilder.append(homeMnc);
                        stringbuilder.append(" ");
                    }
                }
                stringbuilder.append(lteTac);
                stringbuilder.append(":");
                stringbuilder.append(cellId);
                break;
            }
        }
        String s = stringbuilder.append(spinChars[line7Tick++ & 3]).toString();
        line7View.setText(s);
        if(debug)
        {
            if(mmapCode == 0)
            {
                switch(currentPhoneType)
                {
                case 1:
                    // Without a GSM LAC/CID, the log falls back to the LTE identifiers.
                    if(gsmLac != 0 && gsmCid != 0)
                        s = (new StringBuilder()).append(s).append(" GSM: ").append(homeMcc).append(":").append(homeMnc).append(" ").append(gsmLac).append(":").append(gsmCid).toString();
                    else
                        s = (new StringBuilder()).append(s).append(" LTE: ").append(homeMcc).append(":").append(homeMnc).append(" ").append(lteTac).append(":").append(cellId).toString();
                    break;

                case 2:
                    s = (new StringBuilder()).append(s).append(" CDMA: ").append(cdmaSystemId).append(":").append(cdmaNetworkId).append(":").append(cdmaBaseId).toString();
                    break;

                case 3:
                default:
                    break;

                case 4:
                    s = (new StringBuilder()).append(s).append(" LTE: ").append(homeMcc).append(":").append(homeMnc).append(" ").append(lteTac).append(":").append(cellId).toString();
                    break;
                }
            } else
            {
                s = (new StringBuilder()).append(s).append("mmapCode ").append(mmapCode).toString();
            }
            Log.d("Line 7", s);
        }
    }

}
