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

import access.AccessGrant;
import access.AccessRequest;
import capability.Capability;
import characteristic.CharacteristicUtils;
import config.Config;
import app.bike.ConnectionParams;
import connection.ProductType;
import crux.CruxFtmsControlHelper;
import crux.CruxFtmsHelper;
import crux.CruxHelper;
import crux.CruxSensorHelper;
import device.Device;
import hardware.BtleCapabilities;
import app.link.ConnectionState;
import app.link.DeviceError;
import hardware.NetworkType;
import headunit.HeadUnitConfigHelper;
import headunit.HeadUnitFileHelper;
import headunit.HeadUnitNotificationHelper;
import headunit.HeadUnitRouteHelper;
import headunit.HeadUnitSessionHelper;
import headunit.HeadUnitSettingsHelper;
import headunit.HeadUnitStatusHelper;
import headunit.HeadUnitTransferHelper;
import headunit.HeadUnitWorkoutHelper;
import helpers.ActivityHelper;
import helpers.ActivityLogHelper;
import helpers.ActivitySyncHelper;
import helpers.AlertHelper;
import activity.download.BatteryHelper;
import helpers.ConfigHelper;
import helpers.CyclingPowerControlHelper;
import helpers.CyclingPowerHelper;
import activity.download.DeviceInfoHelper;
import helpers.DisplayHelper;
import helpers.DisplayPageHelper;
import helpers.FdHelper;
import helpers.FirmwareHelper;
import helpers.Helper;
import activity.download.HeartrateHelper;
import helpers.LightHelper;
import helpers.MachineControlHelper;
import helpers.MachineDataHelper;
import helpers.MachineHelper;
import helpers.PedalBalanceHelper;
import helpers.PedalCadenceHelper;
import helpers.PedalHelper;
import helpers.PedalPowerHelper;
import helpers.RadarHelper;
import activity.download.RflktHelper;
import helpers.RssiHelper;
import helpers.RunSpeedCadenceHelper;
import helpers.SpeedCadenceHelper;
import helpers.TrainerErgHelper;
import helpers.TrainerHelper;
import helpers.TrainerModeHelper;
import helpers.TrainerResistanceHelper;
import helpers.TrainerSimHelper;
import helpers.WatchHelper;
import log.Hex;
import log.Logger;
import platform.Sdk;
import report.EventReporter;
import sensors.MultiSensorHelper;
import sensors.SensorCalibrationHelper;
import sensors.SensorConfigHelper;
import sensors.SensorDataHelper;
import sensors.SensorEventHelper;
import sensors.SensorLogHelper;
import sensors.SensorSettingsHelper;
import sensors.SensorStatusHelper;
import thread.Handlers;
import time.Clock;
import util.VarargsList;

/**	A Bluetooth LE device. Creates the helpers for the discovered characteristics
 * 	and hands everything else over to Crux.
 */
public final class BtleDevice extends Device {

