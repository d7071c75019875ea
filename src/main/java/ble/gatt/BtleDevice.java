/*
 * Manages one Bluetooth LE sensor connection. A BtleGattStateMachine drives the link and reports
 * back through gattListener, which creates or refreshes CharacteristicHelper objects whenever
 * characteristics are discovered, and which turns incoming characteristic bytes into Packets.
 * Bytes that Packet cannot decode go to a CruxSensor, whose events and decoded packets come back
 * through cruxParent and are dispatched the same way. Helpers are built with the shared
 * HelperParentImpl, which forwards their requests to this device, its listener or the gatt. An
 * exclusive mode lets one named client limit notifications to chosen characteristics until that
 * client releases it.
 */
package ble.gatt;

import android.content.Context;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.bike.BikeModel;
import app.bike.BtleConnectionParams;
import app.capability.SensorMessages;
import app.command.DiscoveryListener;
import app.crux.helpers.CruxCapabilityHelper;
import app.crux.helpers.CruxHelperBase;
import app.crux.helpers.CruxSpindownHelper;
import app.crux.helpers.CruxTrainerHelper;
import app.device.core.AbstractDevice;
import app.link.ConnectionState;
import app.link.DeviceError;
import app.link.Transport;
import app.log2.NamedHandler;
import android.os.Build;
import ble.GattCharacteristicTypes;
import config.Config;
import log.Hex;
import log.Logger;
import time.Clock;
import report.EventReporter;
import activity.download.*;
import bfile.AngiHelper;
import bfile.BFileHelper;
import bfile.FitHelper;
import bfile.NotifHelper;
import bfile.SensorHelper;
import bfile.ShareHelper;
import bfile.WifiHelper;
import bfile.WorkoutHelper;
import headunit.HeadUnitConfigHelper;
import sensors.MultiSensorHelper;
import sensors.SensorCalibrationHelper;
import sensors.SensorConfigHelper;
import sensors.SensorDataHelper;
import sensors.SensorEventHelper;
import sensors.SensorSettingsHelper;
import sensors.SensorStatusHelper;
import userdata.UserDataControlPoint;

/**	A Bluetooth LE device. Creates the helpers for the discovered characteristics
 * 	and hands everything else over to Crux.
 */
public final class BtleDevice extends AbstractDevice {

