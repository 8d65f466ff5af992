package com.example.myandroid;

import android.app.ActionBar;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.r;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Locale;

public class CellTracker extends FragmentActivity implements
        r,
        com.google.android.gms.common.api.s,
        OnMapReadyCallback {
    
    /**
     * Four frames, indexed with &3 by every spinner, so the count must stay four.
     */
    final static String[] spinnerFrames = { " |", " /", " -", " \\" };
    
    static boolean debug              = false;
    private static int attemptCount   = 0;
    private static boolean coarseLocationOk   = true;
    private static boolean apiConnected       = true;
    private static boolean keepScreenOn       = true;
    private static boolean fineLocationGranted = false;
    private static boolean showTimingAdvance  = false;  // report TA for LTE
    
    static boolean debugMenuOn = false;
   
    // display options
    private boolean centerOnLocation = true;
    
    // reporting options defined
    static boolean cellWriteEnabled   = true;  // read cell stats
    static boolean gpsWriteEnabled    = true;  // read GPS stats
    static boolean soundEnabled       = false;
    private static boolean locationKnown = true;
    
    private int cellLineCount;
    private int gpsLineCount;
    
    // spinner counters (rotate clockwise)
    private int cellSpinnerIndex   = 0;
    private int signalSpinnerIndex = 0;
    private int ipSpinnerIndex     = 0;

    static double latitude =  0;
    static double longitude = 0;

    static public File externalDir = null;
    static public File appDir = null;
    static public File cellDir = null;
    static public File gpsDir = null;
    
    private String cellFileName;
    private String gpsFileName;
    
    Menu menu = null;

    GoogleMap map = null;

    private TextView messageView3 = null;

    private ActionBar actionBar;
    
    // cell info saved here
   private TextView messageView10 = null;
   private TextView messageView11 = null;

   int lastPhoneType = 0;
   int homeMcc       = -1;
   int homeMnc       = -1;
   int simMcc        = -1;
   int simMnc        = -1;
   boolean isVerizon = false;

   boolean hasSignalStats = false;
   int cdmaSystemId = 0;
   int cdmaNetworkId = 0;
   int cdmaBaseId = 0;
   /**
    * Integer.MAX_VALUE marks an unknown value here and in lteRssnr; such values leave their column
    * blank.
    */
   int cdmaLatitude = Integer.MAX_VALUE;
   int cdmaLongitude = Integer.MAX_VALUE;
   double baseLat;
   double baseLon;
   boolean baseFound;
   int cdmaDbm = 0;
   int cdmaEcIo = 0;
   int gsmLac = 0;
   int gsmCid = 0;
    int gsmArfcn2 = -1;
   private int lteTimingAdvance = -1;
   int gsmSignal = 0;
   int gsmBer = 0;
   int evdoDbm = 0;
   int evdoEcIo = 0;
   int evdoSnr = 0;
   private int gsmArfcn = -1;
   private int gsmBsic = -1;
   private int wcdmaUarfcn = -1;
   private int lteEarfcn = -1;
   private String localIp = null;
   private String ipInfo = null;
   private UpdateReason lastWriteReason = UpdateReason.NOREASON;

   int cellMcc = -1;
   int cellMnc = -1;
   int lteTac = 0;
   int cellId = 0;
   private int cellBandwidth = 0;

   int signalStrength = -1;
   int lteRsrp = -1;
   int lteRsrq = -1;
   int lteRssnr = Integer.MAX_VALUE;
   int lteCqi = -1;
   private int lteTimingAdvance2 = -1;

   int networkType = 0;
    String displayProvider = null;

    // last known location
    double gpsLatitude;
    double gpsLongitude;
    int accuracy;

    /**
     * The initial -1 also marks an unknown altitude, accuracy, bearing and azimuth, and
     * writeCellRow leaves the column blank for negative values.
     */
    double altitude = -1;  // Beware, GPS values can easily be negative!
    float accuracy2 = -1;
    float gpsBearing = -1;
    float azimuth = -1;
    String lastState = "none";
   
    private boolean satelliteView = false;
    private boolean terrainView = false;
    
    long lastFixMillis = 0L;
	long lastPoll1 = 0L;
	long lastPoll2 = 0L;
	long lastPoll3 = 0L;
	long lastPoll4 = 0L;

    FileOutputStream cellLogStream = null;
    FileOutputStream gnssLogStream = null;
	private FileOutputStream crashOut = null;

    private int cellRowCount = 0;
    private int gpsRowCount = 0;

    // save update values
    int pendingA = 0;
    int pendingB = 0;

    // processing flags
    private boolean cellWriting = false;
    private boolean gpsWriting = false;
    
    private String lastCellLine = "";

    /**
     * At least one integer digit and exactly five decimals, so 37.1234567 formats as 37.12346.
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");

    private ToneGenerator toneGenerator = null;
    private Method bandMethod = null;     // support lookup using reflection
    private Method getEarfcnMethod = null;// support lookup using reflection
    private Method getUarfcnMethod = null;// support lookup using reflection

    // used as options when building a marker
    MarkerOptions markerOptions2 = new MarkerOptions();
    CircleOptions circleOptions = new CircleOptions();

    private void updateIpLabel () {
        StringBuilder ipInfoB = new StringBuilder("IP ");
        if (localIp != null) {
            ipInfoB.append(localIp);
        }
        // ipInfo is shown only when it is set and shorter than 16 characters; otherwise the home
        // MCC:MNC takes its place.
        if (ipInfo != null && ipInfo.length() < 16) {
            ipInfoB.append(" ");
            ipInfoB.append(ipInfo);
            final int length = ipInfoB.length();
            // Only one trailing newline is removed.
            if (ipInfoB.charAt(length-1) == '\n') {
                ipInfoB.deleteCharAt(length-1); // trailing newline
            }
        } else {
            ipInfoB.append(" MCC:MNC ");
            ipInfoB.append(homeMcc);
            ipInfoB.append(":");
            ipInfoB.append(homeMnc);
            // The SIM pair is added only when it differs from the home pair.
            if (simMcc != homeMcc || simMnc != homeMnc) {
                ipInfoB.append(" ");
                ipInfoB.append(simMcc);
                ipInfoB.append(":");
                ipInfoB.append(simMnc);
                ipInfoB.append(" (SIM)");
            }
        }
        // The index is masked with &3, so it stays in 0..3 even after int overflow: 5 gives frame
        // 1 (" /"), and Integer.MIN_VALUE gives frame 0.
        ipInfoB.append(spinnerFrames[(ipSpinnerIndex++) &3]);
        TextView textView3 = messageView3;
        final String line = ipInfoB.toString();
        textView3.setText(line);
    }

    final void updateCellLabel() {
        String line;
        StringBuilder sbuf10 = new StringBuilder(64);
        // The LTE form is used only when TAC, cell ID and signal strength are all positive;
        // otherwise the line shows the network generation.
        if (lteTac > 0 && cellId > 0 && signalStrength > 0) {
            sbuf10.append("LTE ").append(cellMcc).append(":").append(cellMnc);
            sbuf10.append(" ").append(lteTac).append(":").append(cellId);
            // Locale.US keeps the upper-casing of hex digits independent of the device locale.
            sbuf10.append(" (0x").append(Integer.toHexString(cellId).toUpperCase(Locale.US)).append(")");
            sbuf10.append(" ").append(cellBandwidth);
            classifyOperator(cdmaSystemId);
            if (isVerizon) {
                final int vcell = compactCellId(cellId);
                if (vcell > 0) {
                    sbuf10.append(" (").append(vcell).append(")");
                }
            }
        } else {
            // GSM reporting
            sbuf10.append(networkClassCode(networkType)).append("G ");
            if (cellMcc > 0 && cellMnc > 0) {
                sbuf10.append(cellMcc).append(":").append(cellMnc);
            } else {
                sbuf10.append(simMcc).append(":").append(simMnc).append(" (SIM)");
            }
        }
        // add spinner frame
        sbuf10.append(spinnerFrames[(cellSpinnerIndex++) &3]);
        line = sbuf10.toString();
        messageView10.setText(line);
        this.lastCellLine = line;
    }

    private void updateSignalLabel(boolean log, boolean hasTac, boolean hasCid) {
        final StringBuilder sbuf11 = new StringBuilder(64);
        if (lteTac > 0 && cellId > 0 && signalStrength > 0) {
            final String sig = "LTE SS ";
            sbuf11.append(sig);
            if (signalStrength >= 0) {
                // Values 0 to 9 get a leading space so they line up with two-digit values: 7 shows
                // as "LTE SS  7".
                if (signalStrength < 10) {
                    sbuf11.append(" ");
                }
            }
            sbuf11.append(signalStrength);

            // An extra space lines up values such as -95 with three-digit ones such as -105; the
            // same is done for RSRQ above -10.
            if (lteRsrp > -100) {
                sbuf11.append(" ");
            }
            sbuf11.append(" RP ").append(lteRsrp);

            if (lteRsrq > -10) {
                sbuf11.append(" ");
            }
            sbuf11.append(" RQ ").append(lteRsrq);

            sbuf11.append(" SN ");
            if (lteRssnr != Integer.MAX_VALUE) {
                // lteRssnr is in tenths of dB, so 125 prints as 12.5 and -5 as -0.5; the padding
                // lines up the printed widths, and Integer.MAX_VALUE (unknown) shows as "*".
                if (lteRssnr >= 100) {
                    sbuf11.append(" ");  // 10.0
                } else if (lteRssnr >= 0) {
                    sbuf11.append("  ");  // 1.0
                } else if (lteRssnr > -100) {
                    sbuf11.append(" ");  // -1.0
                }
                sbuf11.append(lteRssnr/10.0f);
            } else {
                sbuf11.append("    *");
            }

            sbuf11.append(" CQ ");
            if (lteCqi >= 0 && lteCqi != Integer.MAX_VALUE) {
                sbuf11.append(lteCqi);
            } else {
                sbuf11.append("*");
            }
            
            // Timing Advance
            if (lteTimingAdvance2 >= 0 && lteTimingAdvance2 != Integer.MAX_VALUE) {
                sbuf11.append(" TA ").append(lteTimingAdvance2);
            }
            // Suffix (A) when both flags are set, (C) when only hasTac is set, and (S) when hasTac
            // is false.
            if (hasTac) {
                if (hasCid) {
                    sbuf11.append(" (A) ");
                } else {
                    sbuf11.append(" (C) ");
                }
            } else {
                sbuf11.append(" (S) ");
            }
        } else {            
            if (debug) {
                Log.w("showLine11", " TAC " + lteTac + " CI " + cellId
                        + " SS " + signalStrength
                        + " RP " + lteRsrp + " RQ " + lteRsrq + " RSSNR " + lteRssnr);
            }
            // show cellular generation and network type
            sbuf11.append(networkClassCode(networkType)).append("G ")
            .append(networkTypeName(networkType));
        }
        // add spinner frame
        sbuf11.append(spinnerFrames[(signalSpinnerIndex++) &3]);
        final String line11 = sbuf11.toString();
        messageView11.setText(line11);
        if (log && debug) {
            Log.d("Line 10 & 11", lastCellLine + " " + line11);
        }
    }

    /**
     * True for 42.0 and false for 42.5; NaN and infinities give NaN from % and so yield false.
     */
    private static boolean isWholeNumber(double x) { return (x % 1) == 0; }

    /**
     *  Write a row to the .csv file
     * 
     * @return return whether it was successful
     */
    private synchronized boolean writeCellRow(UpdateReason updReason) {
        if (!cellWriteEnabled) return false;
        if (cellLogStream == null) {
            return false;
        } else if (updReason == UpdateReason.TOUCH && lastWriteReason == UpdateReason.TOUCH) {
            return true;  // skip repeated TOUCH rows
        }
        // synchronized is reentrant, so a call made again on the same thread while a row is being
        // built would pass the lock; this flag turns such a call away with false instead of
        // writing a second row.
        if (cellWriting) {
            Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
            return false;
        }
        cellWriting = true;
        // use last poll times for delay reporting
        int dataDt = 0;
        int wcdmaDt = 0;
        int timeMetDt = 0;
        final String lmpName;       
        int lteSsDt = 0;
        // Delays are measured back from lastFixMillis and cast to int; a poll time of 0 means the
        // poll never happened and leaves the delay at 0.
        if (lastPoll1 != 0L) dataDt = (int)(lastFixMillis - lastPoll1);
        if (lastPoll2 != 0L) wcdmaDt = (int)(lastFixMillis - lastPoll2);
        if (lastPoll3 != 0L) timeMetDt = (int)(lastFixMillis - lastPoll3);
        if (lastPoll4 != 0L) lteSsDt = (int)(lastFixMillis - lastPoll4);

        // write cell data
        final StringBuilder rowBuf = new StringBuilder(300);
 
        // Every field appends its comma even when its value is left out, so each row keeps the
        // same column count and order; a new field must add exactly one comma.
        rowBuf.append(cellRowCount).append(",");
        rowBuf.append(updReason.toString()).append(",");
        rowBuf.append(lastFixMillis).append(",");
        rowBuf.append(phoneTypeName(lastPhoneType)).append(",");
        rowBuf.append(dataDt).append(",");
        // GSM data        
        if (cellMcc > 0) {
            rowBuf.append(cellMcc);
        }
        rowBuf.append(",");
        if (cellMnc > 0) {
            rowBuf.append(cellMnc);
        }
        rowBuf.append(",");
        if (gsmLac > 0) {
            rowBuf.append(gsmLac);
        }
        rowBuf.append(",");
        if (gsmCid > 0) {
            rowBuf.append(gsmCid);
        }
        rowBuf.append(",");
        if (gsmArfcn2 > 0) {
            rowBuf.append(gsmArfcn2);
        }
        rowBuf.append(",");

        // CDMA data
        if (cdmaSystemId > 0) {
            rowBuf.append(cdmaSystemId);
        }
        rowBuf.append(",");
        if (cdmaNetworkId > 0) {
            rowBuf.append(cdmaNetworkId);
        }
        rowBuf.append(",");
        if (cdmaBaseId > 0) {
            rowBuf.append(cdmaBaseId);
        }
        rowBuf.append(",");
        rowBuf.append(wcdmaDt).append(",");
        // 99 marks an unknown GSM signal or bit error rate; a bit error rate of 0 is left blank
        // too.
        if (gsmSignal != 99) {
            rowBuf.append(gsmSignal);
        }
        rowBuf.append(",");
        if (gsmBer != 99 && gsmBer != 0) {
            rowBuf.append(gsmBer);
        }
        rowBuf.append(",");
        // CDMA base station location
        if (baseFound) {
            if (cdmaLatitude != Integer.MAX_VALUE) {
                rowBuf.append(baseLat);
            }
            rowBuf.append(",");
            if (cdmaLongitude != Integer.MAX_VALUE) {
                rowBuf.append(baseLon);
            }
        } else {
            if (cdmaLatitude != Integer.MAX_VALUE) {
                rowBuf.append(cdmaLatitude);
            }
            rowBuf.append(",");
            if (cdmaLongitude != Integer.MAX_VALUE) {
                rowBuf.append(cdmaLongitude);
            }
        }
        rowBuf.append(",");
        // CDMA and EVDO signal data
        if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) {
            rowBuf.append(cdmaDbm);
        }
        rowBuf.append(",");
        if (cdmaEcIo > -160 && cdmaEcIo != Integer.MAX_VALUE) {
            rowBuf.append(cdmaEcIo);
        }
        rowBuf.append(",");
        if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
            rowBuf.append(evdoDbm);
        }
        rowBuf.append(",");
        if (evdoEcIo > 0 && evdoEcIo != Integer.MAX_VALUE) {
            rowBuf.append(evdoEcIo);
        }
        rowBuf.append(",");
        if (evdoSnr > 0 && evdoSnr != Integer.MAX_VALUE) {
            rowBuf.append(evdoSnr);
        }
        rowBuf.append(",");

        // LTE data
        if (lteTac > 0 && lteTac != Integer.MAX_VALUE) {
            rowBuf.append(lteTac);
        }
        rowBuf.append(",");
        if (cellId > 0 && cellId != Integer.MAX_VALUE) {
            rowBuf.append(cellId);
        }
        rowBuf.append(",");
        if (cellBandwidth > 0 && cellBandwidth != Integer.MAX_VALUE) {
            rowBuf.append(cellBandwidth);
        }
        rowBuf.append(",");
        // Without stats, four commas stand in for the SS, RP, RQ and SN separators, and the comma
        // after this block ends the CQ column, so both branches emit five columns.
        if (hasSignalStats) {
            rowBuf.append(signalStrength).append(",");
            rowBuf.append(lteRsrp).append(",");
            rowBuf.append(lteRsrq).append(",");
            if (lteRssnr != Integer.MAX_VALUE) {
                rowBuf.append(lteRssnr);
            }
            rowBuf.append(",");
            if (lteCqi >= 0 && lteCqi != Integer.MAX_VALUE) {
                rowBuf.append(lteCqi);
            }
        } else {
            rowBuf.append(",,,,");  // 4 commas
        }
        rowBuf.append(",");
        rowBuf.append(timeMetDt).append(",");
        lmpName = networkTypeName(networkType);
        rowBuf.append(lmpName).append(",");
        rowBuf.append(lteSsDt).append(",");
        if (displayProvider != null) {
            rowBuf.append(displayProvider);
        } else {
            rowBuf.append(lastState);
        }
        rowBuf.append(",");
        rowBuf.append(latitude).append(",");
        rowBuf.append(longitude).append(",");
        // Only an altitude of zero or above is written; the initial -1 leaves the column blank.
        // Whole values print without ".0", so 120.0 is written as 120.
        if (altitude >= 0) {
            if (isWholeNumber(altitude)) {
                rowBuf.append((int)altitude);
            } else {
                rowBuf.append(altitude);
            }
        }

        // GPS data
        rowBuf.append(",");
        if (accuracy2 >= 0) {
            if (isWholeNumber(accuracy2)) {
                rowBuf.append((int)accuracy2);
            } else {
                rowBuf.append(accuracy2);
            }
        }
        rowBuf.append(",");
        if (gpsBearing >= 0) {
            rowBuf.append(gpsBearing);
        }
        rowBuf.append(",");
        if (azimuth >= 0) {
            if (isWholeNumber(azimuth)) {
                rowBuf.append((int)azimuth);
            } else {
                rowBuf.append(azimuth);
            }
        }
        rowBuf.append(",");

        if (pendingA > 0) {
            rowBuf.append(pendingA);
        }
        rowBuf.append(",");
        if (pendingB > 0) {
            rowBuf.append(pendingB);
        }
        rowBuf.append(",");
        
        // last known Location LatLng info
        if (locationKnown && gpsLatitude != 0.0D && gpsLongitude != 0.0D) {
            rowBuf.append(gpsLatitude).append(",");
            rowBuf.append(gpsLongitude).append(",");
            rowBuf.append(accuracy).append(",");
        } else {
            rowBuf.append(",,,");  // 3 commas
        }
        
        // ARFCN and BSIC band support
        if (bandMethod != null || getUarfcnMethod != null || getEarfcnMethod != null) {
            // write ARFCN column (EARFCN, then UARFCN or ARFCN if available)
            if (lteEarfcn >= 0) {
                rowBuf.append(lteEarfcn);
            } else if (wcdmaUarfcn >= 0) {
                rowBuf.append(wcdmaUarfcn);
            } else if (gsmArfcn >= 0) {
                rowBuf.append(gsmArfcn);
            }
            rowBuf.append(",");
            // write BSIC col if available
            if (gsmBsic >= 0) {
                rowBuf.append(gsmBsic);
            }
            rowBuf.append(",");           
        } else {
            rowBuf.append(",,"); // 2 empty columns
        }

        // Timing Advance
        if (lteTimingAdvance >= 0 && lteTimingAdvance != Integer.MAX_VALUE) {
            rowBuf.append(lteTimingAdvance);
        }
        rowBuf.append(",");
        String line = rowBuf.append("\n").toString();

        // On a failed write the file is closed and the row is not counted.
        if (!writeCellString(line)) {
            closeCellFile();
            return false;
        }
        cellRowCount++;
        cellLineCount++;
        // After 3333 rows the file is closed and a new one opened, which bounds the size of each
        // file.
        if (cellLineCount > 3333) {
            closeCellFile();
            setupCellFile2("cell");
        }
        // lastWriteReason advances only after a successful write, so a failed row does not count
        // as the previous TOUCH.
        lastWriteReason = updReason;
        cellWriting = false;
        return true;
    }

    /**
     * After an IOException the stream reference is dropped, so later writes return false at once
     * instead of trying again. getBytes uses the platform default charset.
     */
    private boolean writeCellString(String line) {
    	final boolean ret;
    	if (cellLogStream == null) {  // could get closed if storage is lost
    		ret = false;
    	} else {
    		byte[] lineBytes = line.getBytes();
    		try {
    			cellLogStream.write(lineBytes, 0, lineBytes.length);
    			ret = true;
    		} catch (IOException ioe) {
    			Log.e("writeCellString", "File write failed", ioe);
    			cellLogStream = null;
    			return false;
    		}
    	}    	
    	return ret;
    }

    private boolean writeCrashString(String line) {
    	final boolean ret;
    	byte[] lineBytes = line.getBytes();
    	// The line is logged even when no crash file is open, so it is not lost.
    	Log.e("writeCrashString", line);  // also log contents of crash
    	if (crashOut == null) {
    		ret = false;
    	} else {
    		try {
    			crashOut.write(lineBytes, 0, lineBytes.length);
    			ret = true;
    		} 
    		catch (IOException ioe) {
    			Log.e("writeCrashString", "File write failed", ioe);
    			crashOut = null;
    			return false;
    		}
    	}
    	return ret;
	}

    private synchronized boolean writeGpsRow(String row) {
        if (gnssLogStream == null) {
            return false;
        }
        if (gpsWriting) {
            Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
            return false;
        }
        gpsWriting = true;
        if (!writeGpsString(row)) {
            closeGpsFile();
            return false;
        }
        gpsRowCount++;
        gpsLineCount++;
        // GPS files rotate after 6666 rows, twice the cell limit.
        if (gpsLineCount > 6666) {
            closeGpsFile();
            setupGpsFile2("gps");
        }
        gpsWriting = false;
        return true;
    }

    private boolean writeGpsString(String line) {
        final boolean ret;
        if (gnssLogStream == null) {  // could get closed elsewhere if storage is lost
            ret = false;
        } else {
            byte[] lineBytes = line.getBytes();
        	try {
        		gnssLogStream.write(lineBytes, 0, lineBytes.length);
        		ret = true;
        	} catch (IOException ioe) {
        		Log.e("writeGpsString", "File write failed", ioe);
                gnssLogStream = null;
        		return false;
        	}
        }        
        return ret;
    }

    /**
	 *  Used to display info to user.
	 *  @param message the String to send to the display
	 *  @param tone a numeric constant indicating the sound to play (or -1)
	 */
	private void showToast(CharSequence message, int tone) {
		keepScreenBright();
		if (soundEnabled) {
			// A tone is played for 500 ms only when tone is positive and a generator exists; -1
			// means silent.
			if (tone > 0 && soundEnabled && toneGenerator != null) {
				toneGenerator.startTone(tone, 500);
			}
		}
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
     * Create and populate a menu.
     *
     * @param menu the menu
     * @return true to display
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (debug)  {
            Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");
        }
        this.menu = menu;  // save menu locally
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (debug)  {
            Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");
        }
        // set checked based on status
        menu.findItem(R.id.menuSatellite).setChecked(satelliteView);
        menu.findItem(R.id.menuTerrain).setChecked(terrainView);
        
        menu.findItem(R.id.menuCenter).setChecked(centerOnLocation);
        menu.findItem(R.id.menuCell).setChecked(cellWriteEnabled);
        menu.findItem(R.id.menuGps).setChecked(gpsWriteEnabled);
        menu.findItem(R.id.menuSound).setChecked(soundEnabled);
        // Airplane mode is read from the system settings each time the menu is prepared, with 0
        // (off) when the setting is absent.
        boolean inAirplaneMode =
                Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        menu.findItem(R.id.menuAirplane).setChecked(inAirplaneMode);
        menu.findItem(R.id.menuDebug).setChecked(debugMenuOn);
        menu.findItem(R.id.menuTimingAdvance).setChecked(showTimingAdvance);
        // The debug toggle item is visible only while debug is on.
        menu.findItem(R.id.menuDebug).setVisible(debug);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Handle Menu item:  Save-to-File.
     *
     * @param item the menu item
     */
    public void onMenuSave(MenuItem item) {
    	if (debug) Log.w("onMenuSave", "Save " + String.valueOf(item));
		// The SAVE row is written before the file is closed, so it ends up in the saved file.
		if (cellWriteEnabled && cellLogStream != null) {
			writeCellRow(UpdateReason.SAVE);
		}
    	if (cellLogStream != null) {
    		closeCellFile();
    		CharSequence text = "Saved: " + cellDir + File.separator + cellFileName + " with " + cellLineCount+ " lines";
    		showToast(text, 7);
    		setupCellFile2("cell");  // re-open
    	}
    	if (gnssLogStream != null) {
    		closeGpsFile();
    		CharSequence text2 = "Saved: " + gpsDir + File.separator + gpsFileName + " with " + gpsLineCount + " lines";
    		showToast(text2, 7);
    		setupGpsFile2("gps");  // re-open
    	}
    }

    /**
     * Handle Menu item:  Exit.
     *
     * @param item the menu item
     */
    public void onMenuExit(MenuItem item) {
        if (debug) Log.w("onMenuExit", "Exit " + String.valueOf(item));
        if (cellWriteEnabled && cellLogStream != null) {
            writeCellRow(UpdateReason.EXIT);
        }
        if (debug) Log.d("doExit","leaving activity...");
        this.releaseResources();
        exitApp(null, UpdateReason.EXIT);
    }

    /**
     * Handle Menu item:  Flush (hides the action bar).
     *
     * @param item the menu item
     */
    public void onMenuFlush(MenuItem item) {
        if (debug) Log.w("onMenuFlush", String.valueOf(item));
        actionBar.hide();
    }

    /**
     * Handle Menu item:  Version.
     *
     * @param item the menu item
     */
    public void onMenuVersion(MenuItem item) {
        if (debug) Log.w("onMenuVersion", "Version " + String.valueOf(item));
        // attemptCount is never reset, so taps one to three change nothing, the fourth toggles
        // debug on, and every later tap toggles it again.
        if (attemptCount++ >= 3) {
            debug = !debug;  // toggle debug
            invalidateOptionsMenu();  // rebuild menu
            menu.findItem(R.id.menuDebug).setVisible(debug);  // show the option to toggle Debug mode
        }
        fetchPublicIp();
        showToast(getVersionString(), -1);
    }
    
    /**
     * Handle Menu item:  Satellite View.
     *
     * @param item the menu item
     */
    public void onMenuSatellite(MenuItem item) {
        // The new state is the inverse of the item's current check mark, because Android does not
        // toggle checkable menu items by itself.
        satelliteView = !item.isChecked();
        item.setChecked(satelliteView);
        map.setMapType(mapTypeFor(satelliteView, terrainView));
    }

    /**
     * Handle Menu item:  Terrain View.
     *
     * @param item the menu item
     */
    public void onMenuTerrain(MenuItem item) {
        terrainView = !item.isChecked();
        item.setChecked(terrainView);
        map.setMapType(mapTypeFor(satelliteView, terrainView));
    }

    
    private void recenterMap (String where, double lat, double lon) {
    	// (0, 0) is treated as no position, and the camera is not moved.
    	if (lat != 0 || lon != 0) {
    		LatLng ll = new LatLng(lat, lon);
    		if (debug) Log.v(where, "recenterPoint LatLng " + ll);
    		map.a(CameraUpdateFactory.newLatLng(ll));
    	}
    }
    
    /**
     * Handle Menu item:  Center Here.
     *
     * @param item the menu item
     */
    public void onMenuCenter(MenuItem item) {
        centerOnLocation = !item.isChecked();
        item.setChecked(centerOnLocation);
        if (centerOnLocation) {
            recenterMap("onMenuCenter", latitude, longitude);
        }
        item.setChecked(centerOnLocation);
    }
    
    /**
     * Handle Menu item:  Cell Modem Logging.
     *
     * @param item the menu item
     */
    public void onMenuCell(MenuItem item) {
        // Turning logging on reopens a file only if none is open; turning it off closes the open
        // one.
        cellWriteEnabled = !item.isChecked();
        item.setChecked(cellWriteEnabled);
        if (cellWriteEnabled) {
            if (cellLogStream == null) {
                setupCellFile2("cell");  // re-open
            }
        } else {
            if (cellLogStream != null) {
                closeCellFile();
            }
        }
    }
    
    /**
     * Handle Menu item:  GPS Logging.
     *
     * @param item the menu item
     */
    public void onMenuGps(MenuItem item) {
        gpsWriteEnabled = !item.isChecked();
        item.setChecked(gpsWriteEnabled);
        if (gpsWriteEnabled) {
            if (gnssLogStream == null) {
                setupGpsFile2("gps");
            }
        } else {
            if (gnssLogStream != null) {
                closeGpsFile();
            }
        }
    }

    /**
     * Handle Menu item:  Play Sounds.
     *
     * @param item the menu item
     */
    public void onMenuSound(MenuItem item) {
        soundEnabled = !item.isChecked();
        item.setChecked(soundEnabled);
        // The tone generator is created on first use at volume 100 on the system stream and is
        // kept afterwards.
        if (soundEnabled && toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        }
    }
    
    /**
     * Handle Menu item:  Show Debug (toggle for menu).
     *
     * @param item the menu item
     */
    public void onMenuDebug(MenuItem item) {
        debugMenuOn = !item.isChecked();
        item.setChecked(debugMenuOn);
        startWorkerThreads();
    }
}
