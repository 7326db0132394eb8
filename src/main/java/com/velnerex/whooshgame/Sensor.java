package com.velnerex.whooshgame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Keep
public class Sensor {

    /**
     * Prefixes each message with the class tag before handing it to BTLEConstants.Log, so output
     * from this class can be filtered together.
     */
    public static void Log(String text) {
        BTLEConstants.Log("Sensor:: " + text);
    }

    // Outside Reference
    public BluetoothGatt bluetoothGatt;
    /**
     * Characteristics to subscribe to, each mapped to 0 until its descriptor write completes and
     * to 1 afterwards; didWriteValueForDescriptor walks this map to enable them one at a time, and
     * didDisconnect and ForceDisconnect clear it.
     */
    public HashMap<BluetoothGattCharacteristic, Integer> notifications = new HashMap<>();
    /**
     * Characteristics to read after subscribing, using the same 0 pending / 1 done marks;
     * didReadValueForCharacteristic issues the next pending read and, when none is left, sends the
     * zero-grade command.
     */
    public HashMap<BluetoothGattCharacteristic, Integer> readables = new HashMap<>();
    /**
     * Control characteristic that receives grade, ERG and spin-down commands. didDiscoverServices
     * lets CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT replace any other candidate, and while it
     * is null every control writer returns early.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Characteristic targeted by the treadmill speed and grade, step and AskForWahooAnt writes;
     * each of those methods does nothing while it is null.
     */
    public BluetoothGattCharacteristic wahooCharacteristic;
    /**
     * Set by didConnect and cleared by didDisconnect, ForceDisconnect and failed discovery;
     * WriteBytes refuses to send while it is false.
     */
    public boolean isConnected;
    /**
     * Raised only by Disconnect and lowered by Connect; didDisconnect reads it to decide whether
     * to reconnect on its own.
     */
    public boolean isDisconnectRequested;

    /**
     * Capability flags, each recording that this device can supply a metric from the named source,
     * learned from discovered services, feature reads or the flags of a first measurement packet.
     * ResetAllData does not touch them, so they survive a reconnect.
     */
    public boolean hasPowerFrom2A63;
    public boolean hasCadenceFrom2A63;
    public boolean hasSpeedFrom2A63;
    public boolean hasSpeedFrom2A5B;
    public boolean hasCadenceFrom2A5B;
    public boolean hasCadenceFrom2AD2;
    public boolean hasSpeedFrom2AD2;
    public boolean hasPowerFrom2AD2;
    public boolean hasHeartFrom2A37;

    /**
     * Source selectors set by SetDevicePreference: at most one selector per metric is true at a
     * time, and the power, CSC and bike-data parsers decode a value only when its selector is set.
     */
    public boolean getPowerFrom2A63;
    public boolean getCadenceFrom2A63;
    public boolean getSpeedFrom2A63;
    public boolean getSpeedFrom2A5B;
    public boolean getCadenceFrom2A5B;
    public boolean getSpeedFrom2AD2;
    public boolean getCadenceFrom2AD2;
    public boolean getPowerFrom2AD2;
    public boolean getHeartFrom2A37;

    /**
     * Summary flags raised by SetDevicePreference once any source for the metric exists and
     * reported by GetDeviceInformation; hasControllable is raised in didDiscoverServices when a
     * known control characteristic is found, and hasPower also decides whether CSC wheel data
     * claims the speed role.
     */
    public boolean hasPower;
    public boolean hasCadence;
    public boolean hasSpeed;
    public boolean hasHeart;
    public boolean hasControllable;


    //Peripheral Variables
    public String sensorName;
    /**
     * Device information strings; each starts empty, is filled from its read only while still
     * empty, and feeds SetPeripheralNameOnUpdateValue and the manufacturer check that turns on the
     * grade and power multipliers.
     */
    public String manufactureNameString;
    public String modelNumberString;
    public String serialNumberString;

    //Preliminary Variables
    public BluetoothDevice bluetoothDevice;
    /**
     * Latest decoded readings, stored raw and clamped only by the Get* accessors; the treadmill
     * parser stores Cadence as -1, which GetCadence reports as 0.
     */
    public int Power, Cadence, Heart;
    /**
     * The multipliers start at 1 and take effect only when manufactureNameString equals
     * BTLEConstants.WHOOSH_TRAINER_NAME, where values below 1 are raised to 1 before use.
     */
    public float Speed, powerMultiplier, cadenceMultiplier, speedMultiplier, gradeMultiplier;
    /**
     * Hardware address given to the constructor; it is the key matched against parent.pairedList
     * entries and is passed with every role callback.
     */
    public String myPeripheralIdentifier;
    public boolean powerConnectCallback, cadenceConnectCallback, controllableConnectCallback, heartConnectCallback, runCadenceConnectCallback, treadmillConnectCallback;
    /**
     * ERGModeState blocks WriteGrade and enables SetERGTargetPower; CalibrationState also blocks
     * WriteGrade and, while true, makes bike-data packets copy speed into calibrationData.
     */
    public boolean ERGModeState, CalibrationState;
    public boolean speedSensorConnectCallback, secondaryPowerConnectCallback;
    public CalibrationData calibrationData;
    /**
     * Last grade and resistance coefficient accepted by IsGradeValueUpdated, used to skip repeated
     * writes; ResetControllableData sets both to -100 so the next pair is treated as new.
     */
    public float lastGradeValue, lastResistanceCoefficient;
    /**
     * Failed service discoveries since the last connected event; didFailToDiscoverServices retries
     * discovery until the count exceeds BTLEConstants.MAX_RECONNECT_TRY.
     */
    public int retryCount;
    /**
     * Created in didDiscoverServices when a steering characteristic is found and cleared by
     * Disconnect; the steering parsers ignore packets while it is null.
     */
    public SteerModeDataHandler sensorSteerModeData;
    /**
     * Becomes true when the control point reply to the single-byte 00 write reports result 01;
     * until then WriteZeroGrade sends only that byte on the FTMS control point. didDisconnect
     * clears it.
     */
    public boolean ftmsHandShaked;

    /**
     * One-shot markers: each parser does its capability detection and role callbacks only on the
     * first packet after ResetAllData clears them, which happens on every disconnect.
     */
    public boolean IsPowerMeasurementFlagRead;
    public boolean IsCSCMeasurementFlagRead;
    public boolean IsHeartRateMeasurementFlagRead;
    public boolean IsTreadmillFlagRead;
    public boolean IsSpeedFlagRead;
    public boolean IsSteeringFlagRead;
    public boolean IsIndoorBikeDataFlagRead;

    //Data Structure Reference
    public HexDataUtilities hexUtilities;
    /**
     * Owning manager supplying the activity, the paired-sensor table, the shared connectivityData
     * object and the callbacks through which roles and readings reach the rest of the program.
     */
    public BTLEManager parent;
    /**
     * Feature and range structures filled from read characteristics; fitnessMachineFeature decides
     * whether grade goes out as simulation parameters and whether spin-down is offered.
     */
    public FitnessMachineFeatureDataStructure fitnessMachineFeature;
    public FFitnessPowerRange fitnessMachinePowerRange;
    public FFitnessResistanceRange fitnessMachineResistanceRange;
    public CyclingPowerFeatureDataStructure cyclingPowerFeature;
    public CSCFeatureDataStructure cscFeature;

    /**
     * Builds the per-device parsers and structures and resolves the BluetoothDevice for the given
     * address. The sensorName argument is replaced at once by the placeholder from
     * SetPeripheralNameOnInit, whose substring needs an identifier of at least four characters.
     * Nothing connects until Connect is called.
     */
    public Sensor(BTLEManager parent, String peripheralIdentifier, String sensorName) {

        this.parent = parent;
        this.myPeripheralIdentifier = peripheralIdentifier;

        this.hexUtilities = new HexDataUtilities();

        this.cyclingPowerFeature = new CyclingPowerFeatureDataStructure();
        this.cscFeature = new CSCFeatureDataStructure();
        this.fitnessMachineFeature = new FitnessMachineFeatureDataStructure();
        this.fitnessMachineResistanceRange = new FFitnessResistanceRange();
        this.fitnessMachinePowerRange = new FFitnessPowerRange();
        this.calibrationData = new CalibrationData();

        // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException when the identifier is
        // not a valid hardware address, so construction fails for any other string.
        this.bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(peripheralIdentifier);

        this.sensorName = sensorName;
        this.SetPeripheralNameOnInit();

        //Initializer
        writeCharacteristic = null;
        wahooCharacteristic = null;
        isConnected = false;
        hasPowerFrom2A63 = false;
        hasCadenceFrom2A63 = false;
        hasControllable = false;
        hasCadenceFrom2A5B = false;
        hasCadenceFrom2AD2 = false;
        hasHeartFrom2A37 = false;
        isDisconnectRequested = false;
        powerConnectCallback = false;
        cadenceConnectCallback = false;
        controllableConnectCallback = false;
        heartConnectCallback = false;
        runCadenceConnectCallback = false;
        treadmillConnectCallback = false;
        speedSensorConnectCallback = false;


        //Callback Control Values
        Power = 0;
        Cadence = 0;
        Heart = 0;
        Speed = 0;

        // Multipliers start neutral at 1, so GetPower and GetBytesDataForCharacteristic leave
        // values unchanged until something else sets them.
        powerMultiplier = 1;
        cadenceMultiplier = 1;
        speedMultiplier = 1;
        gradeMultiplier = 1;


        manufactureNameString = "";
        modelNumberString = "";
        serialNumberString = "";

        // Primes the last-sent grade cache with its sentinel so the first WriteGrade is not
        // skipped as a duplicate.
        this.ResetControllableData();
    }

    /**
     * Clears the disconnect request so a later drop triggers auto-reconnect, then opens the GATT
     * client from the main looper with autoConnect false and the LE transport. bluetoothGatt is
     * assigned inside the posted task, so right after this method returns it still holds its
     * previous value.
     */
    @Keep
    public void Connect() {
        isDisconnectRequested = false;

        new Handler(Looper.getMainLooper()).postDelayed(() ->
                        this.bluetoothGatt = bluetoothDevice.connectGatt(parent.thisActivity, false, this.callbacks(), BluetoothDevice.TRANSPORT_LE),
                0);
    }