	/**
	 * One host object passed to nearly every helper created here; it implements every host
	 * interface those helpers need and forwards each call to this device or to gatt.
	 */
	private final HelperParentImpl helperParent = new HelperParentImpl();
	/**
	 * Serves both as the monitor for exclusive-mode changes and as the holder of the current
	 * owner's name. The notification requests queued after a change run outside that monitor.
	 */
	private final ExclusiveLock exclusiveLock = new ExclusiveLock();
	/**
	 * Receives every callback from the gatt state machine. Its methods use tag and cruxSensor,
	 * which the constructor assigns before gatt is built from this listener.
	 */
	private final BtleGattStateMachine.GattSmListener gattListener = new BtleGattStateMachine.GattSmListener() {

		// False when no FirmwareHelperManager is registered.
		private boolean isAlternatePowerFormat() {
			// The helper is looked up again on every call, so the decoding format can switch once
			// a FirmwareHelperManager is registered and reports the legacy device.
			FirmwareHelperManager firmwareHelper = (FirmwareHelperManager) BtleDevice.this.getHelper(FirmwareHelperManager.class);
			if (firmwareHelper != null) {
				return firmwareHelper.isLegacyCpmmDevice();
			}
			return false;
		}

		// Shared by onSendData and onCharacteristicRead. data must be non-null, because the length
		// check below would fail on null. onCharacteristicRead filters out null, but onSendData
		// passes its argument straight through.
		private void processCharacteristic(int characteristic, byte[] data) {
			// An empty payload is logged and dropped before any decoding, so neither Packet nor
			// Crux ever sees zero-length data.
			if (data.length == 0) {
				Logger.warnArgs(tag, "processCharacteristic 0 length packet", characteristic);
				return;
			}
			Packet packet;
			// Characteristic 10851 is the only one decoded with Packet.createCpm, because its byte
			// layout depends on the firmware. The alternate format is chosen only when a
			// FirmwareHelperManager is registered and reports it, so data read before that helper exists
			// is decoded in the standard format.
			if (characteristic == 10851) {
				packet = Packet.createCpmmPacket(data, isAlternatePowerFormat());
			} else {
				packet = Packet.createPacket(characteristic, data);
			}
			// This check runs after decoding. When cfg_enableFtms is false, fitness-machine
			// characteristics are dropped entirely: they are neither dispatched as packets nor
			// handed to Crux.
			if (GattCharacteristicTypes.isFitnessMachineType(characteristic) && !Config.getBoolean("cfg_enableFtms")) {
				return;
			}
			// A null result means Packet has no decoder for this characteristic. The raw bytes
			// then go to Crux with the current clock time, and any packet Crux produces later
			// comes back through cruxParent.onPacket.
			if (packet != null) {
				Logger.verboseArgs(tag, "Packet.create", characteristic, packet, Hex.toHexString(data));
				onPacket(packet);
			} else {
				//No packet known here, let Crux decode it
				Logger.verboseValues(tag, "Packet.create send to crux", characteristic, Arrays.toString(data));
				cruxSensor.addPacketBtle(Clock.now(), characteristic, data);
			}
		}

		@Override
		public void stopDiscovery(DiscoveryListener request) {
			// Forwards the request to the listener's onCommand, while startDiscovery below uses
			// sendCommand on the BTLE transport.
			BtleDevice.this.getListener().onCommand(request);
		}

		@Override
		public void onStateChanged(ConnectionState state) {
			Logger.debugArgs(tag, "<< onDeviceConnectionStateChanged", state);
			// Goes through this class's notifyConnectionState override, so the listener, the
			// connection reporting and cruxSensor all see each state change.
			BtleDevice.this.notifyConnectionState(state);
		}

		@Override
		public BikeModel getScanResults() {
			// The gatt machine receives the device's BikeModel from getQuality.
			return BtleDevice.this.getQuality();
		}

		@Override
		public void onPoll(long time) {
			// The time argument is not forwarded; Crux is polled with Clock.now().
			cruxSensor.onPoll(Clock.now());
		}

		@Override
		public app.command.CommandResult startDiscovery(DiscoveryListener request) {
			return BtleDevice.this.getListener().sendCommand(request, Transport.BTLE);
		}

		@Override
		public void onFailure(DeviceError error) {
			Logger.warnArgs(tag, "<< onDeviceError", error);
			// Errors are logged and passed to the listener with this device as the source. No
			// local state is changed.
			BtleDevice.this.getListener().onError(BtleDevice.this, error);
		}

		// Results of notification setup are not acted on here. The boolean returned by
		// queueSetNotif is the only status that the exclusive-mode methods log.
		@Override
		public void onNotificationSet(boolean success, int characteristic) {
		}

		@Override
		public Context getContext() {
			return BtleDevice.this.getContext();
		}

		@Override
		public void onRssi(int rssi) {
			// The RSSI is stored in the device details even when no ConnectionHelper is registered.
			Logger.debugArgs(tag, "<< onReadRemoteRssi", rssi);
			BtleDevice.this.getConfig().setRssi(rssi);
			ConnectionHelper rssiHelper = (ConnectionHelper) BtleDevice.this.getHelper(ConnectionHelper.class);
			if (rssiHelper != null) {
				rssiHelper.onRssi(rssi);
			}
		}

		@Override
		public void onSendData(int characteristic, byte[] data) {
			// Notified characteristic data take the same decoding path as reads, but without the
			// success and null checks that onCharacteristicRead does first.
			processCharacteristic(characteristic, data);
		}

		// Builds the helper set for one discovery pass. Existing helpers are first told that
		// discovery is starting. Then several special groups are handled, where some need two
		// characteristics to be present together. Last, each discovered characteristic maps to
		// zero or more helper classes in the switch. A later discovery refreshes existing helpers
		// with onRediscovered instead of replacing them.
		@Override
		public void onCharacteristicsDiscovered(Set set) {
			Logger.debugArgs(tag, "<< onCharacteristicsDiscovered", set.size());
			Context context = getContext();
			// map is the same helpers map that registerHelper fills, so lookups made later in this
			// pass can see helpers registered earlier in it.
			Map map = BtleDevice.this.helpers;
			// Every existing helper except ConnectionHelper is told that discovery is starting, before
			// any helper is created or refreshed below. Helpers created in this pass do not get
			// this call. ConnectionHelper is created and started in init, independent of discovery.
			for (CharacteristicHelper helper : (Collection<CharacteristicHelper>) map.values()) {
				if (helper instanceof ConnectionHelper) {
					continue;
				}
				helper.onDiscoveryStart();
			}

			//RFLKT needs both of its characteristics
			boolean hasRflkt1 = set.contains(57350);
			boolean hasRflkt2 = set.contains(57351);
			// With only one of 57350 and 57351 present, just a warning is logged and no
			// RflktHelper is created or refreshed.
			if (hasRflkt1 && hasRflkt2) {
				CharacteristicHelper helper = (CharacteristicHelper) map.get(RflktHelper.class);
				if (helper != null) {
					Logger.info(tag, "onCharacteristicsDiscovered special RFLKT helper already exists");
					helper.onRediscovered();
				} else {
					Logger.info(tag, "onCharacteristicsDiscovered special RFLKT helper created");
					RflktHelper rflktHelper = new RflktHelper(helperParent, context);
					BtleDevice.this.registerHelper(rflktHelper);
				}
			} else if (hasRflkt1 || hasRflkt2) {
				Logger.warnValues(tag, "onCharacteristicsDiscovered insufficient characteristics for RFLKT", hasRflkt1,
						hasRflkt2);
			}

			// Any one of 10777, 10779 and 10778 is enough to create or refresh BatteryHelper.
			boolean hasBattery1 = set.contains(10777);
			boolean hasBattery2 = set.contains(10779);
			boolean hasBattery3 = set.contains(10778);
			if (hasBattery1 || hasBattery2 || hasBattery3) {
				CharacteristicHelper helper = (CharacteristicHelper) map.get(BatteryHelper.class);
				if (helper != null) {
					Logger.info(tag, "onCharacteristicsDiscovered special battery helper already exists");
					helper.onRediscovered();
				} else {
					Logger.info(tag, "onCharacteristicsDiscovered special battery helper created");
					// BatteryHelper is the only helper here built with the gatt state machine
					// itself, in addition to helperParent.
					BatteryHelper batteryHelper = new BatteryHelper(helperParent, gatt);
					BtleDevice.this.registerHelper(batteryHelper);
				}
			}

			//Every device gets a device info helper
			CharacteristicHelper deviceInfo = (CharacteristicHelper) map.get(DeviceInfoHelper.class);
			// This runs whatever the set holds, even an empty one, so each discovery pass ends
			// with a DeviceInfoHelper present.
			if (deviceInfo != null) {
				Logger.info(tag, "onCharacteristicsDiscovered special device info helper already exists");
				deviceInfo.onRediscovered();
			} else {
				Logger.info(tag, "onCharacteristicsDiscovered special device info helper created");
				// The device name is read only when the helper is created. Rediscovery does not
				// pass a new name.
				String name = BtleDevice.this.getConfig().getDeviceName();
				DeviceInfoHelper deviceInfoHelper = new DeviceInfoHelper(getContext(), name, helperParent, BtleDevice.this);
				BtleDevice.this.registerHelper(deviceInfoHelper);
			}

			// Only a matching pair marks the firmware helper for Gen3. A lone 5425 or 5426 is
			// logged as an error and changes nothing.
			boolean hasNordicDfu1 = set.contains(5425);
			boolean hasNordicDfu2 = set.contains(5426);
			// This check runs before the 57391/57392 block and before the per-characteristic
			// switch. A FirmwareHelperManager that those parts create in this same pass is not yet
			// present here, so the error is reported when no FirmwareHelperManager was registered before
			// this discovery.
			if (hasNordicDfu1 && hasNordicDfu2) {
				FirmwareHelperManager firmwareHelper = BtleDevice.this.getFirmwareHelper();
				if (firmwareHelper != null) {
					firmwareHelper.setDfuCharacteristicsRcvdGen3();
				} else {
					Logger.error(tag,
							"onCharacteristicsDiscovered nordic dfu characteristics received, but no firmware helper found");
					BtleDevice.this.getListener().onError(BtleDevice.this, DeviceError.BTLE_UNEXPECTED_DFU_DEVICE);
				}
			} else if (hasNordicDfu1 || hasNordicDfu2) {
				Logger.errorArgs(tag, "onCharacteristicsDiscovered only one nordic dfu characteristic received",
						hasNordicDfu1, hasNordicDfu2);
			}

			boolean hasDfu2 = set.contains(57392);
			boolean hasDfu1 = set.contains(57391);
			// Unlike the Nordic pair, this pair creates a missing FirmwareHelperManager, passing true.
			// Case 57346 in the switch below creates one with false.
			if (hasDfu1 && hasDfu2) {
				FirmwareHelperManager firmwareHelper = BtleDevice.this.getFirmwareHelper();
				if (firmwareHelper != null) {
					firmwareHelper.setDfuCharacteristicsRcvdGen4();
				} else {
					// Example: a first discovery that holds 57391, 57392 and 57346 registers
					// FirmwareHelperManager here with true. The 57346 case below then finds it and
					// calls onRediscovered instead of creating a second one with false.
					FirmwareHelperManager newFirmwareHelper = new FirmwareHelperManager(getContext(), true, helperParent);
					BtleDevice.this.registerHelper(newFirmwareHelper);
				}
			} else if (hasDfu2 || hasDfu1) {
				Logger.errorArgs(tag, "onCharacteristicsDiscovered only one acme dfu characteristic received",
						hasDfu2, hasDfu1);
			}

			// FirmwareDebugHelper is built from helperParent alone, without a context.
			boolean hasFd1 = set.contains(57346);
			boolean hasFd2 = set.contains(57348);
			// Both characteristics are needed. 57346 on its own still drives the FirmwareHelperManager
			// case in the switch below.
			if (hasFd1 && hasFd2) {
				CharacteristicHelper helper = (CharacteristicHelper) map.get(FirmwareDebugHelper.class);
				if (helper != null) {
					Logger.info(tag, "onCharacteristicsDiscovered special FD_Helper already exists");
					helper.onRediscovered();
				} else {
					Logger.info(tag, "onCharacteristicsDiscovered special FD_Helper created");
					FirmwareDebugHelper fdHelper = new FirmwareDebugHelper(helperParent);
					BtleDevice.this.registerHelper(fdHelper);
				}
			}

			//Each existing helper is refreshed, each missing one is created
			for (Integer characteristic : (Set<Integer>) set) {
				// Each entry is unboxed for the switch. Cases with braces follow one pattern: look
				// the helper class up in map, call onRediscovered when it is found, otherwise
				// construct it with helperParent, and with context where the constructor needs it,
				// then register it.
				int value = characteristic;
				switch (value) {
					// HeartrateHelper is also handled by case 57373. When both characteristics are
					// present, the lookup decides which case creates it and which refreshes it.
					case 10807: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(HeartrateHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeartrateHelper(helperParent));
						}
						break;
					}
					case 10835: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(RscmHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new RscmHelper(helperParent));
						}
						break;
					}
					case 10843: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(SimpleDataHandler.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SimpleDataHandler(helperParent));
						}
						break;
					}
					// BikeDataHandler covers the only characteristic that processCharacteristic
					// decodes with createCpmmPacket.
					case 10851: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(BikeDataHandler.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new BikeDataHandler(helperParent));
						}
						break;
					}
					case 10854: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(CyclingPowerCalibrationHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new CyclingPowerCalibrationHelper(helperParent));
						}
						break;
					}
					// These seven characteristics get only a trace log. No helper is created or
					// refreshed for them.
					case 10904:
					case 10956:
					case 10962:
					case 10966:
					case 10968:
					case 10969:
					case 10970:
						Logger.trace(tag, "onCharacteristicsDiscovered leaving for Crux", characteristic);
						break;
					// Passes false, unlike the 57391/57392 pair above, which passes true when it
					// creates the manager first.
					case 57346: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(FirmwareHelperManager.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new FirmwareHelperManager(context, false, helperParent));
						}
						break;
					}
					// One characteristic brings five helper classes, each created or refreshed on
					// its own. An existing CpmControlHelper does not stop the other four from
					// being created.
					case 57349: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(CpmControlHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new CpmControlHelper(helperParent, context));
						}
						CharacteristicHelper modeHelper = (CharacteristicHelper) map.get(CalibrationStatusHelper.class);
						if (modeHelper != null) {
							modeHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new CalibrationStatusHelper(helperParent));
						}
						CharacteristicHelper simHelper = (CharacteristicHelper) map.get(KickrCfgHelper.class);
						if (simHelper != null) {
							simHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new KickrCfgHelper(helperParent));
						}
						CharacteristicHelper ergHelper = (CharacteristicHelper) map.get(SpinDownAdvancedHelper.class);
						if (ergHelper != null) {
							ergHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SpinDownAdvancedHelper(helperParent));
						}
						CharacteristicHelper resistanceHelper = (CharacteristicHelper) map.get(KickrSerialCheckHelper.class);
						if (resistanceHelper != null) {
							resistanceHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new KickrSerialCheckHelper(helperParent));
						}
						break;
					}
					case 57353: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(WccpHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new WccpHelper(helperParent));
						}
						break;
					}
					case 57355: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(PressureHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new PressureHelper(helperParent));
						}
						CharacteristicHelper pageHelper = (CharacteristicHelper) map.get(TemperatureFeature.class);
						if (pageHelper != null) {
							pageHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new TemperatureFeature(helperParent));
						}
						break;
					}
					// 57358 and 57360 lead to the same three helper classes, so either one alone
					// is enough to set them up.
					case 57358:
					case 57360: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(MamHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new MamHelper(context, helperParent));
						}
						CharacteristicHelper dataHelper = (CharacteristicHelper) map.get(XMotionHelper.class);
						if (dataHelper != null) {
							dataHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new XMotionHelper(helperParent));
						}
						CharacteristicHelper controlHelper = (CharacteristicHelper) map.get(DeviceTapHelper.class);
						if (controlHelper != null) {
							controlHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new DeviceTapHelper(helperParent));
						}
						break;
					}
					// Each of the three helpers is looked up on its own. ActivityControlHelper
					// takes no context, while RunCalibrationManager does.
					case 57361: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(ActivityControlHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new ActivityControlHelper(helperParent));
						}
						CharacteristicHelper logHelper = (CharacteristicHelper) map.get(RunCalibrationManager.class);
						if (logHelper != null) {
							logHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new RunCalibrationManager(context, helperParent));
						}
						CharacteristicHelper syncHelper = (CharacteristicHelper) map.get(ActivityDownloader.class);
						if (syncHelper != null) {
							syncHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new ActivityDownloader(helperParent));
						}
						break;
					}
					case 57366: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(SensorConfigHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorConfigHelper(helperParent));
						}
						break;
					}
					case 57368: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(WifiHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new WifiHelper(helperParent));
						}
						break;
					}
					case 57369: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(HeadUnitConfigHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeadUnitConfigHelper(helperParent));
						}
						break;
					}
					case 57370: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(ShareHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new ShareHelper(helperParent));
						}
						break;
					}
					case 57371: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(SensorStatusHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorStatusHelper(helperParent));
						}
						break;
					}
					case 57372: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(WorkoutHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new WorkoutHelper(helperParent));
						}
						break;
					}
					// Six helper classes come from this one characteristic, among them
					// HeartrateHelper, which 10807 also covers.
					case 57373: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(MultiSensorHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new MultiSensorHelper(helperParent));
						}
						CharacteristicHelper heartrateHelper = (CharacteristicHelper) map.get(HeartrateHelper.class);
						if (heartrateHelper != null) {
							heartrateHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeartrateHelper(helperParent));
						}
						CharacteristicHelper pedalHelper = (CharacteristicHelper) map.get(GenericSpeedHelper.class);
						if (pedalHelper != null) {
							pedalHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new GenericSpeedHelper(helperParent));
						}
						CharacteristicHelper balanceHelper = (CharacteristicHelper) map.get(GenericGradeHelper.class);
						if (balanceHelper != null) {
							balanceHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new GenericGradeHelper(helperParent));
						}
						CharacteristicHelper powerHelper = (CharacteristicHelper) map.get(GenericPowerHelper.class);
						if (powerHelper != null) {
							powerHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new GenericPowerHelper(helperParent));
						}
						CharacteristicHelper cadenceHelper = (CharacteristicHelper) map.get(GenericCadenceHelper.class);
						if (cadenceHelper != null) {
							cadenceHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new GenericCadenceHelper(helperParent));
						}
						break;
					}
					case 57374: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(SensorDataHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorDataHelper(helperParent));
						}
						break;
					}
					case 57375: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(SensorEventHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorEventHelper(helperParent));
						}
						break;
					}
					case 57376: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(SensorCalibrationHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorCalibrationHelper(helperParent));
						}
						break;
					}
					// NotifHelper is handled at every API level. On devices below API 24, an
					// AngiHelper that already exists is not refreshed either.
					case 57378: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(NotifHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new NotifHelper(helperParent));
						}
						//The transfer helper needs API level 24
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							CharacteristicHelper transferHelper = (CharacteristicHelper) map.get(AngiHelper.class);
							if (transferHelper != null) {
								transferHelper.onRediscovered();
							} else {
								BtleDevice.this.registerHelper(new AngiHelper(helperParent));
							}
						}
						break;
					}
					case 57379: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(SensorHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorHelper(helperParent));
						}
						break;
					}
					case 57380: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(UserDataControlPoint.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new UserDataControlPoint(helperParent));
						}
						break;
					}
					case 57383: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(FitHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new FitHelper(helperParent));
						}
						break;
					}
					case 57384: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(SensorSettingsHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorSettingsHelper(helperParent));
						}
						break;
					}
					case 57398: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(BFileHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new BFileHelper(helperParent));
						}
						break;
					}
					case 57399: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(KickrAdvancedHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new KickrAdvancedHelper(helperParent));
						}
						break;
					}
					case 57400: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(HeadwindHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeadwindHelper(helperParent));
						}
						break;
					}
					case 57401: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(KickrBikeHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new KickrBikeHelper(helperParent));
						}
						break;
					}
					case 57403: {
						CharacteristicHelper helper = (CharacteristicHelper) map.get(WahooSensorDiagnosticHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new WahooSensorDiagnosticHelper(helperParent));
						}
						break;
					}
					// Characteristics not listed in this switch get no helper from this loop,
					// though the special groups above may still have used them.
					default:
						break;
				}
			}
		}

		// Write results are not acted on here. Callers learn only whether the write was queued,
		// from the CommandResult of queueWrite.
		@Override
		public void onWriteResult(boolean success, int characteristic) {
		}

		// Answers with whether the listener supports the BTLE transport.
		@Override
		public boolean isDiscovering() {
			return BtleDevice.this.getListener().isSupported(Transport.BTLE);
		}

		// Failed reads and null payloads stop here with a log entry. Only a successful, non-null
		// read reaches processCharacteristic, which then drops zero-length data.
		@Override
		public void onCharacteristicRead(boolean success, int characteristic, byte[] data) {
			if (!success) {
				Logger.verboseValues(tag, "onCharacteristicRead", characteristic, "FAILED");
				return;
			}
			if (data == null) {
				Logger.errorArgs(tag, "onCharacteristicRead", characteristic, "no data");
				return;
			}
			processCharacteristic(characteristic, data);
		}

		// Packets decoded in this listener use the same dispatchPacket path as packets that Crux
		// decodes.
		public void onPacket(Packet packet) {
			BtleDevice.this.dispatchPacket(packet);
		}
	};
	/**
	 * Callback target for cruxSensor. Crux events fan out to helpers, Crux-decoded packets are
	 * dispatched, and Crux reads and writes become queued gatt commands whose acceptance is
	 * returned as a boolean.
	 */
	private final CruxSensor.Parent cruxParent = new CruxSensor.Parent() {
		// Gives each Crux write its sequence number, starting at 0. The counter advances on every
		// call, including writes that the gatt does not accept.
		final AtomicInteger writeCounter = new AtomicInteger(0);

		@Override
		public void onCruxEvent(int eventType, int value, Object data) {
			BtleDevice.this.handleCruxEvent(eventType, value, data);
		}

		@Override
		public void onPacket(Packet packet) {
			BtleDevice.this.dispatchPacket(packet);
		}

		@Override
		public void onSendAntAckData(byte[] data) {
			// ANT acknowledged data has no path on this BLE device, so it is only logged as an
			// error and not sent.
			Logger.errorData(tag, "onSendAntAckData unexpected", Hex.toHexString(data));
		}

		@Override
		public boolean onSendBtleReadData(int characteristic) {
			// The return value reports only whether the read was queued, not whether it later
			// succeeded.
			return BtleDevice.this.queueRead(characteristic).isSuccess();
		}

		@Override
		public boolean onSendBtleWriteData(int characteristic, byte[] data) {
			// Flags are always 319 for Crux writes. The sequence number comes from writeCounter,
			// so the first write gets 0, the next 1, and so on.
			return BtleDevice.this.queueWrite(characteristic, data, 319, writeCounter.getAndIncrement()).isSuccess();
		}
	};
	/**
	 * Log tag, also returned by getName, made from "BTLEDevice:" and the connection's type name.
	 */
	private final String tag;
	private final BtleConnectionParams params;
	private final BtleGattStateMachine gatt;
	/**
	 * Holds the Crux side of this device. Unknown characteristics, poll ticks and connection
	 * states are fed into it, and CruxCapabilityHelper and the FTMS helpers are built on it.
	 */
	private final CruxSensor cruxSensor;

	/**
	 * Builds the gatt machine and the Crux sensor from the same id. For five listed BikeModel
	 * values it also asks gatt for a large MTU, but only when BtleGattConfig reports support. The
	 * connection itself starts later, in connect.
	 */
	public BtleDevice(Context context, BtleConnectionParams params, CruxTrackCfg cfg, int sensorType, AbstractDevice.DeviceListener parent) {
		super(context, params, parent);
		String id = params.typeName();
		this.tag = "BTLEDevice:" + id;
		this.params = params;
		BtleGattConfig capabilities = new BtleGattConfig(context);
		// capabilities is built once here and is used both by gatt and by the MTU check below.
		gatt = new BtleGattStateMachine(gattListener, capabilities, params.getBluetoothDevice(), id);
		// 255 is passed to CruxSensor unchanged, together with the track config, the sensor type
		// and cruxParent for callbacks.
		cruxSensor = new CruxSensor(id, 255, cfg, sensorType, cruxParent);
		BikeModel productType = params.getDevice();
		// Any other model, or a listed model without large-MTU support, keeps the default size
		// that gatt negotiates.
		switch (productType) {
			case WAHOO_ELEMNT:
			case WAHOO_ELEMNT_BOLT:
			case WAHOO_ELEMNT_BOLT2:
			case WAHOO_ELEMNT_ROAM:
			case WAHOO_ELEMNT_RIVAL: {
				boolean largeMtuSupported = capabilities.isLargeMtuSupported();
				Logger.debug(this.tag, "BTLEDevice isBtleLargeMtuSupported=" + largeMtuSupported);
				if (largeMtuSupported) {
					gatt.requestLargeMtu();
				}
				break;
			}
			default:
				Logger.debug(this.tag, "BTLEDevice no MTU required");
				break;
		}
	}

	/**
	 * Called for every Crux event. Helpers that are not CruxHelperBase ignore it.
	 */
	private void handleCruxEvent(int eventType, int value, Object data) {
		for (CharacteristicHelper helper : helpers.values()) {
			if (helper instanceof CruxHelperBase) {
				((CruxHelperBase) helper).onCruxEvent(eventType, value, data);
			}
		}
		// Every CruxHelperBase sees the event first. Event type 4 additionally registers an FTMS
		// helper chosen by value.
		if (eventType == 4) {
			// The FTMS helper is registered after the loop, so the helpers map is not changed
			// while the loop iterates over it.
			addFtmsHelper(value);
		}
	}

	/**
	 * Type 0 registers CruxTrainerHelper, type 1 registers CruxSpindownHelper, and any other type
	 * registers nothing. Both are gated by cfg_enableFtms.
	 */
	private void addFtmsHelper(int type) {
		// Example: type 1 with cfg_enableFtms true registers CruxSpindownHelper. Type 1 with it
		// false, or type 2, registers nothing. Type 0 with it true registers CruxTrainerHelper.
		// The setting is read on each call.
		if (type != 0) {
			if (type == 1 && Config.getBoolean("cfg_enableFtms")) {
				registerHelper(new CruxSpindownHelper(cruxSensor, helperParent));
			}
		} else if (Config.getBoolean("cfg_enableFtms")) {
			registerHelper(new CruxTrainerHelper(cruxSensor, helperParent));
		}
	}

	/**
	 * Returns whatever gatt.clearCmdsWithPacketType returns for that packet type.
	 */
	public int clearCmdsWithPacketType(int packetType) {
		Logger.infoArgs(this.tag, "clearCmdsWithPacketType", packetType);
		return gatt.clearCmdsWithPacketType(packetType);
	}

	BtleConnectionParams getParams() {
		return params;
	}

	/**
	 * Null until a discovery pass, or other code, has registered a FirmwareHelperManager.
	 */
	public FirmwareHelperManager getFirmwareHelper() {
		return (FirmwareHelperManager) getHelper(FirmwareHelperManager.class);
	}

	public boolean hasPendingCommand(int packetType) {
		return gatt.isQueued(packetType);
	}

	/**
	 * Checks the set of characteristics that gatt has discovered. The int is boxed to an Integer
	 * for contains.
	 */
	public boolean hasCharacteristic(int characteristic) {
		return gatt.getCharacteristics().contains(characteristic);
	}

	public CommandResult queueRead(int characteristic) {
		return gatt.queueRead(characteristic);
	}

	/**
	 * true is passed to gatt as 1 and false as 2.
	 */
	public CommandResult queueSetNotif(int characteristic, boolean enable) {
		return gatt.queueSetupNotification(characteristic, enable ? 1 : 2);
	}

	/**
	 * Thin pass-through. cruxParent supplies 319 as the flags and its own counter as the sequence.
	 */
	public CommandResult queueWrite(int characteristic, byte[] data, int flags, int sequence) {
		return gatt.queueWrite(characteristic, data, flags, sequence);
	}

	/**
	 * Clears the owner while holding the monitor. It then queues notification changes that restore
	 * the model's default set: disable every characteristic the model does not support, then
	 * enable every one it does.
	 */
	public boolean releaseExclusiveMode(String client) {
		synchronized (this.exclusiveLock) {
			String owner = this.exclusiveLock.owner;
			// A null owner also ends here. Releasing when nobody holds exclusive mode is reported
			// as an issue and returns false.
			if (owner == null || !owner.equals(client)) {
				EventReporter.reportIssue(getContext(), "BTLEGatt", "releaseExclusiveMode", "Invalid client: existing",
						this.exclusiveLock.owner, ", requesting", client);
				return false;
			}
			Logger.infoArgs(tag, "releaseExclusiveMode", client);
			this.exclusiveLock.owner = null;
		}
		// This runs after the monitor is released, so another client can take exclusive mode while
		// these restores are still being queued.
		BikeModel productType = getParams().getDevice();
		Set set = gatt.getCharacteristics();
		//Restore the default notification state: disable first, then enable
		for (Integer characteristic : (Set<Integer>) set) {
			int value = characteristic;
			if (!GattCharacteristicTypes.isSupportedForModel(value, productType)) {
				boolean ok = queueSetNotif(value, false).isSuccess();
				Logger.log(tag, ok, "releaseExclusiveMode queueSetNotif", characteristic, "DISABLE", ok ? "OK" : "FAILED");
			}
		}
		for (Integer characteristic : (Set<Integer>) set) {
			int value = characteristic;
			if (GattCharacteristicTypes.isSupportedForModel(value, productType)) {
				boolean ok = queueSetNotif(value, true).isSuccess();
				Logger.log(tag, ok, "releaseExclusiveMode queueSetNotif", characteristic, "ENABLE", ok ? "OK" : "FAILED");
			}
		}
		return true;
	}

	/**
	 * Takes exclusive mode for client and queues notification changes so that only the given
	 * characteristics remain enabled. Example: discovered {A,B,C} with request(client, B) disables
	 * A and C, then enables B. With no characteristics given, every discovered one is disabled.
	 */
	public boolean requestExclusiveMode(String client, Integer... characteristics) {
		synchronized (this.exclusiveLock) {
			String owner = this.exclusiveLock.owner;
			if (owner != null) {
				// A repeated request from the current owner returns true without queuing anything,
				// even if it names other characteristics.
				if (owner.equals(client)) {
					Logger.warnValues(tag, "requestExclusiveMode", client, "already exclusive");
					return true;
				}
				Logger.errorValues(tag, "requestExclusiveMode cannot enter", client, "busy with", this.exclusiveLock.owner);
				return false;
			}
			Logger.infoArgs(tag, "requestExclusiveMode", client);
			this.exclusiveLock.owner = client;
		}
		// contains on this list compares Integer values with equals, so the boxed entries of the
		// gatt set match the requested numbers.
		List list = Arrays.asList(characteristics);
		Set set = gatt.getCharacteristics();
		//Only the requested characteristics stay enabled: disable first, then enable
		for (Integer characteristic : (Set<Integer>) set) {
			if (!list.contains(characteristic)) {
				boolean ok = queueSetNotif(characteristic, false).isSuccess();
				Logger.log(tag, ok, "requestExclusiveMode queueSetNotif", characteristic, "DISABLE", ok ? "OK" : "FAILED");
			}
		}
		for (Integer characteristic : (Set<Integer>) set) {
			if (list.contains(characteristic)) {
				boolean ok = queueSetNotif(characteristic, true).isSuccess();
				Logger.log(tag, ok, "requestExclusiveMode queueSetNotif", characteristic, "ENABLE", ok ? "OK" : "FAILED");
			}
		}
		// Returns true once ownership is taken, even if some notification requests failed to
		// queue; those failures are only logged.
		return true;
	}

	/**
	 * Passes the reason to gatt and logs it.
	 */
	public void setCharChangeImminent(String reason) {
		Logger.infoArgs(tag, "setCharChangeImminent", reason);
		gatt.setCharChangeImminent(reason);
	}

	/**
	 * Used by HelperParentImpl.isEnabledHost, so helpers see the device as enabled only while gatt
	 * reports an active connection.
	 */
	public boolean isReady() {
		return gatt.isConnectionActive();
	}

	/** Only BTLE devices take the reason that BluetoothLeStack.interruptAll hands out. */
	@Override
	public void onDebugString(String message) {
		interrupt(message);
	}

	/**
	 * The reason is logged and passed to gatt.interrupt.
	 */
	public void interrupt(String reason) {
		Logger.infoArgs(tag, "interrupt", reason);
		gatt.interrupt(reason);
	}

	/**
	 * Reports gatt's maximum packet size; HelperParentImpl.getMaxCount returns the same value.
	 */
	public int getMtu() {
		return gatt.getMaxPacketSize();
	}

	/**
	 * The name is the log tag, which ends with the connection type name.
	 */
	@Override
	protected String getName() {
		return tag;
	}

	/**
	 * Disconnect is delayed when an upgrade had to be cancelled, or when a Timex M054 has a
	 * WccpHelper to send its shutdown. Otherwise gatt disconnects at once. RFLKT is told before
	 * either path.
	 */
	@Override
	public void disconnect() {
		// Both delay paths wait 10000 ms on the main looper before calling gatt.disconnect;
		// otherwise gatt disconnects before this method returns.
		FirmwareHelperManager firmwareHelper = getFirmwareHelper();
		// true survives only when the shutdown branch below runs. Every other path replaces it
		// with upgradeCancelled.
		boolean delayDisconnect = true;
		boolean upgradeCancelled;
		if (firmwareHelper != null && firmwareHelper.isFirmwareUpgradeInProgress()) {
			Logger.warn(tag, "disconnect firmware upgrade in progress, cancel and delay disconnect");
			firmwareHelper.cancelFirmwareUpgrade();
			upgradeCancelled = true;
		} else {
			upgradeCancelled = false;
		}
		RflktHelper rflktHelper = (RflktHelper) getHelper(RflktHelper.class);
		if (rflktHelper != null) {
			rflktHelper.onDisconnecting();
		}
		WccpHelper watchHelper;
		// Example: the model matches but no WccpHelper is registered. No shutdown is sent, and the
		// disconnect is delayed only if an upgrade was cancelled above.
		if (getQuality() == BikeModel.TIMEX_M054 && (watchHelper = (WccpHelper) getHelper(WccpHelper.class)) != null) {
			Logger.warn(tag, "disconnect device is timex, send shutdown and delay disconnect");
			watchHelper.sendShutdown();
		} else {
			delayDisconnect = upgradeCancelled;
		}
		Logger.infoArgs(tag, "disconnect delayDisconnect=", delayDisconnect);
		if (delayDisconnect) {
			Logger.info(tag, "disconnect delaying disconnect");
			// The delayed Runnable is not kept anywhere, so this method cannot cancel it once
			// posted.
			NamedHandler.forMainLooper("BTLEDevice-delayDisconnect").postDelayed(new Runnable() {
				@Override
				public void run() {
					Logger.info(BtleDevice.this.tag, "disconnect delay complete");
					BtleDevice.this.gatt.disconnect();
				}
			}, 10000L);
		} else {
			Logger.info(tag, "disconnect");
			gatt.disconnect();
		}
	}

	/**
	 * The state comes from gatt, the same source as isReady.
	 */
	@Override
	public ConnectionState getConnectionState() {
		return gatt.getState();
	}

	/**
	 * The data-helper host handed to the base class is the shared helperParent.
	 */
	@Override
	protected CharacteristicHelper.HelperHost getDataHelper() {
		return helperParent;
	}

	/**
	 * The gatt connection is started before the helpers are registered. ConnectionHelper starts at once,
	 * and it is the only helper that discovery does not tell about a new discovery start.
	 */
	@Override
	public void connect() {
		// Call after construction. Discovery later adds the helpers that depend on
		// characteristics; the two helpers registered here do not depend on discovery.
		Logger.info(tag, "init");
		gatt.connect();
		// ConnectionHelper is registered before requestConnection, and onRssi finds it by lookup
		// to forward RSSI values.
		ConnectionHelper rssiHelper = new ConnectionHelper(helperParent);
		registerHelper(rssiHelper);
		rssiHelper.requestConnection();
		// Built on the same cruxSensor that the FTMS helpers from addFtmsHelper use later.
		registerHelper(new CruxCapabilityHelper(cruxSensor, helperParent));
	}

	/**
	 * The base class is notified first, then a connection report is sent for connected states.
	 * cruxSensor gets every state, including disconnected ones.
	 */
	@Override
	protected void notifyConnectionState(ConnectionState state) {
		super.notifyConnectionState(state);
		if (state.isConnected()) {
			EventReporter.reportConnection(getContext(), getQuality());
		}
		cruxSensor.setConnectionState(state);
	}

	/** The client currently holding exclusive mode, null if none. */
	private static class ExclusiveLock {
		/**
		 * Read and written only while synchronized on the enclosing ExclusiveLock instance.
		 */
		String owner = null;
	}

	/**
	 * Implements all seven host interfaces with one instance, so each helper gets the same object
	 * whatever host type it expects.
	 */
	private class HelperParentImpl implements CharacteristicHelper.HelperHost, FirmwareHelperManager.FirmwareUpgradeListener, ConnectionHelper.ConnectionHost,
			ControlPointHelper.ControlPointHost, NotifHelper.HelperContext, WorkoutHelper.WorkoutContext,
			BFileHelper.FileHelperConnection {
		@Override
		public CharacteristicHelper getService(Class helperClass) {
			// Helpers find each other through this lookup in the device's helpers map, keyed by
			// class.
			return BtleDevice.this.getHelper(helperClass);
		}

		@Override
		public boolean isEnabledHost() {
			return BtleDevice.this.isReady();
		}

		@Override
		public BikeModel getQuality() {
			return BtleDevice.this.getQuality();
		}

		@Override
		public SensorMessages getHelperFor(SensorMessages.MessageType type) {
			return BtleDevice.this.getHelperFor(type);
		}

		/**
		 * The flag is passed unchanged to gatt.getPacketSize.
		 */
		@Override
		public int getMtuStatus(boolean z) {
			return BtleDevice.this.gatt.getPacketSize(z);
		}

		@Override
		public void requestCapability(SensorMessages.MessageType type) {
			BtleDevice.this.getListener().onDataChanged(BtleDevice.this, type);
		}

		/**
		 * The value goes to setValidatedMaxPacketSize, so gatt applies its own validation to what
		 * the helper asks for.
		 */
		@Override
		public void setMaxPacketSize(int priority) {
			BtleDevice.this.gatt.setValidatedMaxPacketSize(priority);
		}

		/**
		 * The key and value are forwarded to the listener as a message from this device.
		 */
		@Override
		public void onFirmwareUpgradeRequired(String key, String value) {
			BtleDevice.this.getListener().onMessage(BtleDevice.this, key, value);
		}

		@Override
		public BtleDevice getConnection() {
			return BtleDevice.this;
		}

		@Override
		public int getMaxCount() {
			// Gives the same value as getMtu, that is gatt's current maximum packet size.
			return BtleDevice.this.getMtu();
		}
	}
}
