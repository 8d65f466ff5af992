package com.example.myandroid;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import com.google.android.gms.common.api.r;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class CellTracker extends FragmentActivity implements r, com.google.android.gms.common.api.s
	, OnMapReadyCallback {
	  static boolean debug = false;
	private static boolean apiConnected = true;
	private static boolean keepScreenOn = true;
	static boolean cellWriteEnabled = true;
	private static boolean showTimingAdvance = false;
	private static boolean circlesEnabled = true;
	static boolean debugMenuOn = false;
	public static File externalDir = null;
	int overlayLevel;
	double gpsLatitude;
	double gpsLongitude;
	private int mmapResultCode;
	int accuracy;
	private TelephonyManager telephonyManager = null;
	FileOutputStream cellLogStream = null;
	FileOutputStream gnssLogStream = null;
	private int lastMcc = 0;
	private int lastMnc = 0;
	private int lastCellId2 = 0;
	/**
	 * Five decimal places, e.g. 37.422 prints as 37.42200.
	 */
	DecimalFormat latFormat = new DecimalFormat("##0.00000");
	DecimalFormat lonFormat = new DecimalFormat("##0.00000");
	Handler handler = null;
	private Method getNetworkTypeMethod = null;
	private Method getNetworkClassMethod = null;
  MarkerOptions markerOptions = new MarkerOptions();
	Marker gpsMarker = null;
	CircleOptions circleOptions2 = new CircleOptions();
	CircleOptions circleOptions = new CircleOptions();
	Circle accuracyCircle = null;
	Circle[] circles = null;
	int circleCount = 0;
	 double lastLatitude = 0.0D;
	double lastLongitude = 0.0D;
	int lastCellId = -1;
	int lastMncValue = -1;
	Runnable reloadTask = new UpdateTask(this);
	/**
	 * Finalizers run before the process exits; used for the delayed exit in exitApp.
	 */
	private Runnable exitRunnable = () -> { System.runFinalization(); Runtime.getRuntime().exit(0); };

  int cellRequestLimit = 21;
	int levelHigh = 27;
	int cellPollIntervalSeconds = 4;
	String mapUrl = "https://www.google.com/glm/mmap";

	/**
	 * Toggles the timing advance display and removes the circles drawn so far.
	 *
   * @param item the checkable menu item
   */
	public void onMenuTimingAdvance(MenuItem item) {
		showTimingAdvance = !item.isChecked();
		item.setChecked(showTimingAdvance);
		if (circlesEnabled && this.circles != null)
		{
			// This assumes circles holds at least 256 entries.
			for(int i = 0; i < 256; ++i) {
				if (this.circles[i] != null) {
					this.circles[i].a(null);
					this.circles[i].a();
					this.circles[i] = null;
				}
			}
		} else {
			this.accuracyCircle.a();
		}

		// Clearing the last position and setting cell and mnc to -1 makes the next fix look new,
		// so it is drawn again.
		this.circleCount = 0;
		this.accuracyCircle = null;
		this.lastLongitude = 0.0D;
		this.lastLatitude = 0.0D;
		this.lastCellId = -1;
		this.lastMncValue = -1;
		if (showTimingAdvance) {
			this.checkInternet();
		}

	}


	private void startWorkerThreads() {
		MethodLRunnable methodLRunnable = new MethodLRunnable("myMethodL");
		Thread threadL = new Thread(methodLRunnable);
		threadL.start();

		SelfCheckRunnable selfCheckRunnable = new SelfCheckRunnable(this,"myMethodR");
		Thread threadR = new Thread(selfCheckRunnable);
		threadR.start();

	}

	public void onMenuLegal(MenuItem item) {
		// Posts reloadTask on the main looper after one second when the check passes; otherwise
		// only the version is shown.
		boolean okToContinue = this.checkPlayServices();
		if (okToContinue) {
			this.showToast((CharSequence)"This may take a while...", -1);
			Handler handler0 = new Handler(Looper.getMainLooper());
			handler0.postDelayed(this.reloadTask, 1000L);
		} else {
			this.showToast((CharSequence)("CellTracker " + CellTracker.getVersionString()), -1);
		}

	}

	public void onMenuAirplane(MenuItem item) {
		this.startActivity(new Intent("android.settings.AIRPLANE_MODE_SETTINGS"));
	}

	private static String getVersionString() {
		// " (DBG)" is appended only while debug is set.
		return "Version 2.3.497 (497)  (release)" + (CellTracker.debug ? " (DBG)" : "");
	}

	private void exitApp(String reason, UpdateReason updateReason) {
		// The final row is written before the cell file is closed; reversing these would lose the
		// last row.
		if (CellTracker.cellWriteEnabled && this.cellLogStream != null) {
			this.writeCellRow(updateReason);
		}
		if (this.cellLogStream != null) {
			this.closeCellFile();
		}
		if (this.gnssLogStream != null) {
			this.closeGpsFile();
		}
		saveState();
		if (CellTracker.debug) {
			Log.i("exitApp", "******************************************** exitApp");
		}
		// With a reason the exit waits 10 seconds so the toast can be read; this needs handler to
		// be set.
		if (reason != null) {
			this.showToast((CharSequence)("Exiting: " + reason), 11);
			this.handler.postDelayed(this.exitRunnable, 10000L);
		} else {
			System.runFinalization();
			Runtime.getRuntime().exit(0);
		}
	}

	private static String phoneTypeName(int phoneType) {
		String phoneTypeName;
		switch(phoneType) {
			case TelephonyManager.PHONE_TYPE_NONE:
				phoneTypeName = "NONE";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				phoneTypeName = "GSM";
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				phoneTypeName = "CDMA";
				break;
			case TelephonyManager.PHONE_TYPE_SIP:
				phoneTypeName = "SIP";
				break;
			default:
				// Codes outside the four known ones keep the number in the text.
				phoneTypeName = "Unknown PhoneType " + phoneType;
		}
		return phoneTypeName;
	}
	/**
	 * Returns last part of full name of class.
	 *
   * @param className name in pattern a.b.c.ClassName
   * @return the part after the last dot, or the whole name if there is none
   */
	private static String simpleClassName(String className) {
		String lastChars;
		int length = className.length();
		int lastDot = className.lastIndexOf('.');
		// A name with no dot, or ending in a dot, is returned whole, e.g. "a.b." stays "a.b."
		// while "a.b.Foo" gives "Foo".
		if (lastDot < 0 || lastDot + 1 >= length) {
			lastChars = className;
		} else {
			try {
				lastChars = className.substring(lastDot + 1);
			} catch (StringIndexOutOfBoundsException e) {
				Log.e("actionString", "StringIndexOutOfBounds", e);
				lastChars = className;
			}
		}
		return lastChars;
    }

	/**
	 * Decodes a network type into a short name through the reflected TelephonyManager method.
	 *
   * @param networkType network type code
   * @return the name, or "unknown"
   */
	final String networkTypeName(int networkType) {
		String returnNetworkTypeName = null;
		if (this.getNetworkTypeMethod != null) {
			try {
				// Strips a "CDMA - " prefix and shortens "EvDo rev. ", e.g. "CDMA - EvDo rev. A"
				// becomes "EvDo A".
				returnNetworkTypeName = (String)this.getNetworkTypeMethod.invoke(this.telephonyManager, networkType);
				if (returnNetworkTypeName.startsWith("CDMA - ")) {
					returnNetworkTypeName = returnNetworkTypeName.substring(7);
				}
				if (returnNetworkTypeName.startsWith("EvDo rev. ")) {
					returnNetworkTypeName = "EvDo " + returnNetworkTypeName.substring(10);
				}
			} catch (SecurityException e) {
				Log.e("decodeNetworkType", "SecurityException", e);
			} catch (InvocationTargetException e) {
				Log.e("decodeNetworkType", "InvocationTargetException", e);
			} catch (IllegalAccessException e) {
				Log.e("decodeNetworkType", "IllegalAccessException", e);
			} catch (IllegalArgumentException e) {
				Log.e("decodeNetworkType", "IllegalArgumentException", e);
			} catch (Exception e) {
				Log.e("decodeNetworkType", "Exception", e);
			}
		}
		if (returnNetworkTypeName == null) {
			returnNetworkTypeName = "unknown";
		}

		return returnNetworkTypeName;
    }

	/**
	 * Maps a network type to its class: 4 for LTE, 3 for 3G, 2 for 2G, 0 otherwise.
	 * A network type of 0 means the current one.
	 *
   * @param networkType network type code
   * @return network class code
   */
	private int networkClassCode(int networkType) {
		int returnNetworkClass = 0;
		boolean lte = false;
		boolean threeG = false;
		boolean twoG = false;
		if (this.getNetworkClassMethod != null) {
			try {
				// The reflected result is shifted by one; the table below is used only when the
				// method is absent or the call fails.
				return (Integer)this.getNetworkClassMethod.invoke(this.telephonyManager, networkType) + 1;
			} catch (SecurityException e) {
				Log.e("decodeNetworkClass", "SecurityException", e);
			} catch (InvocationTargetException e) {
				Log.e("decodeNetworkClass", "InvocationTargetException", e);
			} catch (IllegalAccessException e) {
				Log.e("decodeNetworkClass", "IllegalAccessException", e);
			} catch (IllegalArgumentException e) {
				Log.e("decodeNetworkClass", "IllegalArgumentException", e);
			} catch (Exception e) {
				Log.e("decodeNetworkClass", "Exception", e);
			}
		}

		// A type of 0 is resolved to the current network type before classification; after this it
		// is non-zero unless the telephony manager itself reports 0.
		if (networkType == 0) {
			networkType = this.telephonyManager.getNetworkType();
		}

		// Every type above 18 is treated as class 4 as well, so newer codes count as LTE.
		if (networkType == 13 || networkType == 18 || networkType > 18) {
			lte = true;
		}

		if (lte) {
			returnNetworkClass = 4;
		} else {
			if (networkType == 0) {
				networkType = this.telephonyManager.getNetworkType();
			}

			if (networkType == 3 || networkType == 5 || networkType == 6 || networkType == 8 || networkType == 9
				|| networkType == 10 || networkType == 12 || networkType == 14 || networkType == 15 || networkType == 17) {
				threeG = true;
			}

			if (threeG) {
				returnNetworkClass = 3;
			} else {
				if (networkType == 0) {
					networkType = this.telephonyManager.getNetworkType();
				}

				if (networkType == 1 || networkType == 2 || networkType == 4 || networkType == 7 || networkType == 11
					|| networkType == 16) {
					twoG = true;
				}

				if (twoG) {
					returnNetworkClass = 2;
				}
			}
		}

		// Types in none of the lists return 0.
		return returnNetworkClass;
    }

	/**
	 * Builds a readable cell identity string.
	 *
   * @param networkType 1 for GSM, 2 for CDMA, 4 for LTE
   * @param areaCode
   * @param mcc
   * @param mnc
   * @param cellId
   * @return the identity, or null when mcc, mnc and cellId are all 0
	 */
	private static String makeIdentity(int networkType, int areaCode, int mcc, int mnc, int cellId) {
		String id;
		// All-zero mcc, mnc and cellId give null, which callers pass on as the identity.
		if (mcc == 0 && mnc == 0 && cellId == 0) {
			if (CellTracker.debug) {
				Log.e("makeIdentity", mcc + ":" + mnc + ":" + cellId);
			}
			id = null;
		} else {
			// E.g. type 1 with area 7, mcc 1, mnc 2, cell 3 gives "GSM: 7:1 2:3"; types other than
			// 1, 2 and 4 give "error".
			switch (networkType) {
				case 1:
					id = "GSM: " + areaCode + ":" + mcc + " " + mnc + ":" + cellId;
					break;
				case 2:
					id = "CDMA: " + mcc + ":" + mnc + ":" + cellId;
					break;
				case 4:
					id = "LTE: " + areaCode + ":" + mcc + " " + mnc + ":" + cellId;
					break;
				default:
					id = "error";
			}
		}
		return id;
	}

	/**
	 * Fills the MMAP request, sends it as a POST on a worker thread and reads the location back.
	 * Invalid or repeated cells are not requested.
	 *
   * @param areaCode
   * @param mcc
   * @param mnc
   * @param cellId
   * @param networkType 1 for GSM, 2 for CDMA, 4 for LTE
	 */
	final void requestMmapLocation(int areaCode, int mcc, int mnc, int cellId, int networkType) {
		String id = makeIdentity(networkType, areaCode, mcc, mnc, cellId);

		if (CellTracker.debug) {
			Log.d("requestMmapLocation", id);
		}

		this.gpsLongitude = 0.0D;
		this.gpsLatitude = 0.0D;
		// Location fields are zeroed before validation, so a rejected or repeated cell leaves 0,0
		// rather than the previous fix.
		label68: {
			// A cell is requested only when mcc, mnc and cellId are all positive and neither mnc
			// nor cellId is 0xFFFF or 0x7FFFFFFF; anything else ends with result code 9.
			if (mcc > 0 && mnc > 0 && cellId > 0) {
				if (mnc == 0xFFFF || cellId == 0xFFFF || mnc == 0x7FFFFFFF
					|| cellId == 0x7FFFFFFF) {
					break label68;
				}

				// The last requested cell is stored before the request runs, so a failed request
				// for the same cell is not retried until a different cell has been requested.
				if (cellId != this.lastCellId2 || mnc != this.lastMnc
					|| mcc != this.lastMcc) {
					this.lastMcc = mcc;
					this.lastMnc = mnc;
					this.lastCellId2 = cellId;
					// All network I/O runs on a new thread; only the result display and the cell
					// row are posted back through handler, which must be set before this runs.
					Runnable runnable = () -> {	//	avoid network on UI thread
						try {
							try {
								URL url = new URL(mapUrl);
								HttpURLConnection connection = (HttpURLConnection)url.openConnection();
								try {
									connection.setConnectTimeout(10000);
									connection.setReadTimeout(10000);
									connection.setDoOutput(true);
									connection.setChunkedStreamingMode(0);
									OutputStream outputStream = connection.getOutputStream();
									try {
										if (CellTracker.debugMenuOn) {
											String requestMethod = connection.getRequestMethod();
											url = connection.getURL();
											if (CellTracker.debug) {
												Log.d("showRequest",
													"Got output stream - request: " + requestMethod + " URL: " + url);
											}
										}
										// cellPollIntervalSeconds is a field and is written into
										// the request below, so types other than 1, 2 and 4 send
										// whatever value the previous request left.
										switch (networkType) {
											case 1:
												cellPollIntervalSeconds = 0;
												break;
											case 2:
												cellPollIntervalSeconds = 4;
												break;
											case 4:
												cellPollIntervalSeconds = 0;
												break;
											default:
												break;
										}
										String identity = makeIdentity(networkType, areaCode, mcc, mnc, cellId);
										if (identity == null) {
											Log.e("writeMmapData", identity);
										} else if (CellTracker.debug) {
											Log.d("writeMmapData", identity);
										}
										// The field order and widths below form the request body;
										// reordering or resizing any write changes the bytes the
										// server reads.
										DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
										dataOutputStream.writeShort(cellRequestLimit);
										dataOutputStream.writeLong(0L);
										dataOutputStream.writeUTF("us");
										dataOutputStream.writeUTF("Motorola Nexus 6");
										dataOutputStream.writeUTF("1.0");
										dataOutputStream.writeUTF("Web");
										dataOutputStream.writeByte(levelHigh);
										dataOutputStream.writeInt(0);
										dataOutputStream.writeInt(0);
										dataOutputStream.writeInt(cellPollIntervalSeconds);
										dataOutputStream.writeUTF("");

										dataOutputStream.writeInt(cellId); // cid
										dataOutputStream.writeInt(mnc); // mnc
										if(mcc < 0) {
											dataOutputStream.writeInt(0);
										} else {
											dataOutputStream.writeInt(mcc); // mcc
										}
										dataOutputStream.writeInt(areaCode); // lac

										dataOutputStream.writeInt(-1);
										dataOutputStream.writeInt(0);

										dataOutputStream.flush();
										if (CellTracker.debugMenuOn && CellTracker.debug) {
											Log.d("writeMmapData", "end of writeMmapData");
										}
										if (CellTracker.debugMenuOn) {
											logHeaders(connection);
										}
										if (CellTracker.debugMenuOn) {
											CellTracker.logResponse(connection);
										}
										InputStream inputStream = connection.getInputStream();

										try {
											if (CellTracker.debugMenuOn) {
												CellTracker.logResponse(connection);
											}

											DataInputStream dataInputStream = new DataInputStream(inputStream);
											short n1r = dataInputStream.readShort();
											byte n2r = dataInputStream.readByte();
											// The reply is expected to echo cellRequestLimit as a
											// short and levelHigh as a byte; a mismatch is only
											// logged and parsing continues.
											if (n1r != cellRequestLimit || n2r != levelHigh) {
												Log.e("readMmapData", "MMAP n1r n2r " + n1r + " " + n2r + " versus " + cellRequestLimit + " " + levelHigh);
											}
											this.mmapResultCode = dataInputStream.readInt();
											// Result code 0 means the reply carries a location;
											// any other code zeroes accuracy and position.
											if (this.mmapResultCode == 0) {
												int latitude = dataInputStream.readInt();
												int longitude = dataInputStream.readInt();
												this.accuracy = dataInputStream.readInt();
												dataInputStream.readInt();
												String errorString = dataInputStream.readUTF();
												int error2 = errorString.length();
												if (error2 > 0) {
													Log.e("readMmapData", "MMAP " + n1r + " " + n2r + " " + latitude + " " + longitude + " " + errorString);
												}
												// Micro-degrees become degrees, e.g. 37422000 gives
												// 37.422.
												this.gpsLatitude = (double)latitude / 1.0E6D;	//	lat lon in micro-degrees
												this.gpsLongitude = (double)longitude / 1.0E6D;
											} else {
												Log.e("readMmapData", "Bad MMAP return error code " + this.mmapResultCode);
												this.accuracy = 0;
												this.gpsLongitude = 0.0D;
												this.gpsLatitude = 0.0D;
											}

											if (CellTracker.debugMenuOn && CellTracker.debug) {
												Log.d("readMmapData", "end of readMmapData");
											}
										} catch (Exception e) {
											// Each nested catch turns the exception into a result
											// code, so the posted display always sees a code even
											// when no reply was read.
											this.mmapResultCode = classifyError(e);
											Log.e("requestMmapLocation", "HTTP in", e);
										} finally {
											try {
												inputStream.close();
											} catch (Exception closeException) {
												Log.e("requestMmapLocation", "in close ", closeException);
											}
										}
									} catch (Exception e) {
										this.mmapResultCode = classifyError(e);
										Log.e("requestMmapLocation", "HTTP out", e);
									} finally {
										try {
											outputStream.close();
										} catch (Exception closeException) {
											Log.e("requestMmapLocation", "out close ", closeException);
										}

									}
								} catch (Exception e) {
									this.mmapResultCode = classifyError(e);
									Log.e("requestMmapLocation", "HTTP connection", e);
								} finally {
									connection.disconnect();
								}
							} catch (Exception e) {
								this.mmapResultCode = classifyError(e);
								Log.e("requestMmapLocation", "HTTP URL", e);
							}
							// The display and cell row are posted even after a failure, so the
							// error code is shown for every request that reached the network
							// stage.
							handler.post(() -> {
								showLine7(CellTracker.this.mmapResultCode, networkType);
								showOverlay(CellTracker.this.mmapResultCode == 0, overlayLevel, id, cellId);
								if (cellWriteEnabled && cellLogStream != null) {
									writeCellRow(UpdateReason.MMAP);
								}
							});
						} catch (Throwable thrown) {
							throw rethrow(thrown);
						}
					};
					new Thread(runnable).start();
					return;
				}

				if (CellTracker.debug) {
					Log.w("requestMmapLocation", "Ignoring repeated MMAP request " + id);
				}

				return;
			}
		}

		if (CellTracker.debug) {
			Log.w("requestMmapLocation", "Bad cell ID " + id);
		}

		// Code 9 marks a cell rejected before any network request.
		this.mmapResultCode = 9;
		this.showLine7(this.mmapResultCode, networkType);
		this.showOverlay(false, overlayLevel, id, cellId);


	}


}