    /**
     * Does nothing for a sensor whose identifier is in parent.pairedList or when no GATT client
     * exists. Otherwise it marks the disconnect as requested so didDisconnect will not reconnect,
     * drops the control characteristics and steering handler, and asks the stack to disconnect;
     * the client itself is released later in didDisconnect.
     */
    @Keep
    public void Disconnect() {

        for (Map.Entry<EDeviceTypeEnum, Sensor> entry : parent.pairedList.entrySet()) {
            if (entry.getValue().myPeripheralIdentifier.equals(this.myPeripheralIdentifier)) {
                return;
            }
        }

        if (bluetoothGatt == null) {
            return;
        }

        this.isDisconnectRequested = true;
        writeCharacteristic = null;
        wahooCharacteristic = null;
        this.sensorSteerModeData = null;
        bluetoothGatt.disconnect();
    }

    /**
     * Tears down without the paired-list check: resets readings and parser markers, clears both
     * work maps, disconnects and closes the client at once and nulls it. It leaves
     * isDisconnectRequested unchanged and does its own cleanup instead of relying on
     * didDisconnect.
     */
    @Keep
    public void ForceDisconnect() {
        this.ResetAllData();

        readables.clear();
        notifications.clear();

        if (this.writeCharacteristic != null) {
            writeCharacteristic = null;
        }
        if (this.wahooCharacteristic != null) {
            wahooCharacteristic = null;
        }
        if (this.bluetoothGatt != null) {
            this.bluetoothGatt.disconnect();
            this.bluetoothGatt.close();
            this.bluetoothGatt = null;
        }

        this.isConnected = false;
    }

