package com.example.myandroid;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import com.google.android.gms.common.api.r;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Locale;

public class CellTracker extends FragmentActivity implements r, com.google.android.gms.common.api.s,
    OnMapReadyCallback {

  /**
   * Error kinds returned by showError. Any non-IO exception maps to INT.
   */
  static final int INT = 2;
  static final int SOCK = 4;
  static final int PRO = 6;
  static final int EOF = 7;
  static final int IO = 8;

  static final String[] spinnerFrames = new String[] { " |", " /", " -", " \\" };


  static boolean debug = false;

  private static int attemptCount = 0;

  private static boolean phoneStateOk = false;
  private static boolean fineLocationGranted = false;

  public static File appDir = null;
  GoogleMap map = null;
  boolean hasPlayServices = false;
  boolean isVerizon = false;
  boolean isSprint = false;
  boolean isUsCellular = false;
  private String localIp = null;
  private String ipInfo = null;

  int sectorMask;
  int sectorDigit;

  double baseLat;
  double baseLon;
  boolean baseFixed;


  /**
   * Always prints five decimals, so 40.7 prints as "40.70000".
   */
  DecimalFormat latFormat = new DecimalFormat("##0.00000");
  DecimalFormat lonFormat = new DecimalFormat("##0.00000");

  Handler handler = null;
  MarkerOptions markerOptions = new MarkerOptions();
  Marker cellMarker = null;
  MarkerOptions markerOptions2 = new MarkerOptions();
  int circleCount = 0;

  String ipLookupUrl = "http://www.icanhazip.com";



  private static void showHeader (HttpURLConnection conn ) {

    if (!debug)
      return;

    Log.d ("showHeader", "Content length: " + conn.getContentLength() +
      " type: " + conn.getContentType() + " date: " + conn.getDate());

    // Logs at most 32 headers and stops at the first null key.
    for (int j = 0; j < 32; j++) {
      String hKey = conn.getHeaderFieldKey(j);
      if (hKey == null)
        break;
      String hVal = conn.getHeaderField(j);
      long hDate = conn.getHeaderFieldDate(hKey, -1);
      if (hDate == -1)
        Log.d ("showHeader", "Header " + j + ":  key: " +hKey + " value: " + hVal);
      else
        Log.d ("showHeader", "Header " + j + ":  key: " +hKey + " value: " + hVal + "" +
            "  date: " + hDate);
    }

  }

  private static void showResponse (HttpURLConnection conn)
  {
    try {
      int respCode = conn.getResponseCode();
      String respMsg = conn.getResponseMessage();
      if (debug)
        Log.d("ShowResponse", "Response code: " + respCode + " message: " + respMsg);
    }
    catch (Exception e) {
      Log.e ("ShowResponse", "Exception" + e);
    }
  }

  /*
   * return type of error
   */
  private static int showError (Exception e)
  {
    int ret;
    // The three specific types are subclasses of IOException, so they must be tested before the
    // IOException branch.
    if (e instanceof SocketTimeoutException) {
      ret = SOCK;
    }
    else if (e instanceof ProtocolException) {
      ret = PRO;
    }
    else if (e instanceof EOFException) {
      ret = EOF;
    }
    else if (e instanceof IOException) {
      ret = IO;
    }
    else
      ret = INT;

    return ret;

  }

  static final void chkEq (int a, int b, int c, int d, String loc)
  {
    // Compares adjacent pairs only. a and c, or b and d, may still be equal.
    if (a == b || b == c || c == d) {
      Log.e (loc, "myMethodL failed: a " + a + " b " + b + " c " + c + " d " + d);
    }
    else
      Log.w (loc, "myMethodL works correctly: a " + a + " b " + b + " c " + c + " d " + d);
  }



  private String getLocalIp ()
  {
    try {
      for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
          .getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {
        NetworkInterface networkInterface = networkInterfaces.nextElement();
        for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();) {
          InetAddress inetAddress = inetAddresses.nextElement();
          // The first non-loopback address containing a dot is returned. IPv6 text forms use
          // colons, so they are skipped, but they may still be left in localIp.
          if (!inetAddress.isLoopbackAddress()) {
            localIp = inetAddress.getHostAddress();
            // only an IPv4 address is returned
            if (localIp.indexOf(".") >= 0) {
              return localIp;
            }
          }
        }
      }
    }
    catch (SocketException e) {
      Log.e ("getAndroidIP", "SockedException in getting local IP", e);
    }
    // Also returned when no interface has such an address.
    return null;
  }



  /*
   * Looks up the public IP in the background and, if it was read, updates
   * the label on the handler.
   */
  private void fetchPublicIp () {

    Runnable networkTask = () -> {

      // Cleared first so a failed lookup never leaves the previous address behind.
      ipInfo = null;
      URL url;
      try {
        url = new URL(ipLookupUrl);

        HttpURLConnection urlConnection = (HttpURLConnection) url
            .openConnection();
        int contentLength = 0;

        try {

          // Must be set before getInputStream, which opens the connection.
          urlConnection.setConnectTimeout(10000);

          InputStream in;

          in = new BufferedInputStream(urlConnection.getInputStream());
          try {
            byte[] contentBuffer = new byte[32];

            // Takes a single read of at most 32 bytes, so a longer body is cut off.
            int readBytes = in.read(contentBuffer);
            contentLength = readBytes;
            if (contentBuffer[readBytes - 1] == (byte) 0x0a)
              contentLength--;
            ipInfo = new String(contentBuffer, 0, contentLength);
            if (debug) {
              Log.v("getCurrentIP", "returned " + ipInfo + " (" + contentLength
                  + " bytes)");
            }

          }
          catch (Exception e) {
            Log.e("getCurrentIP", "HTTP read", e);
            return;
          }
          finally {
            try {
              in.close();
            }
            catch (Exception e) {
              Log.e("getCurrentIP", "in close ", e);
            }
          }

        }
        catch (Exception e) {
          Log.e("getCurrentIP", "HTTP connection", e);
          return;
        }
        finally {
          urlConnection.disconnect();
        }
      }
      catch (Exception e) {
        Log.e("getCurrentIP", "HTTP URL", e);
        return;
      }

      // Reached only when every step above succeeded. The label update runs on the handler's
      // thread, so handler must be set before this runs.
      handler.post(() -> {
        updateIpLabel ();

      });


    };
    // Actually start the thread.
    new Thread(networkTask).start();

  }


  private static int compactCellId (int cellId)
  {
    int cellIdLong = cellId;
    // Replaces everything above the low 8 bits by its value mod 1000, because shift binds looser
    // than multiply. For example, 0x3E945 has 0x3E9 = 1001 above the low byte, so 1000 << 8 =
    // 0x3E800 is subtracted, giving 0x145.
    int strippedCellId = cellIdLong - (((cellIdLong >>> 8) / 1000) * 1000 << 8);

    int cellIdDigits[] = new int[6];

    for (int jj = 0; jj < 6; jj++) {
      cellIdDigits[jj] = strippedCellId & 0xf;
      strippedCellId = strippedCellId >>> 4;
    }

    // Stays -1 when the nibble check below fails, so -1 means "no compact form".
    int strippedCellIdCompact = -1;

    /*
     * Check that 2nd and last hex digits are zero
     */
    if (cellIdDigits[5] == 0 && cellIdDigits[1] == 0) {
      int a = cellIdDigits[0] << 8;
      int b = cellIdDigits[3] << 4;
      int c = cellIdDigits[2];
      int d = cellIdDigits[4] << 12;
      // Reorders nibbles 4, 0, 3, 2 into one 16-bit value. For example, 0x045601 becomes 0x4156.
      strippedCellIdCompact = d | a | b | c;
    }

    return strippedCellIdCompact;
  }


  /*
   * Guesses the sector digit of a CDMA cell id from the carrier's numbering
   * scheme; anything above 3 counts as no sector.
   */
  static int guessSectorDigitCdma (CellTracker tracker, int carrierId, int cellId)
  {
    // Runs before the zero check so the carrier flags are refreshed even when 0 is returned.
    tracker.detectCdmaCarrier(carrierId);

    // Returns without touching sectorDigit or sectorMask, which keep their previous values.
    if (carrierId == 0 || cellId == 0)
      return 0;

    if (tracker.isVerizon || tracker.isSprint) {
      // Third hex digit. For example, 0x0213 gives 2, while 0x1A2B gives 10, which is cleared to 0
      // below.
      tracker.sectorDigit = (cellId >>> 8) & 0xf;
      tracker.sectorMask = 0xf00;
    }
    else if (tracker.isUsCellular) {
      tracker.sectorDigit = cellId & 0xf;
      tracker.sectorMask = 0xf;
    }
    else {
      tracker.sectorDigit = 0;
      tracker.sectorMask = 0;
    }

    String msg = "sectorDigit (CDMA) " + tracker.sectorDigit + " " + cellId + " (0x"
        + Integer.toHexString(cellId).toUpperCase(Locale.US) + ") ";
    if (tracker.isVerizon)
      msg = msg + " (verizon)";
    if (tracker.isSprint)
      msg = msg + " (SPRINT)";
    if (tracker.isUsCellular)
      msg = msg + " (US Cellular)";

    // Logs before the clamp so that out-of-range raw digits still appear.
    if (debug) {
      if (tracker.sectorDigit > 0 && tracker.sectorDigit <= 3)
        Log.i ("guessSectorDigit_CDMA", msg);
      else
        Log.w ("guessSectorDigit_CDMA", msg);
    }

    // Only 1 to 3 are kept as sectors.
    if (tracker.sectorDigit > 3)
      tracker.sectorDigit = 0;

    return tracker.sectorDigit;
  }


  /*
   * Shows the cell marker on the map, with an icon for the sector direction,
   * or removes it.
   */
  static void showOverlayA (CellTracker tracker, boolean show, int direction, String label)
  {
    // Removal does not depend on Play Services, but showing the marker does.
    if (!show) {
      tracker.removeCellMarker();
      return;
    }

    double lat = tracker.baseLat;
    double lon = tracker.baseLon;
    if (!tracker.hasPlayServices)
      return;

    String snippet = "(" + tracker.formatLatLon(lat, lon) + ")";
    LatLng position = new LatLng(lat, lon);
    // Removes the old marker so repeated calls leave one marker.
    if (tracker.cellMarker != null)
      tracker.removeCellMarker();

    // markerOptions is reused across calls, so every property is set again each time.
    tracker.markerOptions.position(position);
    tracker.markerOptions.b();
    tracker.markerOptions.a(label);
    tracker.markerOptions.b(snippet);

    switch (direction) {
      case 1:
        tracker.markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small_030));
        break;
      case 2:
        tracker.markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small_150));
        break;
      case 3:
        tracker.markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small_270));
        break;
      default:
        tracker.markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small));
        break;
    }

    // map must already be assigned when show is true.
    tracker.cellMarker = tracker.map.addMarker(tracker.markerOptions);
    if (debug)
      Log.i ("showOverlayA", label + " " + lat + " " + lon + " direction " + direction);
  }


}