	/**
	 * The anonymous listeners below read gatt and cruxSensor, which are only assigned later in the
	 * constructor.
	 */
	private final HelperParentImpl helperParent = new HelperParentImpl();
	private final ExclusiveLock exclusiveLock = new ExclusiveLock();
	/**
	 * Receives all gatt callbacks. Known characteristics become packets, unknown ones go to Crux,
	 * and discovery creates or refreshes the helpers.
	 */
	private final BtleGatt.Listener gattListener = new BtleGatt.Listener() {

		// False when no FirmwareHelper is registered.
		private boolean isAlternatePowerFormat() {
			FirmwareHelper firmwareHelper = (FirmwareHelper) BtleDevice.this.getHelper(FirmwareHelper.class);
			if (firmwareHelper != null) {
				return firmwareHelper.usesAlternatePowerFormat();
			}
			return false;
		}

		private void processCharacteristic(int characteristic, byte[] data) {
			// Empty payloads are logged and dropped before any decoding, so neither Packet nor
			// Crux ever receives a zero-length array.
			if (data.length == 0) {
				Logger.warnArgs(tag, "processCharacteristic 0 length packet", characteristic);
				return;
			}
			Packet packet;
			// Characteristic 10851 is the only one decoded with Packet.createCpm, because its byte
			// layout depends on the firmware. The alternate format is chosen only when a
			// FirmwareHelper is registered and reports it, so data read before that helper exists
			// is decoded in the standard format.
			if (characteristic == 10851) {
				packet = Packet.createCpm(data, isAlternatePowerFormat());
			} else {
				packet = Packet.create(characteristic, data);
			}
			// FTMS characteristics are dropped here when cfg_enableFtms is false, even if a packet
			// was already built. Neither notifyPacket nor Crux sees them.
			if (CharacteristicUtils.isFtmsCharacteristic(characteristic) && !Config.getBoolean("cfg_enableFtms")) {
				return;
			}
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
		public void releaseAccess(AccessRequest request) {
			BtleDevice.this.getParent().releaseAccess(request);
		}

		@Override
		public void onDeviceConnectionStateChanged(ConnectionState state) {
			Logger.debugArgs(tag, "<< onDeviceConnectionStateChanged", state);
			BtleDevice.this.onConnectionStateChanged(state);
		}

		@Override
		public ProductType getProductType() {
			return BtleDevice.this.getProductType();
		}

		@Override
		public void onPoll(long time) {
			cruxSensor.onPoll(Clock.now());
		}

		@Override
		public AccessGrant requestAccess(AccessRequest request) {
			// Access is always requested on the BTLE network.
			return BtleDevice.this.getParent().requestAccess(request, NetworkType.BTLE);
		}

		@Override
		public void onDeviceError(DeviceError error) {
			Logger.warnArgs(tag, "<< onDeviceError", error);
			BtleDevice.this.getParent().onDeviceError(BtleDevice.this, error);
		}

		@Override
		public void onNotificationSet(boolean success, int characteristic) {
		}

		@Override
		public Context getContext() {
			return BtleDevice.this.getContext();
		}

		@Override
		public void onReadRemoteRssi(int rssi) {
			// The RSSI is stored in the device details even when no RssiHelper is registered.
			Logger.debugArgs(tag, "<< onReadRemoteRssi", rssi);
			BtleDevice.this.getDetails().setRssi(rssi);
			RssiHelper rssiHelper = (RssiHelper) BtleDevice.this.getHelper(RssiHelper.class);
			if (rssiHelper != null) {
				rssiHelper.onRssi(rssi);
			}
		}

		@Override
		public void onCharacteristicChanged(int characteristic, byte[] data) {
			processCharacteristic(characteristic, data);
		}

		@Override
		public void onCharacteristicsDiscovered(Set set) {
			Logger.debugArgs(tag, "<< onCharacteristicsDiscovered", set.size());
			Context context = getContext();
			Map map = BtleDevice.this.getHelpers();
			// Every existing helper except RssiHelper is told that discovery is starting, before
			// any helper is created or refreshed below. Helpers created in this pass do not get
			// this call. RssiHelper is created and started in init, independent of discovery.
			for (Helper helper : (Collection<Helper>) map.values()) {
				if (helper instanceof RssiHelper) {
					continue;
				}
				helper.onDiscoveryStart();
			}

			//RFLKT needs both of its characteristics
			boolean hasRflkt1 = set.contains(57350);
			boolean hasRflkt2 = set.contains(57351);
			if (hasRflkt1 && hasRflkt2) {
				Helper helper = (Helper) map.get(RflktHelper.class);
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

			boolean hasBattery1 = set.contains(10777);
			boolean hasBattery2 = set.contains(10779);
			boolean hasBattery3 = set.contains(10778);
			// Any one of the three characteristics is enough. The battery helper is given gatt
			// directly rather than only helperParent.
			if (hasBattery1 || hasBattery2 || hasBattery3) {
				Helper helper = (Helper) map.get(BatteryHelper.class);
				if (helper != null) {
					Logger.info(tag, "onCharacteristicsDiscovered special battery helper already exists");
					helper.onRediscovered();
				} else {
					Logger.info(tag, "onCharacteristicsDiscovered special battery helper created");
					BatteryHelper batteryHelper = new BatteryHelper(helperParent, gatt);
					BtleDevice.this.registerHelper(batteryHelper);
				}
			}

			//Every device gets a device info helper
			Helper deviceInfo = (Helper) map.get(DeviceInfoHelper.class);
			if (deviceInfo != null) {
				Logger.info(tag, "onCharacteristicsDiscovered special device info helper already exists");
				deviceInfo.onRediscovered();
			} else {
				Logger.info(tag, "onCharacteristicsDiscovered special device info helper created");
				String name = BtleDevice.this.getDetails().getName();
				DeviceInfoHelper deviceInfoHelper = new DeviceInfoHelper(getContext(), name, helperParent, BtleDevice.this);
				BtleDevice.this.registerHelper(deviceInfoHelper);
			}

			boolean hasNordicDfu1 = set.contains(5425);
			boolean hasNordicDfu2 = set.contains(5426);
			// This check runs before the 57391/57392 block and before the per-characteristic
			// switch. A FirmwareHelper that those parts create in this same pass is not yet
			// present here, so the error is reported when no FirmwareHelper was registered before
			// this discovery.
			if (hasNordicDfu1 && hasNordicDfu2) {
				FirmwareHelper firmwareHelper = BtleDevice.this.getFirmwareHelper();
				if (firmwareHelper != null) {
					firmwareHelper.onNordicDfuDiscovered();
				} else {
					Logger.error(tag,
							"onCharacteristicsDiscovered nordic dfu characteristics received, but no firmware helper found");
					BtleDevice.this.getParent().onDeviceError(BtleDevice.this, DeviceError.BTLE_UNEXPECTED_DFU_DEVICE);
				}
			} else if (hasNordicDfu1 || hasNordicDfu2) {
				Logger.errorArgs(tag, "onCharacteristicsDiscovered only one nordic dfu characteristic received",
						hasNordicDfu1, hasNordicDfu2);
			}

			boolean hasDfu2 = set.contains(57392);
			boolean hasDfu1 = set.contains(57391);
			// Unlike the Nordic pair, this pair creates a missing FirmwareHelper, passing true.
			// Case 57346 in the switch below creates one with false.
			if (hasDfu1 && hasDfu2) {
				FirmwareHelper firmwareHelper = BtleDevice.this.getFirmwareHelper();
				if (firmwareHelper != null) {
					firmwareHelper.onDfuDiscovered();
				} else {
					FirmwareHelper newFirmwareHelper = new FirmwareHelper(getContext(), true, helperParent);
					BtleDevice.this.registerHelper(newFirmwareHelper);
				}
			} else if (hasDfu2 || hasDfu1) {
				Logger.errorArgs(tag, "onCharacteristicsDiscovered only one acme dfu characteristic received",
						hasDfu2, hasDfu1);
			}

			boolean hasFd1 = set.contains(57346);
			boolean hasFd2 = set.contains(57348);
			// Both characteristics are needed. 57346 on its own still drives the FirmwareHelper
			// case in the switch below.
			if (hasFd1 && hasFd2) {
				Helper helper = (Helper) map.get(FdHelper.class);
				if (helper != null) {
					Logger.info(tag, "onCharacteristicsDiscovered special FD_Helper already exists");
					helper.onRediscovered();
				} else {
					Logger.info(tag, "onCharacteristicsDiscovered special FD_Helper created");
					FdHelper fdHelper = new FdHelper(helperParent);
					BtleDevice.this.registerHelper(fdHelper);
				}
			}

			//Each existing helper is refreshed, each missing one is created
			for (Integer characteristic : (Set<Integer>) set) {
				int value = characteristic;
				switch (value) {
					case 10807: {
						Helper helper = (Helper) map.get(HeartrateHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeartrateHelper(helperParent));
						}
						break;
					}
					case 10835: {
						Helper helper = (Helper) map.get(RunSpeedCadenceHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new RunSpeedCadenceHelper(helperParent));
						}
						break;
					}
					case 10843: {
						Helper helper = (Helper) map.get(SpeedCadenceHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SpeedCadenceHelper(helperParent));
						}
						break;
					}
					case 10851: {
						Helper helper = (Helper) map.get(CyclingPowerHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new CyclingPowerHelper(helperParent));
						}
						break;
					}
					case 10854: {
						Helper helper = (Helper) map.get(CyclingPowerControlHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new CyclingPowerControlHelper(helperParent));
						}
						break;
					}
					// No helper is created for these; their values still arrive through
					// processCharacteristic.
					case 10904:
					case 10956:
					case 10962:
					case 10966:
					case 10968:
					case 10969:
					case 10970:
						Logger.trace(tag, "onCharacteristicsDiscovered leaving for Crux", characteristic);
						break;
					case 57346: {
						Helper helper = (Helper) map.get(FirmwareHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new FirmwareHelper(context, false, helperParent));
						}
						break;
					}
					case 57349: {
						Helper helper = (Helper) map.get(TrainerHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new TrainerHelper(helperParent, context));
						}
						Helper modeHelper = (Helper) map.get(TrainerModeHelper.class);
						if (modeHelper != null) {
							modeHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new TrainerModeHelper(helperParent));
						}
						Helper simHelper = (Helper) map.get(TrainerSimHelper.class);
						if (simHelper != null) {
							simHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new TrainerSimHelper(helperParent));
						}
						Helper ergHelper = (Helper) map.get(TrainerErgHelper.class);
						if (ergHelper != null) {
							ergHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new TrainerErgHelper(helperParent));
						}
						Helper resistanceHelper = (Helper) map.get(TrainerResistanceHelper.class);
						if (resistanceHelper != null) {
							resistanceHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new TrainerResistanceHelper(helperParent));
						}
						break;
					}
					case 57353: {
						Helper helper = (Helper) map.get(WatchHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new WatchHelper(helperParent));
						}
						break;
					}
					case 57355: {
						Helper helper = (Helper) map.get(DisplayHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new DisplayHelper(helperParent));
						}
						Helper pageHelper = (Helper) map.get(DisplayPageHelper.class);
						if (pageHelper != null) {
							pageHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new DisplayPageHelper(helperParent));
						}
						break;
					}
					// Either characteristic alone sets up the machine helper group.
					case 57358:
					case 57360: {
						Helper helper = (Helper) map.get(MachineHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new MachineHelper(context, helperParent));
						}
						Helper dataHelper = (Helper) map.get(MachineDataHelper.class);
						if (dataHelper != null) {
							dataHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new MachineDataHelper(helperParent));
						}
						Helper controlHelper = (Helper) map.get(MachineControlHelper.class);
						if (controlHelper != null) {
							controlHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new MachineControlHelper(helperParent));
						}
						break;
					}
					case 57361: {
						Helper helper = (Helper) map.get(ActivityHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new ActivityHelper(helperParent));
						}
						Helper logHelper = (Helper) map.get(ActivityLogHelper.class);
						if (logHelper != null) {
							logHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new ActivityLogHelper(context, helperParent));
						}
						Helper syncHelper = (Helper) map.get(ActivitySyncHelper.class);
						if (syncHelper != null) {
							syncHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new ActivitySyncHelper(helperParent));
						}
						break;
					}
					case 57366: {
						Helper helper = (Helper) map.get(SensorConfigHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorConfigHelper(helperParent));
						}
						break;
					}
					case 57368: {
						Helper helper = (Helper) map.get(HeadUnitStatusHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeadUnitStatusHelper(helperParent));
						}
						break;
					}
					case 57369: {
						Helper helper = (Helper) map.get(HeadUnitConfigHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeadUnitConfigHelper(helperParent));
						}
						break;
					}
					case 57370: {
						Helper helper = (Helper) map.get(HeadUnitRouteHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeadUnitRouteHelper(helperParent));
						}
						break;
					}
					case 57371: {
						Helper helper = (Helper) map.get(SensorStatusHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorStatusHelper(helperParent));
						}
						break;
					}
					case 57372: {
						Helper helper = (Helper) map.get(HeadUnitFileHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeadUnitFileHelper(helperParent));
						}
						break;
					}
					case 57373: {
						Helper helper = (Helper) map.get(MultiSensorHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new MultiSensorHelper(helperParent));
						}
						Helper heartrateHelper = (Helper) map.get(HeartrateHelper.class);
						if (heartrateHelper != null) {
							heartrateHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeartrateHelper(helperParent));
						}
						Helper pedalHelper = (Helper) map.get(PedalHelper.class);
						if (pedalHelper != null) {
							pedalHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new PedalHelper(helperParent));
						}
						Helper balanceHelper = (Helper) map.get(PedalBalanceHelper.class);
						if (balanceHelper != null) {
							balanceHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new PedalBalanceHelper(helperParent));
						}
						Helper powerHelper = (Helper) map.get(PedalPowerHelper.class);
						if (powerHelper != null) {
							powerHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new PedalPowerHelper(helperParent));
						}
						Helper cadenceHelper = (Helper) map.get(PedalCadenceHelper.class);
						if (cadenceHelper != null) {
							cadenceHelper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new PedalCadenceHelper(helperParent));
						}
						break;
					}
					case 57374: {
						Helper helper = (Helper) map.get(SensorDataHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorDataHelper(helperParent));
						}
						break;
					}
					case 57375: {
						Helper helper = (Helper) map.get(SensorEventHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorEventHelper(helperParent));
						}
						break;
					}
					case 57376: {
						Helper helper = (Helper) map.get(SensorCalibrationHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorCalibrationHelper(helperParent));
						}
						break;
					}
					case 57378: {
						Helper helper = (Helper) map.get(HeadUnitSessionHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeadUnitSessionHelper(helperParent));
						}
						//The transfer helper needs API level 24
						if (Sdk.isAtLeast(24)) {
							Helper transferHelper = (Helper) map.get(HeadUnitTransferHelper.class);
							if (transferHelper != null) {
								transferHelper.onRediscovered();
							} else {
								BtleDevice.this.registerHelper(new HeadUnitTransferHelper(helperParent));
							}
						}
						break;
					}
					case 57379: {
						Helper helper = (Helper) map.get(HeadUnitNotificationHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeadUnitNotificationHelper(helperParent));
						}
						break;
					}
					case 57380: {
						Helper helper = (Helper) map.get(SensorLogHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorLogHelper(helperParent));
						}
						break;
					}
					case 57383: {
						Helper helper = (Helper) map.get(HeadUnitWorkoutHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeadUnitWorkoutHelper(helperParent));
						}
						break;
					}
					case 57384: {
						Helper helper = (Helper) map.get(SensorSettingsHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new SensorSettingsHelper(helperParent));
						}
						break;
					}
					case 57398: {
						Helper helper = (Helper) map.get(HeadUnitSettingsHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new HeadUnitSettingsHelper(helperParent));
						}
						break;
					}
					case 57399: {
						Helper helper = (Helper) map.get(RadarHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new RadarHelper(helperParent));
						}
						break;
					}
					case 57400: {
						Helper helper = (Helper) map.get(LightHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new LightHelper(helperParent));
						}
						break;
					}
					case 57401: {
						Helper helper = (Helper) map.get(AlertHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new AlertHelper(helperParent));
						}
						break;
					}
					case 57403: {
						Helper helper = (Helper) map.get(ConfigHelper.class);
						if (helper != null) {
							helper.onRediscovered();
						} else {
							BtleDevice.this.registerHelper(new ConfigHelper(helperParent));
						}
						break;
					}
					default:
						break;
				}
			}
		}

		@Override
		public void onCharacteristicWrite(boolean success, int characteristic) {
		}

		@Override
		public boolean isBtleEnabled() {
			return BtleDevice.this.getParent().isNetworkEnabled(NetworkType.BTLE);
		}

		// Failed reads and null data stop here, and empty data stops in processCharacteristic.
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

		public void onPacket(Packet packet) {
			BtleDevice.this.notifyPacket(packet);
		}
	};
	/**
	 * Crux reaches the device through these callbacks: events fan out to CruxHelpers, packets are
	 * published, and reads and writes are queued on gatt.
	 */
	private final CruxSensor.Parent cruxParent = new CruxSensor.Parent() {
		final AtomicInteger writeCounter = new AtomicInteger(0);

		@Override
		public void onCruxEvent(int eventType, int value, Object data) {
			BtleDevice.this.handleCruxEvent(eventType, value, data);
		}

		@Override
		public void onPacket(Packet packet) {
			BtleDevice.this.notifyPacket(packet);
		}

		@Override
		public void onSendAntAckData(byte[] data) {
			// A BTLE device has no ANT channel, so ANT data from Crux is only logged and never
			// sent.
			Logger.errorData(tag, "onSendAntAckData unexpected", Hex.toHexString(data));
		}

		@Override
		public boolean onSendBtleReadData(int characteristic) {
			// A read that cannot be queued is reported back to Crux as false.
			return BtleDevice.this.queueRead(characteristic).isSuccess();
		}

		@Override
		public boolean onSendBtleWriteData(int characteristic, byte[] data) {
			// Each Crux write gets the next sequence number, starting at 0. getAndIncrement keeps
			// the numbers distinct across threads and wraps to negative after Integer.MAX_VALUE.
			// The flags value is passed through unchanged.
			return BtleDevice.this.queueWrite(characteristic, data, 319, writeCounter.getAndIncrement()).isSuccess();
		}
	};
	private final String tag;
	private final ConnectionParams params;
	private final BtleGatt gatt;
	private final CruxSensor cruxSensor;

	public BtleDevice(Context context, ConnectionParams params, CruxTrackCfg cfg, int sensorType, Device.Parent parent) {
		super(context, params, parent);
		String id = params.getId();
		// For example, an id of "abc" gives the tag "BTLEDevice:abc".
		this.tag = "BTLEDevice:" + id;
		this.params = params;
		BtleCapabilities capabilities = new BtleCapabilities(context);
		gatt = new BtleGatt(gattListener, capabilities, params.getAddress(), id);
		cruxSensor = new CruxSensor(id, 255, cfg, sensorType, cruxParent);
		ProductType productType = params.getProductType();
		// A large MTU is requested only for the listed ELEMNT product types, and only when the
		// platform capabilities report support.
		switch (productType) {
			case WAHOO_ELEMNT:
			case WAHOO_ELEMNT_BOLT:
			case WAHOO_ELEMNT_BOLT2:
			case WAHOO_ELEMNT_ROAM:
			case WAHOO_ELEMNT_RIVAL: {
				boolean largeMtuSupported = capabilities.isLargeMtuSupported();
				Logger.debug(this.tag, "BTLEDevice isBtleLargeMtuSupported=" + largeMtuSupported);
				if (largeMtuSupported) {
					gatt.enableLargeMtu();
				}
				break;
			}
			default:
				Logger.debug(this.tag, "BTLEDevice no MTU required");
				break;
		}
	}

	private void handleCruxEvent(int eventType, int value, Object data) {
		for (Helper helper : (Collection<Helper>) helpers.values()) {
			if (helper instanceof CruxHelper) {
				((CruxHelper) helper).onCruxEvent(eventType, value, data);
			}
		}
		// Every CruxHelper sees the event first. Event type 4 additionally registers an FTMS
		// helper chosen by value.
		if (eventType == 4) {
			addFtmsHelper(value);
		}
	}

	/**
	 * Type 0 registers CruxFtmsHelper, type 1 registers CruxFtmsControlHelper, and any other type
	 * registers nothing. Both are gated by cfg_enableFtms.
	 */
	private void addFtmsHelper(int type) {
		if (type != 0) {
			if (type == 1 && Config.getBoolean("cfg_enableFtms")) {
				registerHelper(new CruxFtmsControlHelper(cruxSensor, helperParent));
			}
		} else if (Config.getBoolean("cfg_enableFtms")) {
			registerHelper(new CruxFtmsHelper(cruxSensor, helperParent));
		}
	}

	public int clearCmdsWithPacketType(int packetType) {
		Logger.infoArgs(this.tag, "clearCmdsWithPacketType", packetType);
		return gatt.clearCmdsWithPacketType(packetType);
	}

	ConnectionParams getParams() {
		return params;
	}

	public FirmwareHelper getFirmwareHelper() {
		return (FirmwareHelper) getHelper(FirmwareHelper.class);
	}

	public boolean hasCharacteristic(int characteristic) {
		return gatt.hasCharacteristic(characteristic);
	}

	public GattResult queueRead(int characteristic) {
		return gatt.queueRead(characteristic);
	}

	public GattResult queueSetNotif(int characteristic, boolean enable) {
		// The gatt mode argument is 1 for enable and 2 for disable.
		return gatt.queueSetNotif(characteristic, enable ? 1 : 2);
	}

	public GattResult queueWrite(int characteristic, byte[] data, int flags, int sequence) {
		return gatt.queueWrite(characteristic, data, flags, sequence);
	}

	/**
	 * Only the current owner may release. With no owner or a different client, the issue is
	 * reported, false is returned and notifications are left as they are.
	 */
	public boolean releaseExclusiveMode(String client) {
		synchronized (this.exclusiveLock) {
			String owner = this.exclusiveLock.owner;
			if (owner == null || !owner.equals(client)) {
				EventReporter.reportIssue(getContext(), "BTLEGatt", "releaseExclusiveMode", "Invalid client: existing",
						this.exclusiveLock.owner, ", requesting", client);
				return false;
			}
			Logger.infoArgs(tag, "releaseExclusiveMode", client);
			// The lock covers only the owner field. The notification changes below are queued
			// after it is released.
			this.exclusiveLock.owner = null;
		}
		ProductType productType = getParams().getProductType();
		Set set = gatt.getNotifyCharacteristics();
		//Restore the default notification state: disable first, then enable
		for (Integer characteristic : (Set<Integer>) set) {
			int value = characteristic;
			if (!CharacteristicUtils.isNotificationEnabledByDefault(value, productType)) {
				boolean ok = queueSetNotif(value, false).isSuccess();
				Logger.log(tag, ok, "releaseExclusiveMode queueSetNotif", characteristic, "DISABLE", ok ? "OK" : "FAILED");
			}
		}
		for (Integer characteristic : (Set<Integer>) set) {
			int value = characteristic;
			if (CharacteristicUtils.isNotificationEnabledByDefault(value, productType)) {
				boolean ok = queueSetNotif(value, true).isSuccess();
				Logger.log(tag, ok, "releaseExclusiveMode queueSetNotif", characteristic, "ENABLE", ok ? "OK" : "FAILED");
			}
		}
		// Queueing failures are only logged, so true is returned even if every notification change
		// failed to queue.
		return true;
	}

	/**
	 * Repeated requests from the owner return true without touching notifications, and a request
	 * while another client holds the mode returns false. Only characteristics in the gatt notify
	 * set are changed, so requested ones outside it are ignored and an empty request disables them
	 * all.
	 */
	public boolean requestExclusiveMode(String client, Integer... characteristics) {
		synchronized (this.exclusiveLock) {
			String owner = this.exclusiveLock.owner;
			if (owner != null) {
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
		List list = new VarargsList(characteristics);
		Set set = gatt.getNotifyCharacteristics();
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
		// True even if some notification changes failed to queue. Failures are only logged.
		return true;
	}

	public void setCharChangeImminent(String reason) {
		Logger.infoArgs(tag, "setCharChangeImminent", reason);
		gatt.setCharChangeImminent(reason);
	}

	public boolean isReady() {
		return gatt.isReady();
	}

	@Override
	public void interrupt(String reason) {
		Logger.infoArgs(tag, "interrupt", reason);
		gatt.interrupt(reason);
	}

	public int getMtu() {
		return gatt.getMtu();
	}

	@Override
	protected String getTag() {
		return tag;
	}

	/**
	 * Disconnect is delayed when an upgrade had to be cancelled, or when a Timex M054 has a
	 * WatchHelper to send its shutdown. Otherwise gatt disconnects at once. RFLKT is told before
	 * either path.
	 */
	@Override
	public void disconnect() {
		FirmwareHelper firmwareHelper = getFirmwareHelper();
		boolean delayDisconnect = true;
		boolean upgradeCancelled;
		if (firmwareHelper != null && firmwareHelper.isUpgradeInProgress()) {
			Logger.warn(tag, "disconnect firmware upgrade in progress, cancel and delay disconnect");
			firmwareHelper.cancelUpgrade();
			upgradeCancelled = true;
		} else {
			upgradeCancelled = false;
		}
		RflktHelper rflktHelper = (RflktHelper) getHelper(RflktHelper.class);
		if (rflktHelper != null) {
			rflktHelper.onDisconnecting();
		}
		WatchHelper watchHelper;
		// getHelper is only called for the Timex product. For any other device, delayDisconnect is
		// set from upgradeCancelled alone.
		if (getProductType() == ProductType.TIMEX_M054 && (watchHelper = (WatchHelper) getHelper(WatchHelper.class)) != null) {
			Logger.warn(tag, "disconnect device is timex, send shutdown and delay disconnect");
			watchHelper.sendShutdown();
		} else {
			delayDisconnect = upgradeCancelled;
		}
		Logger.infoArgs(tag, "disconnect delayDisconnect=", delayDisconnect);
		if (delayDisconnect) {
			Logger.info(tag, "disconnect delaying disconnect");
			Handlers.get("BTLEDevice-delayDisconnect").postDelayed(new Runnable() {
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

	@Override
	public ConnectionState getConnectionState() {
		return gatt.getConnectionState();
	}

	@Override
	protected Helper.Parent getHelperParent() {
		return helperParent;
	}

	/**
	 * The gatt connection is started before the helpers are registered. RssiHelper starts at once,
	 * and it is the only helper that discovery does not tell about a new discovery start.
	 */
	@Override
	public void init() {
		Logger.info(tag, "init");
		gatt.connect();
		RssiHelper rssiHelper = new RssiHelper(helperParent);
		registerHelper(rssiHelper);
		rssiHelper.start();
		registerHelper(new CruxSensorHelper(cruxSensor, helperParent));
	}

	/**
	 * The base class handles the state first. A connection is reported on every connected state,
	 * and Crux is told of every state, connected or not.
	 */
	@Override
	protected void onConnectionStateChanged(ConnectionState state) {
		super.onConnectionStateChanged(state);
		if (state.isConnected()) {
			EventReporter.reportConnection(getContext(), getProductType());
		}
		cruxSensor.setConnectionState(state);
	}

	/** The client currently holding exclusive mode, null if none. */
	private static class ExclusiveLock {
		String owner = null;
	}

	/**
	 * One instance is the parent of every helper this device creates. Each method delegates to the
	 * device or to gatt.
	 */
	private class HelperParentImpl implements Helper.Parent, FirmwareHelper.Parent, RssiHelper.Parent,
			HeadUnitTransferHelper.Parent, HeadUnitSessionHelper.Parent, HeadUnitFileHelper.Parent,
			HeadUnitConfigHelper.Parent, HeadUnitSettingsHelper.Parent {
		@Override
		public Helper getHelper(Class helperClass) {
			return BtleDevice.this.getHelper(helperClass);
		}

		@Override
		public boolean isReady() {
			return BtleDevice.this.isReady();
		}

		@Override
		public ProductType getProductType() {
			return BtleDevice.this.getProductType();
		}

		@Override
		public Capability getCapability(Capability.Type type) {
			return BtleDevice.this.getCapability(type);
		}

		@Override
		public int getMaxPayload(boolean z) {
			return BtleDevice.this.gatt.getMaxPayload(z);
		}

		@Override
		public void onNewCapabilityDetected(Capability.Type type) {
			BtleDevice.this.getParent().onNewCapabilityDetected(BtleDevice.this, type);
		}

		@Override
		public void setPriority(int priority) {
			BtleDevice.this.gatt.setPriority(priority);
		}

		@Override
		public void onValueReported(String key, String value) {
			BtleDevice.this.getParent().onValueReported(BtleDevice.this, key, value);
		}

		@Override
		public BtleDevice getBtleDevice() {
			return BtleDevice.this;
		}

		@Override
		public int getMtu() {
			return BtleDevice.this.getMtu();
		}
	}
}