    /**
     * Linear scan of parent.pairedList by identifier using equals; true when this device fills any
     * role. didDisconnect uses it to decide on reconnection.
     */
    public boolean InPairedList() {
        for (Map.Entry<EDeviceTypeEnum, Sensor> entry : parent.pairedList.entrySet()) {
            if (entry.getValue().myPeripheralIdentifier.equals(this.myPeripheralIdentifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses a cycling power measurement given as hex text. The first packet's flags tell whether
     * speed and cadence data are present; every packet then decodes power and cadence only if
     * SetDevicePreference chose this source, leaving the byte math to hexUtilities.
     */
    private void ReadCyclingPowerMeasurement(String rawValue) {
        if (!IsPowerMeasurementFlagRead) {

            IsPowerMeasurementFlagRead = true;

            // The first four hex characters are the two flag bytes; reversing the binary text lets
            // substring(k, k + 1) index bits from its right-hand end, so indices 4 and 5 are the
            // bits that raise the speed and cadence flags.
            String flag = BTLEConstants.GetBinaryFromHex(rawValue.substring(0, 4), 16);
            flag = BTLEConstants.ReverseString(flag);

            if (flag.substring(4, 5).equals("1")) {
                hasSpeedFrom2A63 = true;
            }

            // Cadence support also announces this device for the E_Cadence role.
            if (flag.substring(5, 6).equals("1")) {
                hasCadenceFrom2A63 = true;
                parent.SendConnectCallback(EDeviceTypeEnum.E_Cadence, this.myPeripheralIdentifier);
            }

            // Re-runs source selection with the newly learned flags before any value is decoded
            // below.
            this.SetDevicePreference();
        }

        if (getPowerFrom2A63) {
            hexUtilities.CalculatePowerFrom2A63(rawValue, this.sensorName);
            this.Power = hexUtilities.powerFrom2A63.Value;

            // Power is pushed unless a secondary power sensor is paired whose identifier is this
            // sensor's (compared with !=), so a device in the secondary role does not overwrite
            // the primary reading.
            if (parent.pairedList.containsKey(EDeviceTypeEnum.E_SecondaryPower)) {
                if (parent.pairedList.get(EDeviceTypeEnum.E_SecondaryPower).myPeripheralIdentifier != this.myPeripheralIdentifier) {
                    this.PowerInstantCallback();
                }
            } else {
                this.PowerInstantCallback();
            }

            // Once this device delivers power, any CSC speed role it held is dropped: the flag is
            // cleared and the parent disconnects the E_CycleSpeedSensor slot by ordinal.
            if (hasSpeedFrom2A5B) {
                hasSpeedFrom2A5B = false;
                parent.DisconnectDevice(EDeviceTypeEnum.E_CycleSpeedSensor.ordinal());
            }
        }
        // Cadence only updates the field; unlike power and speed it is not pushed to
        // connectivityData here.
        if (getCadenceFrom2A63) {
            hexUtilities.CalculateCadenceFrom2A63(rawValue, this.sensorName);
            this.Cadence = hexUtilities.cadenceFrom2A63.Value;
        }
    }

    /**
     * Parses a speed-and-cadence measurement. The flag byte is read on the first packet only:
     * wheel data makes this device a speed sensor unless it already provides power, and crank data
     * makes it a cadence source.
     */
    private void ReadCSCMeasurement(String rawValue) {
        if (!IsCSCMeasurementFlagRead) {

            IsCSCMeasurementFlagRead = true;

            // Only the first two hex characters, one byte, are converted; after reversal
            // substring(0, 1) and substring(1, 2) test the two right-most bits of the converted
            // text.
            String flag = BTLEConstants.GetBinaryFromHex(rawValue.substring(0, 2), 16);
            flag = BTLEConstants.ReverseString(flag);

            if (flag.substring(0, 1).equals("1")) {
                if (!hasPower) {
                    hasSpeedFrom2A5B = true;
                    parent.SendConnectCallback(EDeviceTypeEnum.E_CycleSpeedSensor, this.myPeripheralIdentifier);
                }
            }
            if (flag.substring(1, 2).equals("1")) {
                hasCadenceFrom2A5B = true;
                parent.SendConnectCallback(EDeviceTypeEnum.E_Cadence, this.myPeripheralIdentifier);
            }

            this.SetDevicePreference();
        }

        if (getCadenceFrom2A5B) {
            hexUtilities.CalculateCadenceFrom2A5B(rawValue, this.sensorName);
            this.Cadence = hexUtilities.cadenceFrom2A5B.Value;
        }
        // Speed is pushed immediately through SpeedInstantCallback, while cadence waits for a
        // reader to call GetCadence.
        if (getSpeedFrom2A5B) {
            hexUtilities.CalculateSpeedFrom2A5B(rawValue, this.sensorName);
            this.Speed = hexUtilities.speedFrom2A5B.Value;
            this.SpeedInstantCallback();
        }

        Log("Sensor::CSC_MEASURMENT - SensorName: " + this.sensorName + " | Cadence: " + this.Cadence + " | Speed: " + this.Speed);
    }

    /**
     * The first heart rate packet marks the device as a heart source, runs source selection and
     * announces the E_HeartRate role; every packet's value is then decoded by hexUtilities.
     */
    private void ReadHRMeasurement(String rawValue) {
        if (!IsHeartRateMeasurementFlagRead) {

            IsHeartRateMeasurementFlagRead = true;
            hasHeartFrom2A37 = true;

            this.SetDevicePreference();
            parent.SendConnectCallback(EDeviceTypeEnum.E_HeartRate, this.myPeripheralIdentifier);
        }

        if (hasHeartFrom2A37) {
            hexUtilities.CalculateHeartFrom2A37(rawValue, this.sensorName);
            this.Heart = hexUtilities.heartRateFrom2A37.Value;
        }
    }

    /**
     * Parses treadmill data: announces the E_Treadmill role once, then reads speed unless the
     * right-most flag bit is set.
     */
    private void ReadTreadmillData(String rawValue) {

        if (!IsTreadmillFlagRead) {
            IsTreadmillFlagRead = true;

            parent.SendConnectCallback(EDeviceTypeEnum.E_Treadmill, this.myPeripheralIdentifier);
        }

        // The four flag hex characters are converted with 32 as the second argument and reversed
        // so charAt(0) is the right-most bit; when it is 1 the packet is skipped and Speed keeps
        // its old value.
        String flag = BTLEConstants.GetBinaryFromHex(rawValue.substring(0, 4), 32);
        flag = BTLEConstants.ReverseString(flag);
        if (flag.charAt(0) == '1') {
            return;
        }
        String hexSpeed = rawValue.substring(4, 8);
        // Speed is the 16-bit field after the flags divided by 100; a decoded 1000 gives 10.0.
        this.Speed = BTLEConstants.GetDecimalFromHex(hexSpeed) / 100.f;
        this.SpeedInstantCallback();

        // Treadmill packets give no cadence here, so -1 is stored and GetCadence turns it into 0.
        this.Cadence = -1;

        Log("DidUpdateValueForCharacteristic - TREADMILL - Name: " + this.sensorName + ", Speed:" + hexUtilities.GetDecimalFromHex(hexSpeed));
    }

    /**
     * Parses running speed and cadence. A device that also reports heart rate is ignored while
     * another identifier (compared with !=) holds the E_RunSpeedSensor slot, and its one-shot
     * flags are cleared so detection repeats later. Otherwise it announces the run-speed and
     * treadmill roles once and decodes every packet.
     */
    private void ReadRSCMeasurement(String rawValue) {
        if (hasHeartFrom2A37) {
            if (parent.pairedList.containsKey(EDeviceTypeEnum.E_RunSpeedSensor)) {
                if (parent.pairedList.get(EDeviceTypeEnum.E_RunSpeedSensor).myPeripheralIdentifier != this.myPeripheralIdentifier) {
                    IsSpeedFlagRead = false;
                    IsTreadmillFlagRead = false;
                    return;
                }
            }
        }

        if (!IsSpeedFlagRead) {

            IsSpeedFlagRead = true;
            parent.SendConnectCallback(EDeviceTypeEnum.E_RunSpeedSensor, this.myPeripheralIdentifier);
        }

        if (!IsTreadmillFlagRead) {
            IsTreadmillFlagRead = true;
            parent.SendConnectCallback(EDeviceTypeEnum.E_Treadmill, this.myPeripheralIdentifier);
        }

        // Hex characters 2 to 6 are the two speed bytes after the single flag byte, and 6 to 8 the
        // cadence byte.
        String hexSpeed = rawValue.substring(2, 6);
        String hexCadence = rawValue.substring(6, 8);

        // Speed is the decoded value divided by 256 and multiplied by 3.6; a decoded 768 gives 3.0
        // and then 10.8.
        this.Speed = BTLEConstants.GetDecimalFromHex(hexSpeed) / 256.0f * 3.6f;
        this.SpeedInstantCallback();

        // Cadence is the decoded byte times 2, so 85 gives 170.
        this.Cadence = (int) (BTLEConstants.GetDecimalFromHex(hexCadence) * 2);

        Log("DidUpdateValueForCharacteristic - RSC - Name: " + this.sensorName + ", Speed:" + hexUtilities.GetDecimalFromHex(hexSpeed) + ", Cadence: " + hexUtilities.GetDecimalFromHex(hexCadence));
    }

    /**
     * Parses indoor bike data. On the first packet the flag bits decide which of speed, cadence
     * and power this device can supply and which roles it announces; afterwards each packet
     * decodes the selected values and, during calibration, also copies speed into calibrationData.
     */
    private void ReadFTMSBikeData(String rawValue) {

        if (!IsIndoorBikeDataFlagRead) {

            IsIndoorBikeDataFlagRead = true;

            String flag = BTLEConstants.GetBinaryFromHex(rawValue.substring(0, 4), 32);
            flag = BTLEConstants.ReverseString(flag);

            // Speed is flagged when the right-most bit is 0, not 1, so this test is inverted
            // compared with the two below.
            if (flag.substring(0, 1).equals("0")) {
                hasSpeedFrom2AD2 = true;
                this.SetDevicePreference();
            }

            if (flag.substring(2, 3).equals("1")) {
                hasCadenceFrom2AD2 = true;
                this.SetDevicePreference();
                parent.SendConnectCallback(EDeviceTypeEnum.E_Cadence, this.myPeripheralIdentifier);
            }

            // Power support makes the device a candidate for both the primary and the secondary
            // power role.
            if (flag.substring(6, 7).equals("1")) {
                hasPowerFrom2AD2 = true;
                this.SetDevicePreference();

                parent.SendConnectCallback(EDeviceTypeEnum.E_PowerSource, this.myPeripheralIdentifier);
                parent.SendConnectCallback(EDeviceTypeEnum.E_SecondaryPower, this.myPeripheralIdentifier);
            }

            // A controllable device without cycling power is offered for E_Controllable here;
            // didDiscoverServices offers the same role when cycling power was found.
            if (!hasPowerFrom2A63 && hasControllable) {
                parent.SendConnectCallback(EDeviceTypeEnum.E_Controllable, this.myPeripheralIdentifier);
            }
        }

        // The same primary/secondary guard as in ReadCyclingPowerMeasurement keeps a secondary
        // power device from pushing its reading.
        if (getPowerFrom2AD2) {
            hexUtilities.CalculatePowerFrom2AD2(rawValue, this.sensorName);
            this.Power = hexUtilities.powerFrom2AD2.Value;

            if (parent.pairedList.containsKey(EDeviceTypeEnum.E_SecondaryPower)) {
                if (parent.pairedList.get(EDeviceTypeEnum.E_SecondaryPower).myPeripheralIdentifier != this.myPeripheralIdentifier) {
                    this.PowerInstantCallback();
                }
            } else {
                this.PowerInstantCallback();
            }
        }

        if (getCadenceFrom2AD2) {
            hexUtilities.CalculateCadenceFrom2AD2(rawValue, this.sensorName);
            this.Cadence = hexUtilities.cadenceFrom2AD2.Value;
        }

        if (getSpeedFrom2AD2) {
            hexUtilities.CalculateSpeedFrom2AD2(rawValue, this.sensorName);
            this.Speed = hexUtilities.speedFrom2AD2.Value.floatValue();
            this.SpeedInstantCallback();
        }

        // Calibration decodes speed even when getSpeedFrom2AD2 is false, so calibrationData.speed
        // is filled during spin-down whichever speed source was chosen.
        if (CalibrationState) {
            hexUtilities.CalculateSpeedFrom2AD2(rawValue, this.sensorName);
            calibrationData.speed = hexUtilities.speedFrom2AD2.Value;
        }
    }

    /**
     * Handles fitness machine status packets whose first byte is 14, treating the next byte as a
     * calibration event stored in calibrationData.status. Event 1 turns calibration on, events 2
     * and 3 turn it off after 5000 ms, and other values are only stored; packets shorter than two
     * bytes are ignored.
     */
    private void ReadFTMSStatus(String rawValue) {
        String opcode = rawValue.substring(0, 2);
        if (opcode.equals("14") && rawValue.length() >= 4) {
            String hexCalibrationStatus = rawValue.substring(2, 4);
            int event = (int) BTLEConstants.GetDecimalFromHex(hexCalibrationStatus);
            // Event 1 is ignored while status is already 5, the value ReadFTMSControlPoint sets
            // when a spin-down request is accepted, so it neither overwrites status nor calls
            // SetCalibrationState again.
            if (event == 1 && calibrationData.status == 5) {
            } else {
                calibrationData.status = event;

                if (event == 1) {
                    this.SetCalibrationState(true);
                } else if (event == 2 || event == 3) {
                    // The delayed SetCalibrationState(false) resets calibration data and, on the
                    // FTMS control point, sends the zero grade.
                    int TIMEOUT_INTERVAL = 5000; // in milisecond
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        this.SetCalibrationState(false);
                    }, TIMEOUT_INTERVAL);
                }
            }
        }
    }

    /**
     * Handles control point replies whose first byte is 80, laid out as 80, request opcode,
     * result. Reply 00/01 completes the handshake and sends the first full zero-grade command;
     * reply 13 switches calibration on or off and may carry the target speed window.
     */
    private void ReadFTMSControlPoint(String rawValue) {

        //80XXYY
        String manufactureHeader = rawValue.substring(0, 2);
        if (manufactureHeader.equals("80") && rawValue.length() >= 6) {
            String opcode = rawValue.substring(2, 4);
            if (opcode.equals("00")) {
                String hexHandShake = rawValue.substring(4, 6);
                if (hexHandShake.equals("01")) {
                    this.ftmsHandShaked = true;
                    // ftmsHandShaked is now true, so WriteZeroGrade sends the full
                    // simulation-parameter message instead of the single byte.
                    WriteZeroGrade(bluetoothGatt, writeCharacteristic);
                }
            } else if (opcode.equals("13")) {
                String hexHandShake = rawValue.substring(4, 6);
                if (hexHandShake.equals("01")) {
                    CalibrationState = true;
                    this.calibrationData.status = 5;
                    // The target speeds are two 16-bit fields after the result byte, each
                    // multiplied by 0.01 and truncated, so a decoded 2500 becomes 25; they are
                    // read only when all seven bytes are present.
                    if (rawValue.length() >= 14) {
                        this.calibrationData.lowTargetSpeed = (int) (BTLEConstants.GetDecimalFromHex(rawValue.substring(6, 10)) * 0.01);
                        this.calibrationData.highTargetSpeed = (int) (BTLEConstants.GetDecimalFromHex(rawValue.substring(10, 14)) * 0.01);
                    }
                } else if (hexHandShake.equals("04")) {
                    // Result 04 ends calibration directly rather than through SetCalibrationState,
                    // so no zero-grade write follows.
                    CalibrationState = false;
                    this.calibrationData.status = 3;
                }
            } else if (opcode.equals("11")) {
                String hexHandShake = rawValue.substring(4, 6);
                if (hexHandShake.equals("04")) {
                } else {
                }
            }
        }
    }

    /**
     * Concatenates the sensor name, identifier and the requested role's ordinal, then a reading
     * chosen by role, the five capability flags, the connection state and the three device strings
     * passed through BTLEConstants.ValidateString. Power roles add GetPowerWithUnit,
     * E_RunSpeedSensor adds cadence, treadmill and cycle speed roles add speed, and any other role
     * adds one space.
     */
    public String GetDeviceInformation(EDeviceTypeEnum deviceType) {

        String data = "";
        data = data + this.sensorName;
        data = data + "";
        data = data + this.myPeripheralIdentifier;
        data = data + "";
        data = data + deviceType.ordinal();
        data = data + "";

        if (deviceType == EDeviceTypeEnum.E_PowerSource) {
            data = data + GetPowerWithUnit();
            data = data + "";
        } else if (deviceType == EDeviceTypeEnum.E_SecondaryPower) {
            data = data + GetPowerWithUnit();
            data = data + "";
        } else if (deviceType == EDeviceTypeEnum.E_Cadence) {
            data = data + GetCadenceWithUnit();
            data = data + "";
        } else if (deviceType == EDeviceTypeEnum.E_HeartRate) {
            data = data + GetHeartWithUnit();
            data = data + "";
        } else if (deviceType == EDeviceTypeEnum.E_RunSpeedSensor) {
            data = data + GetCadenceWithUnit();
            data = data + "";
        } else if (deviceType == EDeviceTypeEnum.E_Treadmill || deviceType == EDeviceTypeEnum.E_CycleSpeedSensor) {
            data = data + GetSpeedWithUnit();
            data = data + "";
        } else {
            data = data + " ";
            data = data + "";
        }

        data = data + this.hasPower;
        data = data + "";
        data = data + this.hasCadence;
        data = data + "";
        data = data + this.hasHeart;
        data = data + "";
        data = data + this.hasSpeed;
        data = data + "";
        data = data + this.hasControllable;
        data = data + "";
        data = data + this.isConnected;
        data = data + "";
        data = data + BTLEConstants.ValidateString(this.manufactureNameString);
        data = data + "";
        data = data + BTLEConstants.ValidateString(this.modelNumberString);
        data = data + "";
        data = data + BTLEConstants.ValidateString(this.serialNumberString);

        return data;
    }

    /**
     * Writes Power into the parent's shared connectivityData object and sends its string form, so
     * every sensor updates the same instance and its other fields keep whatever was last set.
     */
    private void PowerInstantCallback() {
        HardwareValues data = this.parent.connectivityData;

        // The raw Power field is sent, so the clamp and multiplier in GetPower do not apply on
        // this path.
        data.Power = Power;

        this.parent.ConnectivityDataCallback(data.toString());
    }

    /**
     * Same pattern as PowerInstantCallback for the raw Speed field.
     */
    private void SpeedInstantCallback() {
        HardwareValues data = this.parent.connectivityData;

        data.Speed = Speed;

        this.parent.ConnectivityDataCallback(data.toString());
    }

    /**
     * Sets both last-sent values to -100; any grade and coefficient pair other than -100 with -100
     * then counts as new in IsGradeValueUpdated.
     */
    public void ResetControllableData() {
        lastGradeValue = -100.0f;
        lastResistanceCoefficient = -100.0f;
    }

    /**
     * Returns readings, multipliers, mode flags and one-shot parser markers to their start values
     * and resets hexUtilities. Capability and selector flags, feature structures and device
     * strings are kept.
     */
    @Keep
    public void ResetAllData() {
        hexUtilities.ResetAllData();

        ResetControllableData();
        Power = 0;
        Cadence = 0;
        Heart = 0;
        Speed = 0.0f;
        powerMultiplier = 1.0f;
        cadenceMultiplier = 1.0f;
        speedMultiplier = 1.0f;
        gradeMultiplier = 1.0f;
        ERGModeState = false;
        CalibrationState = false;

        IsPowerMeasurementFlagRead = false;
        IsCSCMeasurementFlagRead = false;
        IsHeartRateMeasurementFlagRead = false;
        IsTreadmillFlagRead = false;
        IsSpeedFlagRead = false;
        IsSteeringFlagRead = false;
        IsIndoorBikeDataFlagRead = false;
    }

    /**
     * Placeholder name built from the first four identifier characters, used until the device
     * supplies its own name.
     */
    private void SetPeripheralNameOnInit() {
        sensorName = "Device-" + this.myPeripheralIdentifier.substring(0, 4);
    }

    /**
     * Takes the device's name when it is non-empty; names of one to three characters get a space
     * and the first four identifier characters appended, so "AB" becomes "AB " plus that prefix. A
     * null or empty name keeps the current one.
     */
    private void SetPeripheralNameOnConnect() {
        String sensorNameFromPeripheral = this.bluetoothDevice.getName();
        if (sensorNameFromPeripheral != null) {
            if (sensorNameFromPeripheral.length() > 0) {
                if (sensorNameFromPeripheral.length() <= 3) {
                    this.sensorName = sensorNameFromPeripheral + " " + myPeripheralIdentifier.substring(0, 4);
                } else {
                    this.sensorName = sensorNameFromPeripheral;
                }
            }
        }
    }

    /**
     * Rebuilds the name after a device string arrives. Names longer than three characters are used
     * as they are; empty or short names are extended with the non-empty manufacturer, model and
     * serial strings, so "AB" with only model "M1" becomes "AB M1 ". This drops any identifier
     * suffix from SetPeripheralNameOnConnect, and a null name changes nothing.
     */
    private void SetPeripheralNameOnUpdateValue() {
        String sensorNameFromPeripheral = this.bluetoothDevice.getName();
        if (sensorNameFromPeripheral != null) {
            String name = sensorNameFromPeripheral;
            if (sensorNameFromPeripheral.isEmpty() || sensorNameFromPeripheral.length() <= 3) {
                if (sensorNameFromPeripheral.length() > 0 && sensorNameFromPeripheral.length() <= 3) {
                    name = name + " ";
                }
                if (manufactureNameString.length() > 0) {
                    name = name + manufactureNameString;
                    name = name + " ";
                }
                if (modelNumberString.length() > 0) {
                    name = name + modelNumberString;
                    name = name + " ";
                }
                if (serialNumberString.length() > 0) {
                    name = name + serialNumberString;
                }
            }
            this.sensorName = name;
        }
    }

    /**
     * Common sender for characteristic writes: drops the write when the characteristic, client or
     * payload is null or the link is down; otherwise it stores the bytes on the characteristic and
     * queues the write, without reporting the outcome to the caller.
     */
    void WriteBytes(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] bytes) {
        if (characteristic == null) {
            return;
        }

        if (gatt == null) {
            return;
        }

        if (bytes == null) {
            return;
        }

        if (!isConnected) {
            return;
        }

        characteristic.setValue(bytes);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Encodes a grade and coefficient in the format of the given characteristic: simulation
     * parameters for the FTMS control point when the feature read says they are supported, a
     * 13-byte message for TACX_FEC_WRITE_CHARACTERISTIC, or three bytes for
     * WAHOO_WRITE_CHARACTERISTIC. The weight parameter receives resistanceCo from WriteGrade and
     * COEFF_ROAD_RESISTANCE from WriteZeroGrade.
     */
    public byte[] GetBytesDataForCharacteristic(BluetoothGattCharacteristic characteristic, float grade, float weight) {

        // Grade is clamped to BTLEConstants.MINIMUM_GRADE..MAXIMUM_GRADE before any encoding.
        grade = BTLEConstants.ClampFloat(grade, BTLEConstants.MINIMUM_GRADE, BTLEConstants.MAXIMUM_GRADE);

        // Any non-zero grade from -0.2 to 0.2 inclusive becomes 0.2, so both 0.1 and -0.1 are sent
        // as 0.2, while exactly 0 stays 0.
        if (grade <= 0.2f && grade >= -0.2f && grade != 0) {
            grade = 0.2f;
        }

        if (characteristic.getUuid() == null) {
            return null;
        }

        if (characteristic.getUuid().equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT)) {
            // The grade multiplier, raised to at least 1, applies only on the FTMS path and only
            // for the manufacturer matching WHOOSH_TRAINER_NAME; grade 2.0 with multiplier 1.5
            // becomes 3.0.
            if (this.manufactureNameString != null) if (this.manufactureNameString.equals(BTLEConstants.WHOOSH_TRAINER_NAME)) {
                if (this.gradeMultiplier < 1.0f) {
                    this.gradeMultiplier = 1.0f;
                }
                grade = grade * this.gradeMultiplier;
            }
            if (this.fitnessMachineFeature.IndoorBikeSimulationParametersSupported) {
                // FTMS indoor bike simulation parameters: wind speed, grade, rolling resistance, wind resistance
                int WindSpeed = 0;
                // Grade is sent in hundredths, with negatives offset by USHORT_MAX: 3.0 gives 300
                // and -2.5 gives USHORT_MAX - 250.
                int GradeValue = (int) (grade < 0 ? BTLEConstants.USHORT_MAX + (grade * 100) : 0 + (grade * 100));
                // The coefficient is scaled by 10000 and only its low byte is sent, so 0.004 gives
                // 40, while results of 256 or more keep only their low 8 bits.
                int CoRes = (int) (weight * 10000);
                byte Crw = (byte) 0x33;

                // Layout: one command byte, wind speed and grade as two bytes each from GetBytes
                // with false then true, the coefficient byte, then the fixed Crw byte.
                return new byte[] {
                        (byte) (0x11),
                        BTLEConstants.GetBytes(WindSpeed, false),
                        BTLEConstants.GetBytes(WindSpeed, true),
                        BTLEConstants.GetBytes(GradeValue, false),
                        BTLEConstants.GetBytes(GradeValue, true),
                        (byte) (CoRes),
                        Crw
                };
            }
        } else if (characteristic.getUuid().equals(BTLEConstants.TACX_FEC_WRITE_CHARACTERISTIC)) {
            // FE-C track resistance message, checksum over the first 12 bytes
            int TrackResistance = (int) (100.0 * (grade + 200.0));
            // Track resistance is 100 × (grade + 200), so grade 5 gives 20500; the coefficient is
            // scaled by 20000 and only its low byte is kept, so 0.004 gives 80.
            int CoRes = (int) (weight * 20000);
            // Bytes 0 to 8 are fixed values, 9 and 10 carry the track resistance, 11 the
            // coefficient, and 12 the XOR of bytes 0 to 11.
            byte[] data = new byte[13];
            data[0] = (byte) 0xA4;
            data[1] = 0x09;
            data[2] = 0x4F;
            data[3] = 0x05;
            data[4] = 0x33;
            data[5] = (byte) 0xFF;
            data[6] = (byte) 0xFF;
            data[7] = (byte) 0xFF;
            data[8] = (byte) 0xFF;
            data[9] = BTLEConstants.GetBytes(TrackResistance, false);
            data[10] = BTLEConstants.GetBytes(TrackResistance, true);
            data[11] = (byte) CoRes;
            data[12] = BTLEConstants.CalculateXORCheckSum(data, 12);

            return data;
        } else if (characteristic.getUuid().equals(BTLEConstants.WAHOO_WRITE_CHARACTERISTIC)) {

            // gradeInt = SHORT_MAX × (1 + grade / 100), truncated, so grade 0 gives SHORT_MAX and
            // grade 5 gives 1.05 × SHORT_MAX.
            int gradeInt = (int) (BTLEConstants.SHORT_MAX * (1.0f + (0.01 * grade)));
            return new byte[] {
                    (byte) (0x46),
                    BTLEConstants.GetBytes(gradeInt, false),
                    BTLEConstants.GetBytes(gradeInt, true)
            };
        }
        // Reached for any other characteristic and for the FTMS control point when simulation
        // parameters are not supported; WriteBytes ignores the null.
        return null;
    }

    /**
     * Builds the grade command for wahooCharacteristic: grade clamped to -3..15, then sent in
     * hundredths with the same USHORT_MAX offset for negatives, so 4.5 gives 450 and -1 gives
     * USHORT_MAX - 100.
     */
    public byte[] GetGradeForKickrRun(float grade) {
        grade = BTLEConstants.ClampFloat(grade, -3.0f, 15.0f);
        int theGrade = (int) (grade < 0 ? BTLEConstants.USHORT_MAX + (grade * 100) : 0 + (grade * 100));
        byte[] bytes = {
                (byte) (0x11),
                BTLEConstants.GetBytes(theGrade, false), BTLEConstants.GetBytes(theGrade, true)
        };
        Log("GetGradeForKickrRun() - Grade: " + grade + " graed value " + theGrade);
        return bytes;
    }

    /**
     * Returns power for display: values at or above MAX_POWER_VALUE are clamped and stored back
     * into Power, zero or negative values read as 0, and for the manufacturer matching
     * WHOOSH_TRAINER_NAME the value is scaled by powerMultiplier, raised to at least 1, and
     * truncated, so 200 with 1.1 gives 220.
     */
    public long GetPower() {
        if (Power >= BTLEConstants.MAX_POWER_VALUE) {
            Power = BTLEConstants.MAX_POWER_VALUE;
        } else if (Power <= 0) {
            return 0;
        }

        int correctPower;
        // Both else branches return the raw value: one when the name does not match, the other
        // when manufactureNameString is null.
        if (this.manufactureNameString != null) if (this.manufactureNameString.equals(BTLEConstants.WHOOSH_TRAINER_NAME)) {
            if (this.powerMultiplier < 1.0f) {
                this.powerMultiplier = 1.0f;
            }
            correctPower = (int) (this.Power * this.powerMultiplier);
        } else {
            correctPower = this.Power;
        }
        else {
            correctPower = this.Power;
        }

        return correctPower;
    }

    /**
     * Same clamp-and-floor pattern with MAX_RPM_VALUE; a stored -1 from treadmill data reads as 0.
     */
    public long GetCadence() {

        if (Cadence >= BTLEConstants.MAX_RPM_VALUE) {
            Cadence = BTLEConstants.MAX_RPM_VALUE;
        } else if (Cadence <= 0) {
            return 0;
        }
        return Cadence;
    }

    /**
     * Same pattern with MAX_HEART_RATE_VALUE, storing the clamp back into Heart.
     */
    public long GetHeart() {
        //Display Heart Rate Value
        if (Heart >= BTLEConstants.MAX_HEART_RATE_VALUE) {
            Heart = BTLEConstants.MAX_HEART_RATE_VALUE;
        } else if (Heart <= 0) {
            return 0;
        }
        return Heart;
    }

    /**
     * Same pattern for the float Speed with MAX_SPEED_VALUE.
     */
    public float GetSpeed() {
        if (Speed >= BTLEConstants.MAX_SPEED_VALUE) {
            Speed = BTLEConstants.MAX_SPEED_VALUE;
        } else if (Speed <= 0.0f) {
            return 0.0f;
        }
        return Speed;
    }

    /**
     * Display strings used by GetDeviceInformation, each built from the clamped getter.
     */
    public String GetPowerWithUnit() {
        return this.GetPower() + " Watt";
    }

    String GetCadenceWithUnit() {
        return this.GetCadence() + "";
    }

    public String GetHeartWithUnit() {
        return this.GetHeart() + "";
    }

    public String GetSpeedWithUnit() {
        return String.format("", this.GetSpeed());
    }

    /**
     * Returns false when both values exactly equal the last pair, otherwise records them and
     * returns true; the cache is updated here, before any write is attempted.
     */
    public boolean IsGradeValueUpdated(float grade, float resistanceCo) {
        if (this.lastGradeValue == grade && this.lastResistanceCoefficient == resistanceCo) {
            return false;
        }

        this.lastGradeValue = grade;
        this.lastResistanceCoefficient = resistanceCo;

        return true;
    }

    /**
     * Writes a fixed one-byte command to wahooCharacteristic when it exists.
     */
    @Keep
    public void SetTreadmillSpeed(float speed) {
        byte[] bytes = null;
        if (wahooCharacteristic != null) {
            bytes = new byte[] { (byte) 1, };
        }

        if (bytes != null) {
            WriteBytes(this.bluetoothGatt, this.wahooCharacteristic, bytes);
        }
    }

    /**
     * Logs, then sends the command from GetGradeForKickrRun to wahooCharacteristic; nothing is
     * written when that characteristic is absent or the link is down.
     */
    @Keep
    public void SetTreadmillGrade(float grade) {
        Log("SetTreadmillGrade() wahoo is null " + (this.wahooCharacteristic == null ? "true" : "false") + " grade is " + grade);
        byte[] bytes = null;
        if (wahooCharacteristic != null) {
            bytes = GetGradeForKickrRun(grade);
        }

        if (bytes != null) {
            WriteBytes(this.bluetoothGatt, this.wahooCharacteristic, bytes);
        }
    }

    /**
     * Writes an empty payload to wahooCharacteristic when present; didDiscoverServices calls it at
     * the end of discovery.
     */
    @Keep
    public void AskForWahooAnt() {
        byte[] bytes = null;
        if (wahooCharacteristic != null) {
            bytes = new byte[] {};
        }

        if (bytes != null) {
            WriteBytes(this.bluetoothGatt, this.wahooCharacteristic, bytes);
        }
    }

    /**
     * Sends a grade and resistance coefficient to the control characteristic, skipping the write
     * when not connected, without a control characteristic, in ERG mode, during calibration, or
     * when the pair equals the last one sent.
     */
    @Keep
    public void WriteGrade(float grade, float resistanceCo) {
        if (!this.isConnected) {
            return;
        }

        if (writeCharacteristic == null) {
            return;
        }

        if (this.ERGModeState) {
            return;
        }

        if (this.CalibrationState) {
            return;
        }

        // The duplicate check runs last, so a pair refused by an earlier guard is not cached and
        // goes out on a later call once those guards clear.
        if (!this.IsGradeValueUpdated(grade, resistanceCo)) {
            return;
        }
        // The encoder can return null, for example on the FTMS control point without simulation
        // support; WriteBytes then does nothing.
        byte[] bytes = GetBytesDataForCharacteristic(writeCharacteristic, grade, resistanceCo);
        WriteBytes(this.bluetoothGatt, this.writeCharacteristic, bytes);
    }

    /**
     * Sends the neutral setting, grade 0.1 with the road resistance coefficient, to the given
     * control characteristic. On the FTMS control point it sends only the byte 00 until the
     * handshake reply sets ftmsHandShaked; other types get their encoded message directly. Unlike
     * WriteGrade it has no ERG, calibration or duplicate check.
     */
    public void WriteZeroGrade(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }

        byte[] bytes = null;

        // 0.1 falls inside the ±0.2 band of GetBytesDataForCharacteristic, so it is encoded as
        // 0.2.
        float grade = 0.1f;
        float coRes = BTLEConstants.COEFF_ROAD_RESISTANCE;

        if (characteristic.getUuid().equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT)) {
            // The first call on an FTMS trainer, from the end of the read chain, sends 00, and
            // ReadFTMSControlPoint calls this again after the 00/01 reply to send the full values.
            if (ftmsHandShaked) {
                bytes = GetBytesDataForCharacteristic(characteristic, grade, coRes);
            } else {
                bytes = new byte[] { 0x00 };
            }
        } else if (characteristic.getUuid().equals(BTLEConstants.WAHOO_WRITE_CHARACTERISTIC)) {
            bytes = GetBytesDataForCharacteristic(characteristic, grade, coRes);
        } else if (characteristic.getUuid().equals(BTLEConstants.TACX_FEC_WRITE_CHARACTERISTIC)) {
            bytes = GetBytesDataForCharacteristic(characteristic, grade, coRes);
        }

