/*
 * Turns telephony callbacks into CellTracker state and display updates. onCellLocationChanged
 * decodes a GSM/UMTS or CDMA cell, maps unknown ids to -1, and derives sectorDigit and lrIndicator
 * from the previous cell's last* fields. It then requests a position lookup through
 * requestMmapLocation, choosing the country and network codes from the cell, then the home
 * network, then the SIM. onDataConnectionStateChanged stores networkType and dataState.
 * onSignalStrengthsChanged and onDataActivity read those values later, so their results depend on
 * which callback ran last. With autoPostCells on, LTE signal updates also schedule a delayed
 * cell-info poll on the tracker's handler.
 */
package com.example.myandroid;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.List;

// === Phone / cell state listener ================================================================

/**
 * PhoneStateListener that feeds cell location, signal strength, cell info and data state
 * changes into the owning CellTracker.
 */
final class CellTrackerPhoneListener extends PhoneStateListener {
    /**
     * Owner shared with the other listener, and the only place this class keeps state.
     */
    final CellTracker tracker;

    CellTrackerPhoneListener(CellTracker owner) {
        super();
        this.tracker = owner;
    }

	 @Override
	 public final void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);

			// A null location returns before any tracker state is touched.
			if (location == null) {
				if (CellTracker.debug) Log.w("onCellLocationChanged", "Null cellLocation?");
				if (CellTracker.debugMenuOn)
					this.tracker.writeCellString(
						"// " + "onCellLocationChanged" + " Null cellLocations\n");
				return;
			}

			// Reselecting the same cell fires this callback with an equal object; ignore it.
			if (location.equals(this.tracker.cellLocation)) {
				if (CellTracker.debug) Log.w("onCellLocationChanged", "Ignoring repeated cell location " + location);
				return;
			}

			// The GPS latitude is captured and the fix state cleared before the new cell replaces
			// cellLocation.
			this.tracker.gpsLatitude = this.tracker.readGpsLatitude();
			this.tracker.clearFixState();

			if (CellTracker.debug) Log.v("onCellLocationChanged", "CellLocation:     " + location);

			this.tracker.cellLocation = location;
			// lastFixMillis and lastPoll1 receive the same timestamp.
			this.tracker.lastFixMillis = this.tracker.lastPoll1 = System.currentTimeMillis();

			// NOTE: Initialize the CDMA base station position with invalid state.
			this.tracker.cdmaLatitude = this.tracker.cdmaLongitude = Integer.MAX_VALUE;
			// Runs after the CDMA coordinates are set to Integer.MAX_VALUE. A GSM cell leaves them
			// at that value, and only the CDMA branch overwrites them.
			this.tracker.resetCellPosition();
			this.tracker.baseFixed = this.tracker.isBaseFixed();

			int phoneType;
			if ( location instanceof GsmCellLocation ) {

				GsmCellLocation gsmLoc = (GsmCellLocation) location;

				if(CellTracker.debug) Log.v("onCellLocationChanged", "GsmCellLocation: " + gsmLoc);
				if (CellTracker.debugMenuOn)
					this.tracker.writeCellString(
						"// (GSM) onCellLocationChanged " + gsmLoc + "\n");

				// Integer.MAX_VALUE is mapped to -1 here and for LAC and PSC below, so the later
				// checks (lac > 0, cell > 0, psc != -1) treat it as absent.
				int cell = gsmLoc.getCid();
				if (cell == Integer.MAX_VALUE) cell = -1;

				int lac = gsmLoc.getLac();
				if (lac == Integer.MAX_VALUE) lac = -1;

				int psc = gsmLoc.getPsc();
				if (psc == Integer.MAX_VALUE) psc = -1;

				// 4 when a PSC is reported (UMTS), else 1 (GSM)
				phoneType = (psc != -1) ? 4 : 1;

				// NOTE: If it's GSM, clear the CDMA fields
				this.tracker.cdmaSystemId = this.tracker.cdmaNetworkId = this.tracker.cdmaBaseId = 0;

				// Phone type 4 derives the sector from the cell and PSC. Type 1 uses the cell id
				// alone.
				if (phoneType == 4) {
					this.tracker.sectorDigit = CellTracker.guessSectorDigitLte(cell, psc);
				} else {
					this.tracker.sectorDigit = this.tracker.guessSectorDigitGsm(cell);
				}

				// NOTE: The LR indicator is the sector step, wrapped into -1..+1.
				if (lac != this.tracker.lastLac || this.tracker.sectorDigit <= 0) {
					// A LAC change, or a sector digit of 0 or less, resets lrIndicator. If the
					// cell is unchanged, lrIndicator keeps its previous value.
					this.tracker.lrIndicator = 0;
				} else if (cell != this.tracker.lastCid) {
					// The XOR keeps only the bits that differ between the old and new cell ids,
					// and masking with ~sectorMask asks whether any differ outside the sector
					// bits. With a mask of 0xF, cells 0x1231 and 0x1232 give 0x3 & ~0xF = 0, so a
					// step is computed. Cells 0x1231 and 0x1241 reset it to 0.
					if ( ( ( cell ^ this.tracker.lastCid ) & ~this.tracker.sectorMask ) != 0 )
						this.tracker.lrIndicator = 0;
					else {
						// The step is wrapped into -1..+1 across three sectors. For example,
						// sector 3 after sector 1 gives 2, which becomes -1, and sector 1 after
						// sector 3 gives -2, which becomes +1.
						this.tracker.lrIndicator = this.tracker.sectorDigit - this.tracker.lastSectorDigit;
						if (this.tracker.lrIndicator < -1) this.tracker.lrIndicator += 3;
						else if (this.tracker.lrIndicator > 1) this.tracker.lrIndicator -= 3;
					}
				}

				// The lookup needs a positive LAC and cell. It uses the first code pair whose MCC
				// and MNC are both positive, from cell to home to SIM, and the SIM pair is used
				// unchecked.
				if (lac > 0 && cell > 0) {
					if (this.tracker.cellMcc > 0 && this.tracker.cellMnc > 0) {
						this.tracker.requestMmapLocation(this.tracker.cellMcc, this.tracker.cellMnc, lac, cell, 1);
					} else if (this.tracker.homeMcc > 0 && this.tracker.homeMnc > 0) {
						this.tracker.requestMmapLocation(this.tracker.homeMcc, this.tracker.homeMnc, lac, cell, 1);
					} else {
						this.tracker.requestMmapLocation(this.tracker.simMcc, this.tracker.simMnc, lac, cell, 1);
					}
				} else if (this.tracker.lteTac > 0 && this.tracker.cellId > 0) {
					// If the GSM ids are not usable, the LTE TAC and cell id already held by the
					// tracker are looked up instead, with type 4.
					if (CellTracker.debug)
						Log.e("onCellLocationChanged",
								"Using LTE cell location " + this.tracker.lteTac + ":" + this.tracker.cellId
										+ " instead of GSM (" + lac + ":" + cell + ")");
					if (this.tracker.cellMcc > 0 && this.tracker.cellMnc > 0) {
						this.tracker.requestMmapLocation(this.tracker.cellMcc, this.tracker.cellMnc, this.tracker.lteTac, this.tracker.cellId,
								4);
					} else if (this.tracker.homeMcc > 0 && this.tracker.homeMnc > 0) {
						this.tracker.requestMmapLocation(this.tracker.homeMcc, this.tracker.homeMnc, this.tracker.lteTac, this.tracker.cellId,
								4);
					} else {
						this.tracker.requestMmapLocation(this.tracker.simMcc, this.tracker.simMnc, this.tracker.lteTac, this.tracker.cellId,
								4);
					}
				}

				// readNetworkInfo runs only when the home MNC or the LAC changed. The last* fields
				// are updated after the comparison, so the next callback compares against this
				// cell.
				if (this.tracker.homeMnc != this.tracker.lastHomeMnc || lac != this.tracker.lastLac) {
					this.tracker.readNetworkInfo();
					this.tracker.lastHomeMnc = this.tracker.homeMnc;
					this.tracker.lastLac = lac;
				}

				if (cell != this.tracker.lastCid) {
					this.tracker.lastCid = cell;
				}
				if (this.tracker.sectorDigit != this.tracker.lastSectorDigit) {
					this.tracker.lastSectorDigit = this.tracker.sectorDigit;
				}

				// From Android N onward these GSM fields are not written here. Below N they are
				// written only when both LAC and cell are positive.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					if (lac > 0 && cell > 0) {
						this.tracker.gsmLac = lac;
						this.tracker.gsmCid = cell;
						this.tracker.wcdmaPsc = psc;
					}
				}

				// Stays 1 for UMTS as well. The display calls use lastPhoneType, while buildCellId
				// below receives phoneType (4 or 1).
				this.tracker.lastPhoneType = 1;

			} else {

				// Neither GSM nor CDMA: this branch clears both sets of ids, sets lastPhoneType to
				// 0, and returns before the display refresh and the log row.
				if ( ! (location instanceof CdmaCellLocation) ) {

					Log.e("onCellLocationChanged", "not GSM or CDMA class " + location.getClass());
					Log.e("onCellLocationChanged", "not an instance of CdmaCellLocation or GsmCellLocation " + location);
					if (CellTracker.debugMenuOn)
						this.tracker.writeCellString(
							"// onCellLocationChanged " + location + "\n");

					this.tracker.gsmLac = this.tracker.gsmCid = 0;
					this.tracker.wcdmaPsc = -1;
					this.tracker.cdmaSystemId = this.tracker.cdmaNetworkId = this.tracker.cdmaBaseId = 0;
					if (CellTracker.debug) Log.e("onCellLocationChanged", "CDMA reset: " + this.tracker.cdmaSystemId + ":" + this.tracker.cdmaNetworkId + ":" + this.tracker.cdmaBaseId);
					this.tracker.lastPhoneType = 0;
					if (CellTracker.debug)
						this.tracker
								.writeCellString("// " + "ERROR: onCellLocationChanged" + " " + location + "\n");
					return;

				} else {

					phoneType = 2;
					CdmaCellLocation cdmaLoc = (CdmaCellLocation) location;

					if(CellTracker.debug) Log.v("onCellLocationChanged", "CdmaCellLocation: " + cdmaLoc);
					if (CellTracker.debugMenuOn)
						this.tracker.writeCellString(
							"// (CDMA) onCellLocationChanged " + cdmaLoc + "\n");

					// The raw CDMA ids are used as read, with no -1 mapping.
					int baseStationId = cdmaLoc.getBaseStationId();
					int networkId = cdmaLoc.getNetworkId();
					int systemId = cdmaLoc.getSystemId();

					// These replace the Integer.MAX_VALUE placeholders set above.
					this.tracker.cdmaLatitude = cdmaLoc.getBaseStationLatitude();
					this.tracker.cdmaLongitude = cdmaLoc.getBaseStationLongitude();

					// Below API 21, read the LTE TAC and CI through the reflected methods, if found.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						// Any exception from the reflected calls is logged, and lteTac and cellId
						// keep their earlier values.
						try {
							if (this.tracker.cdmaLteTacMethod != null) {
								this.tracker.lteTac = (Integer) this.tracker.cdmaLteTacMethod.invoke(cdmaLoc);
							}
							if (this.tracker.cdmaLteCellIdMethod != null) {
								this.tracker.cellId = (Integer) this.tracker.cdmaLteCellIdMethod.invoke(cdmaLoc);
							}
							if (this.tracker.cdmaLteTacMethod != null && this.tracker.cdmaLteCellIdMethod != null && CellTracker.debug) {
								Log.w("onCellLocationChanged", "TAC: " + this.tracker.lteTac + " CI: " + this.tracker.cellId);
							}
						} catch (Exception e) {
							Log.e("onCellLocationChanged", "LTE methods TAC or CI", e);
						}
					}

					this.tracker.formatLatLon(this.tracker.cdmaLatitude, this.tracker.cdmaLongitude);

					// NOTE: If it's CDMA, clear the GSM fields.
					this.tracker.gsmLac = this.tracker.gsmCid = 0;
					this.tracker.wcdmaPsc = -1;

					// Unlike the GSM path, this static helper also receives the tracker.
					this.tracker.sectorDigit = CellTracker.guessSectorDigitCdma(this.tracker, systemId, baseStationId);

					// A change of system or network id, or a sector digit of 0 or less, resets
					// lrIndicator. A new base outside the sector mask also resets it. A new base
					// inside the mask computes the wrapped step, and the same base keeps the old
					// value.
					if (systemId != this.tracker.lastSystemId || networkId != this.tracker.lastNetworkId || this.tracker.sectorDigit <= 0) {
						this.tracker.lrIndicator = 0;
					} else if ((baseStationId != this.tracker.lastBaseId)
							&& (((this.tracker.lastBaseId ^ baseStationId) & ~this.tracker.sectorMask) != 0)) {
						this.tracker.lrIndicator = 0;
					} else if (baseStationId != this.tracker.lastBaseId) {
						this.tracker.lrIndicator = this.tracker.sectorDigit - this.tracker.lastSectorDigit;
						if (this.tracker.lrIndicator < -1) this.tracker.lrIndicator += 3;
						else if (this.tracker.lrIndicator > 1) this.tracker.lrIndicator -= 3;
					}

					// CDMA lookups pass the system id in the network-code slot. Only the MCC is
					// checked when falling back from cell to home to SIM.
					if (systemId > 0 && networkId > 0 && baseStationId > 0){
						if (this.tracker.cellMcc > 0) {
							this.tracker.requestMmapLocation(this.tracker.cellMcc, systemId, networkId, baseStationId, phoneType);
						} else if (this.tracker.homeMcc > 0) {
							this.tracker.requestMmapLocation(this.tracker.homeMcc, systemId, networkId, baseStationId, phoneType);
						} else {
							this.tracker.requestMmapLocation(this.tracker.simMcc, systemId, networkId, baseStationId, phoneType);
						}
					}
					else if (this.tracker.lteTac > 0 && this.tracker.cellId > 0){
						// The logged CDMA ids are the ones stored by an earlier callback, because
						// this callback stores its own only at the end.
						if (CellTracker.debug)
							Log.e("onCellLocationChanged", "Using LTE cell location " + this.tracker.lteTac + ":" + this.tracker.cellId
									+ " instead of CDMA (" + this.tracker.cdmaSystemId + ":" + this.tracker.cdmaNetworkId + ":" + this.tracker.cdmaBaseId + ")");
						if (this.tracker.cellMcc > 0 && this.tracker.cellMnc > 0) {
							this.tracker.requestMmapLocation(this.tracker.cellMcc, this.tracker.cellMnc, this.tracker.lteTac, this.tracker.cellId,
									4);
						} else if (this.tracker.homeMcc > 0 && this.tracker.homeMnc > 0) {
							this.tracker.requestMmapLocation(this.tracker.homeMcc, this.tracker.homeMnc, this.tracker.lteTac, this.tracker.cellId,
									4);
						} else {
							this.tracker.requestMmapLocation(this.tracker.simMcc, this.tracker.simMnc, this.tracker.lteTac, this.tracker.cellId,
									4);
						}
					}

					// Network info is refreshed only on a system or network id change, and the
					// last ids are updated after the comparison.
					if (systemId != this.tracker.lastSystemId || networkId != this.tracker.lastNetworkId) {
						this.tracker.readNetworkInfo();
						this.tracker.lastSystemId = systemId;
						this.tracker.lastNetworkId = networkId;
					}

					if (baseStationId != this.tracker.lastBaseId) {
						this.tracker.lastBaseId = baseStationId;
					}

					if (this.tracker.sectorDigit != this.tracker.lastSectorDigit) {
						this.tracker.lastSectorDigit = this.tracker.sectorDigit;
					}

					this.tracker.lastPhoneType = 2;

					// The CDMA ids are stored only when all three are positive, so invalid
					// readings keep the previous identity.
					if (systemId > 0 && networkId > 0 && baseStationId > 0) {
						this.tracker.cdmaSystemId = systemId;
						this.tracker.cdmaNetworkId = networkId;
						this.tracker.cdmaBaseId = baseStationId;
					}
				}
			}

			// Both the GSM and CDMA branches reach this refresh. A cell label is built only when
			// baseFound is set.
			this.tracker.showLine1(true, this.tracker.lastPhoneType);
			this.tracker.refreshOverlays();
			String cellLabel = (this.tracker.baseFound) ? this.tracker.buildCellId(phoneType) : null;
			CellTracker.showCellMarker(this.tracker, this.tracker.baseFound, this.tracker.sectorDigit, cellLabel);

			// A BASE row is written only when cell logging is enabled and a log stream is open.
			if (CellTracker.cellWriteEnabled && this.tracker.cellLogStream != null)
				this.tracker.writeCellRow(UpdateReason.BASE);

		}

	 @Override
	 public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);

		if (signalStrength == null) {
			if (CellTracker.debug) Log.w("onSigStrChanged", "signalStrenghts null" );
			return;
		}

		// signalIsGsm is updated before the repeat check, so it changes even when the reading is
		// then ignored. The type label combines it with isGsm.
		this.tracker.signalIsGsm = signalStrength.isGsm();
		String sigStrType;
		if ( this.tracker.signalIsGsm ) {
			sigStrType = ( this.tracker.isGsm ) ? "GSM" : "LTE";
		} else {
			sigStrType = ( this.tracker.isGsm ) ? "???" : "CDMA";
		}

		// A reading equal to the last one returns before any timestamps, values or displays
		// change.
		if (signalStrength.equals(this.tracker.lastSignalStrength)) {
			if (CellTracker.debug) Log.w("onSigStrChanged", "Ignoring repeated " + signalStrength);
			return;
		}

		if (CellTracker.debug) Log.v("onSigStrChanged", signalStrength.toString() + " " + sigStrType);
		this.tracker.lastSignalStrength = signalStrength;
		if (CellTracker.debugMenuOn)
			this.tracker.writeCellString("// onSigStrChanged " + signalStrength + "\n");
		// lastPoll2 and lastFixMillis receive the same timestamp.
		this.tracker.lastPoll2 = this.tracker.lastFixMillis = System.currentTimeMillis();
		// Integer.MAX_VALUE or a negative value becomes 99, for both the signal and the bit error
		// rate.
		this.tracker.gsmSignal = signalStrength.getGsmSignalStrength();
		if ( this.tracker.gsmSignal == Integer.MAX_VALUE || this.tracker.gsmSignal < 0 ) {
			this.tracker.gsmSignal = 99;
		}
		this.tracker.gsmBer = signalStrength.getGsmBitErrorRate();
		if ( this.tracker.gsmBer == Integer.MAX_VALUE || this.tracker.gsmBer < 0 ) {
			this.tracker.gsmBer = 99;
		}
		this.tracker.cdmaDbm = signalStrength.getCdmaDbm();
		this.tracker.cdmaEcIo = signalStrength.getCdmaEcio();
		this.tracker.evdoDbm = signalStrength.getEvdoDbm();
		this.tracker.evdoSnr = signalStrength.getEvdoSnr();
		// An unknown EVDO SNR (Integer.MAX_VALUE) is stored as -1. The other CDMA and EVDO values
		// are stored as reported.
		if ( this.tracker.evdoSnr == Integer.MAX_VALUE ) {
			this.tracker.evdoSnr = -1;
		}
		this.tracker.evdoEcIo = signalStrength.getEvdoEcio();

		this.tracker.updateSignalStrength(signalStrength);

		// hasSignalStats follows the network type last reported by onDataConnectionStateChanged
		boolean bIsLte = this.tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE;
		// Logs only when the LTE state flips from the previous signal update.
		if (bIsLte != this.tracker.hasSignalStats && CellTracker.debug)
			Log.w("onSigStrChanged", "bIsLte " + this.tracker.hasSignalStats + " (NetworkType)");

		this.tracker.hasSignalStats = bIsLte;

		this.tracker.showLine1(false, this.tracker.lastPhoneType);

		this.tracker.showLine2(this.tracker.lastPhoneType);

		this.tracker.showLine23();

		// The labels refresh while on LTE and once more on the first update after leaving LTE,
		// because wasLte still holds the previous state.
		if (this.tracker.hasSignalStats) {
			this.tracker.updateCellLabel();
			this.tracker.updateSignalLabel(false, false, false);
		} else if (this.tracker.wasLte) {
			this.tracker.updateCellLabel();
			this.tracker.updateSignalLabel(false, false, false);
		}

		if (CellTracker.cellWriteEnabled && this.tracker.cellLogStream != null)
			this.tracker.writeCellRow(UpdateReason.SSI);

		// Saved after the label check so the next call can see the transition.
		this.tracker.wasLte = this.tracker.hasSignalStats;

		if (this.tracker.hasSignalStats && CellTracker.autoPostCells) {

			// While a cell poll is pending, nothing is rescheduled. Otherwise removeCallbacks
			// drops any queued cellInfoRunnable first, so repeated signal updates restart the 30 s
			// delay instead of queuing more copies.
			boolean shouldRefresh = !this.tracker.cellPollPending;
			if (shouldRefresh) {
				this.tracker.handler.removeCallbacks(this.tracker.cellInfoRunnable);

				float bestSpeed = this.tracker.speed;

				this.tracker.handler.postDelayed(this.tracker.cellInfoRunnable, 30000L); // 30 seconds

				if (CellTracker.debug)
					Log.i("onSigStrChanged", "Posting call to mGetAllCellInfos from " + "onSigStrChanged" + " 30 sec");

				this.tracker.scheduleCellInfoPoll();
			}

			// Asks the platform for a fresh cell location, which can call onCellLocationChanged
			// again.
			if (CellTracker.requestCellLocationUpdates)
				CellLocation.requestLocationUpdate();
		}
	}

	 @Override
	 public final void onCellInfoChanged(List <CellInfo> cellInfos) {
		// A null list returns early; an empty list still goes to processCellInfos.
		if (cellInfos == null) {
			if (CellTracker.debug) Log.w("onCellInfoChanged", "Null cellInfos");
			if (CellTracker.debugMenuOn)
				this.tracker.writeCellString("// " + "onCellInfoChanged" + " Null cellInfos\n");
			return;
		}

		if (CellTracker.debug)
			Log.w("onCellInfoChanged", "Info for " + cellInfos.size() + " cells");

		this.tracker.processCellInfos(cellInfos, false);

	}

	 @Override
	 public final void onDataActivity(int direction) {
		// dataState holds the last connection state from onDataConnectionStateChanged. An
		// unrecognised direction returns without logging.
		String dir;

		switch (direction) {
			case TelephonyManager.DATA_ACTIVITY_NONE:
				dir = "DATA_ACTIVITY_NONE " + this.tracker.dataState;
				break;
			case TelephonyManager.DATA_ACTIVITY_IN:
				dir = "DATA_ACTIVITY_IN " + this.tracker.dataState;
				break;
			case TelephonyManager.DATA_ACTIVITY_OUT:
				dir = "DATA_ACTIVITY_OUT " + this.tracker.dataState;
				break;
			case TelephonyManager.DATA_ACTIVITY_INOUT:
				dir = "DATA_ACTIVITY_INOUT " + this.tracker.dataState;
				break;
			default:
				return;
		}

		if (this.tracker.dataState == TelephonyManager.DATA_CONNECTED) {
			if (CellTracker.debug) Log.i("onDataActivity", dir);
		} else {
			if (CellTracker.debug)
				Log.i("onDataActivity", dir);
		}

	}

	@Override
	public final void onDataConnectionStateChanged(int state, int networkType) {
		// Sound code passed to showDataState; stays -1 while sounds are off
		int soundCode = -1;
		super.onDataConnectionStateChanged(state, networkType);
		// networkType and dataState are stored first. onSignalStrengthsChanged and onDataActivity
		// read them on later calls.
		this.tracker.lastPoll3 = this.tracker.lastFixMillis = System.currentTimeMillis();
		this.tracker.networkType = networkType;
		this.tracker.dataState = state;
		String sb = "DATA " + CellTracker.dataStateName(state) + " " + this.tracker.networkTypeName(networkType);
		// The sound code is chosen from the state and network type. For example, LTE gives 91 when
		// connected and 86 when disconnected, any other type or state gives 0, and -1 remains when
		// sound is off.
		if ( CellTracker.soundEnabled && CellTracker.soundEnabled ) {
			if (state == TelephonyManager.DATA_CONNECTED) {
				switch (networkType) {
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						soundCode = 6;
						break;

					case TelephonyManager.NETWORK_TYPE_1xRTT:
						soundCode = 3;
						break;

					case TelephonyManager.NETWORK_TYPE_LTE:
						soundCode = 91;
						break;

					case TelephonyManager.NETWORK_TYPE_EHRPD:
						soundCode = 90;
						break;

					default:
						soundCode = 0;
						break;
				}
			} else if (state == TelephonyManager.DATA_DISCONNECTED) {
				switch (networkType) {
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						soundCode = 4;
						break;

					case TelephonyManager.NETWORK_TYPE_1xRTT:
						soundCode = 1;
						break;

					case TelephonyManager.NETWORK_TYPE_LTE:
						soundCode = 86;
						break;

					case TelephonyManager.NETWORK_TYPE_EHRPD:
						soundCode = 94;
						break;

					default:
						soundCode = 0;
						break;
				}
			} else {
				soundCode = 0;
			}
		}

		this.tracker.showToast(sb, soundCode);
		if (CellTracker.debug) Log.i("onDataConnectionState", sb);

		// Off LTE, signalStrength, lteRsrp and lteRsrq all receive the same readSignalLevel value.
		// On LTE, hasSignalStats is set, though the next signal update recomputes it from
		// networkType.
		if (this.tracker.networkType != TelephonyManager.NETWORK_TYPE_LTE) {
			this.tracker.signalStrength = this.tracker.lteRsrp = this.tracker.lteRsrq = this.tracker.readSignalLevel();
			this.tracker.updateLteSignal();
		} else {
			this.tracker.hasSignalStats = true;
		}

		// A DATA row is logged before the display lines and labels refresh.
		if (CellTracker.cellWriteEnabled && this.tracker.cellLogStream != null)
			this.tracker.writeCellRow(UpdateReason.DATA);

		this.tracker.showLine23();
		this.tracker.updateCellLabel();
		this.tracker.updateSignalLabel(true, false, false);
	}

}