        if (bytes == null) {
            return;
        }

        if (gatt == null) {
            return;
        }

        WriteBytes(gatt, characteristic, bytes);
    }

    /**
     * Sends two writes to wahooCharacteristic back to back: a fixed one-byte command, then two
     * bytes, 0x14 for a true direction or 0x15 otherwise, followed by 1 when updateDisplay is set
     * or 0. Both are skipped when the characteristic is missing.
     */
    @Keep
    public void MillGradeStep(boolean direction, boolean updateDisplay) {
        byte[] bytes = null;
        if (wahooCharacteristic != null) {
            bytes = new byte[]{
                    (byte) (0x10),
            };
        }

        if (bytes != null) {
            WriteBytes(this.bluetoothGatt, this.wahooCharacteristic, bytes);
        }

        // The second write is queued right after the first; WriteBytes does not wait for the first
        // write's completion callback.
        if (wahooCharacteristic != null) {
            bytes = new byte[2];

            if (direction) {
                bytes[0] = (byte) (0x14);
            } else {
                bytes[0] = (byte) (0x15);
            }

            if (updateDisplay) {
                bytes[1] = (byte) (0x01);
            } else {
                bytes[1] = (byte) (0x00);
            }
        }

        if (bytes != null) {
            WriteBytes(this.bluetoothGatt, this.wahooCharacteristic, bytes);
        }
    }

    /**
     * Same two-write pattern as MillGradeStep with its own fixed first command and 0x03 or 0x04
     * for the direction.
     */
    public void MillSpeedStep(boolean direction, boolean updateDisplay) {
        byte[] bytes = null;
        if (wahooCharacteristic != null) {
            bytes = new byte[]{
                    (byte) (0x01),
            };
        }

        if (bytes != null) {
            WriteBytes(this.bluetoothGatt, this.wahooCharacteristic, bytes);
        }

        if (wahooCharacteristic != null) {
            bytes = new byte[2];

            if (direction) {
                bytes[0] = (byte) (0x03);
            } else {
                bytes[0] = (byte) (0x04);
            }

            if (updateDisplay) {
                bytes[1] = (byte) (0x01);
            } else {
                bytes[1] = (byte) (0x00);
            }
        }

        if (bytes != null) {
            WriteBytes(this.bluetoothGatt, this.wahooCharacteristic, bytes);
        }
    }

    /**
     * Stores the mode even while disconnected, then resets the trainer through the control
     * characteristic: the FTMS control point and TACX_FEC_WRITE_CHARACTERISTIC get WriteZeroGrade,
     * WAHOO_WRITE_CHARACTERISTIC gets an empty payload. The same reset is sent whether ERG is
     * switched on or off.
     */
    public void SetERGModeState(boolean val) {
        this.ERGModeState = val;

        if (!this.isConnected) {
            return;
        }

        if (writeCharacteristic == null) {
            return;
        }

        if (writeCharacteristic.getUuid().equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT) || writeCharacteristic.getUuid().equals(BTLEConstants.TACX_FEC_WRITE_CHARACTERISTIC)) {
            WriteZeroGrade(this.bluetoothGatt, this.writeCharacteristic);
        } else if (writeCharacteristic.getUuid().equals(BTLEConstants.WAHOO_WRITE_CHARACTERISTIC)) {
            WriteBytes(this.bluetoothGatt, this.writeCharacteristic, new byte[0]);
        }
    }

    /**
     * Sends a target power only while connected with a client and control characteristic, and only
     * in ERG mode. The FTMS control point and WAHOO_WRITE_CHARACTERISTIC take a command byte
     * followed by the power as two bytes from GetBytes with false then true.
     */
    public void SetERGTargetPower(int power) {
        if (!this.isConnected || this.bluetoothGatt == null) {
            return;
        }

        if (writeCharacteristic == null) {
            return;
        }

        if (!this.ERGModeState) {
            return;
        }

        byte[] bytes = null;
        if (writeCharacteristic.getUuid().equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT)) {
            bytes = new byte[] { (byte) 0x05, BTLEConstants.GetBytes(power, false), BTLEConstants.GetBytes(power, true) };
        } else if (writeCharacteristic.getUuid().equals(BTLEConstants.WAHOO_WRITE_CHARACTERISTIC)) {
            bytes = new byte[] { (byte) 0x42, BTLEConstants.GetBytes(power, false), BTLEConstants.GetBytes(power, true) };
        } else if (writeCharacteristic.getUuid().equals(BTLEConstants.TACX_FEC_WRITE_CHARACTERISTIC)) {

            // FE-C target power message, checksum over the first 12 bytes
            power = power * 4;
            // The power was multiplied by 4 just above, so 200 becomes 800; bytes 0 to 9 are fixed
            // values, 10 and 11 carry the power, and 12 holds the XOR of bytes 0 to 11.
            byte[] data = new byte[13];
            data[0] = (byte) 0xA4;
            data[1] = 0x09;
            data[2] = 0x4F;
            data[3] = 0x05;
            data[4] = (byte) 0x31;
            data[5] = (byte) 0xFF;
            data[6] = (byte) 0xFF;
            data[7] = (byte) 0xFF;
            data[8] = (byte) 0xFF;
            data[9] = (byte) 0xFF;
            data[10] = BTLEConstants.GetBytes(power, false);
            data[11] = BTLEConstants.GetBytes(power, true);
            data[12] = BTLEConstants.CalculateXORCheckSum(data, 12);
            bytes = data;
        }

        if (bytes == null) {
            return;
        }

        WriteBytes(this.bluetoothGatt, this.writeCharacteristic, bytes);
    }

    /**
     * Resets calibrationData first, even when nothing can be sent, then writes the two bytes 13
     * 01, built only for the FTMS control point; other control types produce no bytes. Acceptance
     * arrives later through ReadFTMSControlPoint, which sets status 5 and the target speeds.
     */
    public void RequestSpinDown() {
        calibrationData.reset();

        if (!this.isConnected) {
            return;
        }

        if (writeCharacteristic == null) {
            return;
        }

        byte[] bytes = null;
        if (writeCharacteristic.getUuid().equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT)) {
            bytes = new byte[] { 0x13, 0x01 };
        } else if (writeCharacteristic.getUuid().equals(BTLEConstants.WAHOO_WRITE_CHARACTERISTIC)) {
        } else if (writeCharacteristic.getUuid().equals(BTLEConstants.TACX_FEC_WRITE_CHARACTERISTIC)) {
        }

        if (bytes == null) {
            return;
        }

        WriteBytes(this.bluetoothGatt, this.writeCharacteristic, bytes);
    }

    /**
     * Reports whether the fitness machine feature read advertised spin-down control; false if the
     * structure is absent.
     */
    public boolean CheckSpinDown() {
        if (fitnessMachineFeature == null) {
            return false;
        }
        return this.fitnessMachineFeature.SpinDownControlSupported;
    }

    /**
     * Sets the flag and always resets calibrationData. Turning calibration off also sends the zero
     * grade on the FTMS control point when connected; turning it on writes nothing.
     */
    public void SetCalibrationState(boolean val) {
        this.CalibrationState = val;

        calibrationData.reset();

        if (!this.CalibrationState) {
            if (!this.isConnected) {
                return;
            }

            if (writeCharacteristic == null) {
                return;
            }

            if (writeCharacteristic.getUuid().equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT)) {
                WriteZeroGrade(this.bluetoothGatt, this.writeCharacteristic);
            }
        }
    }

    /**
     * Property bit tests on getProperties(); didDiscoverServices uses them to choose what enters
     * readables and notifications, and SetNotification to choose between notify and indicate.
     */
    public boolean CanRead(BluetoothGattCharacteristic characteristic) {
        int properties = characteristic.getProperties();
        return (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    public boolean CanIndicate(BluetoothGattCharacteristic characteristic) {
        int properties = characteristic.getProperties();
        return (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }

    public boolean CanNotify(BluetoothGattCharacteristic characteristic) {
        int properties = characteristic.getProperties();
        return (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    public boolean CanWrite(BluetoothGattCharacteristic characteristic) {
        int properties = characteristic.getProperties();
        return (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
    }

    /**
     * Picks one source per metric from the capability flags and raises the summary flags. Power
     * prefers the 2AD2 source over 2A63; cadence prefers 2AD2, then 2A63, then 2A5B; speed takes
     * 2A5B only without 2A63 power, otherwise 2AD2. A metric whose branch is not entered keeps its
     * previous selectors.
     */
    void SetDevicePreference() {
        if (hasPowerFrom2A63 || hasPowerFrom2AD2) {
            hasPower = true;

            if (this.hasPowerFrom2AD2) {
                this.getPowerFrom2AD2 = true;
                this.getPowerFrom2A63 = false;
            } else if (this.hasPowerFrom2A63) {
                this.getPowerFrom2A63 = true;
                this.getPowerFrom2AD2 = false;
            }
        }
        if (hasCadenceFrom2A63 || hasCadenceFrom2A5B || hasCadenceFrom2AD2) {
            hasCadence = true;

            if (this.hasCadenceFrom2AD2) {
                this.getCadenceFrom2AD2 = true;
                this.getCadenceFrom2A63 = false;
                this.getCadenceFrom2A5B = false;
            } else if (this.hasCadenceFrom2A63) {
                this.getCadenceFrom2A63 = true;
                this.getCadenceFrom2AD2 = false;
                this.getCadenceFrom2A5B = false;
            } else if (this.hasCadenceFrom2A5B) {
                this.getCadenceFrom2A5B = true;
                this.getCadenceFrom2A63 = false;
                this.getCadenceFrom2AD2 = false;
            }
        }
        if (hasHeartFrom2A37) {
            hasHeart = true;
            if (this.hasHeartFrom2A37) {
                this.getHeartFrom2A37 = true;
            }
        }
        if (hasSpeedFrom2A5B || hasSpeedFrom2AD2) {
            hasSpeed = true;
            // Example: a device with 2A5B wheel data and 2A63 power but no 2AD2 speed enters
            // neither branch, so its speed selectors stay as they were.
            if (hasSpeedFrom2A5B && !hasPowerFrom2A63) {
                this.getSpeedFrom2A5B = true;
                this.getSpeedFrom2A63 = false;
                this.getSpeedFrom2AD2 = false;
            } else if (hasSpeedFrom2AD2) {
                this.getSpeedFrom2AD2 = true;
                this.getSpeedFrom2A5B = false;
                this.getSpeedFrom2A63 = false;
            }
        }
    }

    /**
     * Enables or disables updates on one characteristic by writing its client configuration
     * descriptor. The work is posted to the main looper with no delay, so it runs after the
     * current callback returns. Notify is preferred over indicate, characteristics with neither or
     * without the descriptor are skipped, and completion arrives through onDescriptorWrite, which
     * drives the next subscription.
     */
    public void SetNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        int TIMEOUT_INTERVAL = 0; // in milisecond
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (gatt == null) {
                return;
            }

            if (characteristic == null) {
                return;
            }

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BTLEConstants.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                return;
            }

            byte[] value;
            if (this.CanNotify(characteristic)) {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            } else if (this.CanIndicate(characteristic)) {
                value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            } else {
                return;
            }
            if (!enable) {
                value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            }

            // setCharacteristicNotification only changes local delivery; the descriptor write
            // below is what makes the device start sending.
            gatt.setCharacteristicNotification(descriptor.getCharacteristic(), enable);

            descriptor.setValue(value);
            gatt.writeDescriptor(descriptor);
        }, TIMEOUT_INTERVAL);
    }

    /**
     * Creates the GATT callback object. Android invokes these methods on a binder thread, so each
     * override re-posts its work to the activity's UI thread, and the read, write and change
     * helpers drop null characteristics, null values and unsuccessful statuses before calling the
     * did* methods.
     */
    @Keep
    private BluetoothGattCallback callbacks() {
        return new BluetoothGattCallback() {

            private void notifyChanged(BluetoothGattCharacteristic characteristic) {
                if (characteristic == null) return;

                if (characteristic.getValue() == null) return;

                didUpdateValueForCharacteristic(characteristic);
            }

            private void readCompleted(int status, BluetoothGattCharacteristic characteristic) {

                if (status != BluetoothGatt.GATT_SUCCESS) return;

                if (characteristic == null) return;

                if (characteristic.getValue() == null) return;

                didReadValueForCharacteristic(characteristic);
            }

            private void writeCompleted(int status, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {

                if (status != BluetoothGatt.GATT_SUCCESS) return;

                if (characteristic == null) return;

                if (characteristic.getValue() == null) return;

                didWriteValueForCharacteristic(gatt, characteristic, status);
            }

            // Only the connected and disconnected states are acted on; the status is passed along
            // without being checked, so a failed connection still reaches didDisconnect.
            private void connectionChanged(int newState, BluetoothGatt gatt, int status) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    didConnect(gatt, status, newState);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    didDisconnect(gatt, status, newState);
                }
            }

            private void descriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                didWriteValueForDescriptor(gatt, descriptor, status);
            }

            // Failed discovery goes to didFailToDiscoverServices, which retries or reconnects.
            private void servicesFound(int status, BluetoothGatt gatt) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    didDiscoverServices(gatt, status);
                } else {
                    didFailToDiscoverServices();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                parent.thisActivity.runOnUiThread(() -> notifyChanged(characteristic));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                parent.thisActivity.runOnUiThread(() -> readCompleted(status, characteristic));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                parent.thisActivity.runOnUiThread(() -> writeCompleted(status, characteristic, gatt));
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                parent.thisActivity.runOnUiThread(() -> connectionChanged(newState, gatt, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                parent.thisActivity.runOnUiThread(() -> descriptorWritten(gatt, descriptor, status));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                parent.thisActivity.runOnUiThread(() -> servicesFound(status, gatt));
            }
        };
    }

    /**
     * Clears the retry counter, ignores a repeated connected event while already connected,
     * records the connection, refreshes the name from the device and starts service discovery on
     * the stored client.
     */
    void didConnect(BluetoothGatt gatt, int status, int newState) {

        this.retryCount = 0;

        if (this.isConnected) {
            return;
        }

        this.isConnected = true;
        this.SetPeripheralNameOnConnect();

        if (this.bluetoothGatt != null)
            this.bluetoothGatt.discoverServices();
    }

    /**
     * Cleans up after any disconnection: resets readings and parser markers, clears the handshake
     * and both work maps, zeroes power for the roles this sensor held, and releases the client.
     * Unless Disconnect asked for it, it reconnects when Bluetooth is on and the manager is
     * scanning or this sensor is paired.
     */
    void didDisconnect(BluetoothGatt gatt, int status, int newState) {

        this.isConnected = false;
        this.ResetAllData();
        this.ftmsHandShaked = false;

        this.notifications.clear();
        this.readables.clear();

        // When this sensor holds E_PowerSource (identifiers compared with ==), power 0 is written
        // into the shared connectivityData and sent.
        if (parent.pairedList.containsKey(EDeviceTypeEnum.E_PowerSource)) {
            if (parent.pairedList.get(EDeviceTypeEnum.E_PowerSource).myPeripheralIdentifier == this.myPeripheralIdentifier) {
                HardwareValues data = this.parent.connectivityData;
                data.Power = 0;
                this.parent.ConnectivityDataCallback(data.toString());
            }
        }

        // For E_SecondaryPower a fresh HardwareValues with power 0 is sent only when the shared
        // power is not positive, so a reading already present there is left alone.
        if (parent.pairedList.containsKey(EDeviceTypeEnum.E_SecondaryPower)) {
            if (parent.pairedList.get(EDeviceTypeEnum.E_SecondaryPower).myPeripheralIdentifier == this.myPeripheralIdentifier) {
                if (parent.connectivityData.Power > 0) {
                } else {
                    HardwareValues noSecondaryPowerData = new HardwareValues();
                    noSecondaryPowerData.Power = 0;
                    this.parent.ConnectivityDataCallback(noSecondaryPowerData.toString());
                }
            }
        }

        if (this.writeCharacteristic != null) {
            writeCharacteristic = null;
        }
        if (this.wahooCharacteristic != null) {
            wahooCharacteristic = null;
        }
        // A closed client cannot be reused, so the reference is cleared and a later Connect
        // creates a new one.
        if (this.bluetoothGatt != null) {
            this.bluetoothGatt.close();
            this.bluetoothGatt = null;
        }

        if (!isDisconnectRequested) {
            if (this.parent.IsBluetoothEnabled()) {
                if (this.parent.isScanning || this.InPairedList()) {
                    this.Connect();
                }
            }
        }
    }

    /**
     * Classifies discovered services and characteristics. Service UUIDs raise power and heart
     * flags and announce roles; characteristics go into readables (feature, range and device
     * information values that can be read), the control slot, and notifications (measurement,
     * status, control point and steering values that can notify or indicate). It then subscribes
     * to one notification to start the chain and ends with AskForWahooAnt.
     */
    void didDiscoverServices(BluetoothGatt gatt, int status) {

        // With auto-connect on, the device is offered as a power source before any service is
        // checked.
        if (parent.autoConnect) {
            parent.SendConnectCallback(EDeviceTypeEnum.E_PowerSource, this.myPeripheralIdentifier);
        }

        //Check Services
        List<BluetoothGattService> services = gatt.getServices();
        for (BluetoothGattService service : services) {

            // Cycling power and fitness machine services both make the device a candidate for the
            // primary and secondary power roles.
            if (service.getUuid().equals(BTLEConstants.SERVICE_CYCLING_POWER)) {
                hasPowerFrom2A63 = true;

                this.SetDevicePreference();
                parent.SendConnectCallback(EDeviceTypeEnum.E_PowerSource, this.myPeripheralIdentifier);
                parent.SendConnectCallback(EDeviceTypeEnum.E_SecondaryPower, this.myPeripheralIdentifier);
            } else if (service.getUuid().equals(BTLEConstants.SERVICE_FITNESS_MACHINE)) {
                hasPowerFrom2AD2 = true;

                this.SetDevicePreference();
                parent.SendConnectCallback(EDeviceTypeEnum.E_PowerSource, this.myPeripheralIdentifier);
                parent.SendConnectCallback(EDeviceTypeEnum.E_SecondaryPower, this.myPeripheralIdentifier);
            }

            if (service.getUuid().equals(BTLEConstants.SERVICE_HEART_RATE)) {
                hasHeartFrom2A37 = true;

                this.SetDevicePreference();
                parent.SendConnectCallback(EDeviceTypeEnum.E_HeartRate, this.myPeripheralIdentifier);
            }

            //Check Characteristics of all Services
            for (BluetoothGattService gattService : services) {
                // This loop over all services runs inside the per-service loop, so every
                // characteristic is visited once per service; the containsKey guards keep each one
                // in readables and notifications only once.
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {

                    UUID uuid = characteristic.getUuid();

                    if (uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_FEATURE)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_CYCLING_POWER_FEATURE)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_CSC_FEATURE)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_RESISTANCE_RANGE)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_POWER_RANGE)

                            || uuid.equals(BTLEConstants.CHARACTERISTIC_MANUFACTURER_NAME_STRING)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_MODEL_NUMBER_STRING)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_SERIAL_NUMBER_STRING)
                            || uuid.toString().equals("")
                    ) {
                        if (!readables.containsKey(characteristic)) {
                            if (CanRead(characteristic)) {
                                readables.put(characteristic, 0);
                            }
                        }
                    }
                    // Any of the three control characteristics marks the device controllable. The
                    // FTMS control point always takes writeCharacteristic, the other two take it
                    // only while it is still null, so the first one met is kept unless a control
                    // point appears.
                    if (uuid.equals(BTLEConstants.TACX_FEC_WRITE_CHARACTERISTIC)
                            || uuid.equals(BTLEConstants.WAHOO_WRITE_CHARACTERISTIC)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT)) {
                        hasControllable = true;
                        if (uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT))
                            writeCharacteristic = characteristic;
                        else {
                            if (writeCharacteristic == null) {
                                if (uuid.equals(BTLEConstants.TACX_FEC_WRITE_CHARACTERISTIC)) {
                                    writeCharacteristic = characteristic;
                                } else if (writeCharacteristic == null) {
                                    writeCharacteristic = characteristic;
                                }
                            }
                        }

                        // Controllable devices with cycling power are offered for E_Controllable
                        // here, once per matching characteristic visit.
                        if (hasPowerFrom2A63) {
                            if (hasControllable) {
                                parent.SendConnectCallback(EDeviceTypeEnum.E_Controllable, this.myPeripheralIdentifier);
                            }
                        }
                    }

                    if (uuid.toString().equals("")) {
                        wahooCharacteristic = characteristic;
                        notifications.put(characteristic, 0);
                    }

                    if (uuid.toString().equals("")) {
                        wahooCharacteristic = characteristic;
                        notifications.put(characteristic, 0);
                    }

                    if (uuid.equals(BTLEConstants.TACX_FEC_READ_CHARACTERISTIC)
                            || uuid.equals(BTLEConstants.TACX_FEC_WRITE_CHARACTERISTIC)
                            || uuid.equals(BTLEConstants.WAHOO_WRITE_CHARACTERISTIC)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_STATUS)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_INDOOR_BIKE_DATA)

                            || uuid.equals(BTLEConstants.CHARACTERISTIC_CYCLING_POWER_MEASUREMENT)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_CSC_MEASURMENT)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_HEART_RATE_MEASURMENT)

                            || uuid.equals(BTLEConstants.CHARACTERISTIC_STEER_MODE_DATA)
                            || uuid.equals(BTLEConstants.CHARACTERISITC_JETBLACK_ANGLE)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_STERZO_ANGLE)

                            || uuid.equals(BTLEConstants.CHARACTERISTIC_RSC_MESAURMENT)
                            || uuid.equals(BTLEConstants.CHARACTERISTIC_TREADMILL_DATA)
                    ) {
                        if (!notifications.containsKey(characteristic)) {
                            if (CanNotify(characteristic) || CanIndicate(characteristic)) {
                                // A steering characteristic creates the steering handler and tells
                                // the parent that steering input exists, starting straight. For
                                // CHARACTERISTIC_STERZO_ANGLE this happens only while no handler
                                // exists; the other two replace any existing handler.
                                if (uuid.equals(BTLEConstants.CHARACTERISTIC_STEER_MODE_DATA)
                                        || uuid.equals(BTLEConstants.CHARACTERISITC_JETBLACK_ANGLE)
                                        || (uuid.equals(BTLEConstants.CHARACTERISTIC_STERZO_ANGLE) && this.sensorSteerModeData == null)) {
                                    this.sensorSteerModeData = new SteerModeDataHandler();
                                    SteerData steerData = new SteerData();
                                    steerData.isIndicatingSteerFound = true;
                                    steerData.SteerDirection = SteerDirectionStatus.DIR_STRAIGHT;
                                    parent.onSteerModeInput(steerData.toString());
                                    parent.isSteerModeAvailable = true;
                                }
                                notifications.put(characteristic, 0);
                            }
                        }
                    }
                }
            }
        }

        // Only the first entry in HashMap iteration order is subscribed here; each completed
        // descriptor write then starts the next pending one, since an Android GATT client runs one
        // such operation at a time.
        if (notifications.size() > 0) {
            BluetoothGattCharacteristic cha = notifications.keySet().toArray(new BluetoothGattCharacteristic[0])[0];
            this.SetNotification(gatt, cha, true);
        }

        AskForWahooAnt();
    }

    /**
     * Counts the failure and retries discovery on the same client while the count is at most
     * MAX_RECONNECT_TRY; with a limit of 3, failures 1 to 3 retry and the 4th resets the counter.
     * Then, when Bluetooth is on and this sensor is paired, the client is closed and Connect
     * starts over; unpaired sensors stay disconnected.
     */
    void didFailToDiscoverServices() {
        isConnected = false;
        retryCount++;
        if (retryCount > BTLEConstants.MAX_RECONNECT_TRY) {

            retryCount = 0;

            boolean SensorFound = false;
            for (Map.Entry<EDeviceTypeEnum, Sensor> entry : parent.pairedList.entrySet()) {
                if (entry.getValue().myPeripheralIdentifier.equals(this.myPeripheralIdentifier)) {
                    SensorFound = true;
                    break;
                }
            }

            if (this.parent.IsBluetoothEnabled()) {
                if (SensorFound) {
                    if (this.bluetoothGatt != null) {
                        this.bluetoothGatt.close();
                    }
                    this.Connect();
                }
            }
        } else {
            this.bluetoothGatt.discoverServices();
        }
    }

    /**
     * Applies one read result, then continues the read chain. Feature reads set capability flags
     * and re-run SetDevicePreference; range reads fill the range structures when the hex text is
     * long enough; device strings are decoded as UTF-8 only while still empty and rebuild the
     * name.
     */
    void didReadValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The value is cloned before use; an empty value ends handling here.
        byte[] rawData = characteristic.getValue().clone();
        if (rawData.length <= 0) {
            return;
        }

        UUID uuid = characteristic.getUuid();
        String hexData = BTLEConstants.BytesToHex(rawData);

        if (uuid.equals(BTLEConstants.CHARACTERISTIC_CYCLING_POWER_FEATURE)) {
            this.cyclingPowerFeature.ReadCyclingPowerFeature(hexData);
            hasPowerFrom2A63 = true;
            hasSpeedFrom2A63 = this.cyclingPowerFeature.WheelRevolutionDataSupported;
            hasCadenceFrom2A63 = this.cyclingPowerFeature.CrankRevolutionDataSupported;

            this.SetDevicePreference();
        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_CSC_FEATURE)) {
            this.cscFeature.ReadCSCFeature(hexData);
            hasSpeedFrom2A5B = this.cscFeature.WheelRevolutionDataSupported;
            hasCadenceFrom2A5B = this.cscFeature.CrankRevolutionDataSupported;

            this.SetDevicePreference();
        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_FEATURE)) {
            this.fitnessMachineFeature.ReadIndoorBykeDataFeature(hexData);
            hasPowerFrom2AD2 = this.fitnessMachineFeature.PowerMeasurementSupported;
            hasCadenceFrom2AD2 = this.fitnessMachineFeature.CadenceSupported;
            hasSpeedFrom2AD2 = this.fitnessMachineFeature.AverageSpeedSupported;

            this.SetDevicePreference();
        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_RESISTANCE_RANGE)) {
            if (hexData.length() >= 4) {
                // Resistance values are 16-bit fields multiplied by 0.1 and truncated, so a
                // decoded 1000 stores 100; the power range below is stored unscaled, and each
                // field is read only if the hex text reaches its end.
                this.fitnessMachineResistanceRange.minResistance = (int) (0.1f * BTLEConstants.GetDecimalFromHex(hexData.substring(0, 4)));
            }
            if (hexData.length() >= 8) {
                this.fitnessMachineResistanceRange.maxResistance = (int) (0.1f * BTLEConstants.GetDecimalFromHex(hexData.substring(4, 8)));
            }
            if (hexData.length() >= 12) {
                this.fitnessMachineResistanceRange.incrementResistance = (int) (0.1f * BTLEConstants.GetDecimalFromHex(hexData.substring(8, 12)));
            }
        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_POWER_RANGE)) {
            if (hexData.length() >= 4) {
                this.fitnessMachinePowerRange.minPower = (int) BTLEConstants.GetDecimalFromHex(hexData.substring(0, 4));
            }
            if (hexData.length() >= 8) {
                this.fitnessMachinePowerRange.maxPower = (int) BTLEConstants.GetDecimalFromHex(hexData.substring(4, 8));
            }
        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
            if (manufactureNameString.length() <= 0) {
                manufactureNameString = new String(rawData, Charset.forName("UTF-8"));

                this.SetPeripheralNameOnUpdateValue();
            }
        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_MODEL_NUMBER_STRING)) {
            if (modelNumberString.length() <= 0) {
                modelNumberString = new String(rawData, Charset.forName("UTF-8"));

                this.SetPeripheralNameOnUpdateValue();
            }
        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_SERIAL_NUMBER_STRING)) {
            if (serialNumberString.length() <= 0) {
                serialNumberString = new String(rawData, Charset.forName("UTF-8"));

                this.SetPeripheralNameOnUpdateValue();
            }
        }

        // Marks this read done and reads the next pending characteristic in HashMap order. When
        // none is pending, setup is complete and the zero grade is sent, which on an FTMS control
        // point is the single handshake byte.
        if (readables.containsKey(characteristic)) {
            readables.put(characteristic, 1);
            boolean isPassed = true;
            if (readables.size() > 0) {
                for (Map.Entry<BluetoothGattCharacteristic, Integer> entry : readables.entrySet()) {
                    BluetoothGattCharacteristic cha = entry.getKey();
                    if (entry.getValue() == 0) {
                        isPassed = false;
                        bluetoothGatt.readCharacteristic(cha);
                        break;
                    }
                }
            }

            if (isPassed) {
                if (writeCharacteristic != null) {
                    WriteZeroGrade(bluetoothGatt, writeCharacteristic);
                }
            }
        }
    }

    void didWriteValueForCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * Routes each notification or indication by UUID to its parser as hex text. Most branches need
     * a minimum length, 8 hex characters for steer mode, cycling power, treadmill and running data
     * and 4 for bike data and the other two steering sources; CSC, heart rate, status and control
     * point packets pass at any non-empty length.
     */
    void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] rawData = characteristic.getValue().clone();
        if (rawData.length <= 0) {
            return;
        }

        UUID uuid = characteristic.getUuid();
        String hexData = BTLEConstants.BytesToHex(rawData);

        if (uuid.toString().equals("")) {
            if (hexData.length() == 12) {
                parent.onWahooANTCallback(hexData.substring(hexData.length() - 4));
            }
        }

        if (uuid.equals(BTLEConstants.CHARACTERISTIC_STERZO_ANGLE) && hexData.length() >= 4) {
            this.ReadSterzoSteering(hexData);
        } else if (uuid.equals(BTLEConstants.CHARACTERISITC_JETBLACK_ANGLE) && hexData.length() >= 4) {
            this.ReadJetBlackSteering(hexData);
        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_STEER_MODE_DATA) && hexData.length() >= 8) {
            this.ReadSteering(hexData);
        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_CYCLING_POWER_MEASUREMENT) && hexData.length() >= 8) {
            this.ReadCyclingPowerMeasurement(hexData);

        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_CSC_MEASURMENT)) {
            this.ReadCSCMeasurement(hexData);
        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_HEART_RATE_MEASURMENT)) {

            this.ReadHRMeasurement(hexData);

        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_INDOOR_BIKE_DATA) && hexData.length() >= 4) {

            this.ReadFTMSBikeData(hexData);

        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_STATUS)) {

            this.ReadFTMSStatus(hexData);

        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT)) {
            this.ReadFTMSControlPoint(hexData);
        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_TREADMILL_DATA) && hexData.length() >= 8) {

            this.ReadTreadmillData(hexData);
        } else if (uuid.equals(BTLEConstants.CHARACTERISTIC_RSC_MESAURMENT) && hexData.length() >= 8) {
            this.ReadRSCMeasurement(hexData);
        }
    }

    /**
     * Announces the E_Steering role on the first packet after a reset and forwards each packet to
     * the steering handler when discovery created one.
     */
    private void ReadSteering(String rawData) {
        if (!IsSteeringFlagRead) {
            IsSteeringFlagRead = true;
            parent.SendConnectCallback(EDeviceTypeEnum.E_Steering, this.myPeripheralIdentifier);
        }

        if (sensorSteerModeData != null) {
            sensorSteerModeData.handleSteering(rawData);
        }
    }

    /**
     * Same pattern as ReadSteering, handing packets to handleJetBlackSteering.
     */
    private void ReadJetBlackSteering(String rawData) {
        if (!IsSteeringFlagRead) {
            IsSteeringFlagRead = true;
            parent.SendConnectCallback(EDeviceTypeEnum.E_Steering, this.myPeripheralIdentifier);
        }

        if (sensorSteerModeData != null) {
            sensorSteerModeData.handleJetBlackSteering(rawData);
        }
    }

    /**
     * Same pattern as ReadSteering, handing packets to handleSterzoSteering.
     */
    private void ReadSterzoSteering(String rawData) {
        if (!IsSteeringFlagRead) {
            IsSteeringFlagRead = true;
            parent.SendConnectCallback(EDeviceTypeEnum.E_Steering, this.myPeripheralIdentifier);
        }

        if (sensorSteerModeData != null) {
            sensorSteerModeData.handleSterzoSteering(rawData);
        }
    }

    /**
     * Continues the subscription chain: marks the written descriptor's characteristic done,
     * subscribes the next pending one in HashMap order, and once all are done starts the read
     * chain with the first readable. Descriptor writes for characteristics outside notifications
     * are ignored.
     */
    @Keep
    public void didWriteValueForDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (notifications.containsKey(descriptor.getCharacteristic())) {
            notifications.put(descriptor.getCharacteristic(), 1);
            boolean isPassed = true;
            if (notifications.size() > 0) {
                for (Map.Entry<BluetoothGattCharacteristic, Integer> entry : notifications.entrySet()) {
                    if (entry.getValue() == 0) {
                        BluetoothGattCharacteristic cha = entry.getKey();

                        isPassed = false;
                        this.SetNotification(gatt, cha, true);

                        break;
                    }
                }
            }
            // With no readables the chain ends here, and no zero grade is sent from the read path.
            if (isPassed) {
                if (readables.size() > 0) {
                    BluetoothGattCharacteristic cha = readables.keySet().toArray(new BluetoothGattCharacteristic[0])[0];
                    bluetoothGatt.readCharacteristic(cha);
                }
            }
        }
    }
}
