/*
 * Drives Bluetooth LE fitness sensors for a game host. The host calls in through the @Keep methods
 * and hears back through the static native callbacks. StartScan and StartScanningAll run a
 * filtered BLE scan, and the scan callback turns the results into display names in scannedList.
 * ConnectDevice and PairDevice turn a chosen address into a Sensor in deviceList and give it one
 * or more roles in pairedList, while a saved list from LoadSaveFile lets OnInitialized and
 * SendConnectCallbackAuto reconnect known devices without a scan. Getters and setters act on
 * whichever Sensor holds a role, and UnpairDevice disconnects a Sensor only when no related role
 * still uses it. Two Timers and a broadcast receiver for adapter state hand their work to the UI
 * thread with runOnUiThread, as the scan callback does.
 */
package com.velnerex.whooshgame;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.velnerex.whooshgame.BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT;
import static com.velnerex.whooshgame.BTLEConstants.MAX_USER_NO_RESPONSE_TIME;
import static com.velnerex.whooshgame.BTLEConstants.SERVICE_CYCLING_POWER;
import static com.velnerex.whooshgame.BTLEConstants.SERVICE_CYCLING_SPEED_CADENCE;
import static com.velnerex.whooshgame.BTLEConstants.SERVICE_ELITE_STERZO_SMART;
import static com.velnerex.whooshgame.BTLEConstants.SERVICE_FITNESS_MACHINE;
import static com.velnerex.whooshgame.BTLEConstants.SERVICE_HEART_RATE;
import static com.velnerex.whooshgame.BTLEConstants.SERVICE_RUNNING_ASSAULT;
import static com.velnerex.whooshgame.BTLEConstants.SERVICE_RUNNING_SPEED_CADENCE;
import static com.velnerex.whooshgame.BTLEConstants.SERVICE_SMART_STEER_BLOCK;
import static com.velnerex.whooshgame.BTLEConstants.TACX_FEC_WRITE_CHARACTERISTIC;
import static com.velnerex.whooshgame.BTLEConstants.WAHOO_WRITE_CHARACTERISTIC;

/**
* BTLEManager
* main Bluetooth Controller
*/
@Keep
public class BTLEManager
{
    // INTERFACE (from Application)
    public boolean         isWidgetInitialized;
    /**
     * autoConnect marks that a saved list was loaded, and each per-type flag means that saved role
     * is still waiting to be paired. SendConnectCallbackAuto clears a type's flag once that role
     * is paired. ConnectDevice, StopScanningAll and DisconnectOnExit clear all of them, which ends
     * any pending automatic pairing.
     */
    public boolean         autoConnect, autoConnectPower, autoConnectCadence, autoConnectControllable;
    public boolean         autoConnectHeart, autoConnectSpeedSensor, autoConnectSecondaryPower;
    /**
     * lostfocus makes the two focus handlers act once per change: each runs only when the flag
     * holds the opposite value, and then flips it.
     */
    public boolean         lostfocus;

    // BLUETOOTH
    private static BluetoothManager mBluetoothManager;
    /**
     * Read once when the class loads and shared by every instance. The scanner lookup, the enable
     * calls and all adapter state checks go through it.
     */
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The platform hands out no LE scanner while the adapter is off, so didUpdateState(true)
     * fetches it again when it is still null.
     */
    private BluetoothLeScanner      mBluetoothLeScanner;
    /**
     * Holds the callback of the most recent startScan. stopScan needs this same object, and
     * StartScanningAll replaces it only when isScanning shows no scan is running.
     */
    private ScanCallback            mScanCallback;

    // ANDROID
    private static LocationManager  mLocationManager;
    /**
     * Created in the constructor and registered on the application context for adapter state
     * changes; DisconnectOnExit unregisters it.
     */
    private BroadcastReceiver       myReceiver;
    /**
     * Used for permission requests, system services and runOnUiThread, through which every scan,
     * receiver and timer callback in this class runs.
     */
    public  Activity                thisActivity;
    private Context                 thisContext;
    private String                  thisGUID;

    // SCANNING
    public ConcurrentHashMap<String, String>           scannedList = new ConcurrentHashMap<String, String>();
    /**
     * Saved devices by role, filled by LoadSaveFile. Only power, cadence, controllable, heart rate
     * and secondary power entries are ever stored.
     */
    public  HashMap<EDeviceTypeEnum, DeviceInformation>autoConnectDeviceList = new HashMap<EDeviceTypeEnum, DeviceInformation>();
    /**
     * The role the current scan is for. It selects the scan filters, the scan callback's match
     * rules and the fallback name prefix. GetAllScannedDevices returns nothing while it is
     * E_DeviceTypeNone, which StopScanningAll and the adapter turning off set.
     */
    private EDeviceTypeEnum                            scanDeviceType = EDeviceTypeEnum.E_DeviceTypeNone;
    /**
     * Every branch that scans, pairs or unpairs is gated on ScanOnly. The constructor sets that
     * value, and nothing in this class changes it.
     */
    public  EScanMechanism                             scanMechanism;
    /**
     * Addresses kept out of scannedList for the current scan, even when another service in the
     * same advertisement matches. StartScan clears it in ScanOnly mode.
     */
    private ArrayList<String>                          toBeRemoved = new ArrayList<String>();


    // TIMERS
    private Timer timer, scanTimer;

    // DEVICES
    public  HashMap<EDeviceTypeEnum, Sensor>           pairedList = new HashMap<EDeviceTypeEnum, Sensor>();
    /**
     * Every Sensor object created here. Each add site checks SensorExists or GetSensor first, so
     * one identifier maps to one Sensor in the list. Entries stay until DisconnectOnExit clears
     * the list.
     */
    public  ArrayList<Sensor>                          deviceList = new ArrayList<Sensor>();

    // OTHER
    public ArrayList<String>        TrainerList      = new ArrayList<String>();
    public HardwareValues           connectivityData = new HardwareValues();
    /**
     * isScanning stops StartScanningAll from issuing a second startScan; StopScanningAll and
     * didUpdateState(false) reset it. firstScan is set false when scanning stops and true again by
     * DisconnectOnExit.
     */
    public boolean                  firstScan        = true, isScanning = false;
    static public boolean           isSteerModeAvailable = false;
    /**
     * Points to the most recently constructed manager. GetBTLEManager returns it, and Sensors
     * built in this class are handed it.
     */
    private static BTLEManager      mBTLEManager;                   // Static

    /******************     Basics     ***********************************************************************/

    // Constructor
    @Keep public BTLEManager( Activity pActivity, String pGUID)
    {
        // The static instance is replaced on every construction, so GetBTLEManager returns the
        // latest manager.
        mBTLEManager        = this;
        thisActivity        = pActivity;
        thisGUID            = pGUID;
        thisContext         = pActivity.getApplicationContext();
        scanMechanism       = EScanMechanism.ScanOnly;
        mBluetoothManager   = (BluetoothManager) thisActivity.getSystemService( Context.BLUETOOTH_SERVICE);
        mLocationManager    = (LocationManager) thisActivity.getSystemService( Context.LOCATION_SERVICE);
        // This uses the adapter read at class load. If Bluetooth is off at this point, the scanner
        // stays null until didUpdateState(true) fetches it.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        myReceiver          = GetBroadcastReceiver();

        // ANDROID ONLY - Listen for change in Bluetooth
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction( BluetoothAdapter.ACTION_STATE_CHANGED);
        // With ACTION_STATE_CHANGED the manager can reset sensors when the adapter goes off and
        // reconnect paired roles when it comes back, both through didUpdateState.
        thisContext.registerReceiver( myReceiver, theFilter);
    }

    // This returns a single static instance of this object
    static public BTLEManager GetBTLEManager()
    {
        // Null until the first manager is constructed.
        return mBTLEManager;
    }

    // This is our standard BroadcastReceiver for Bluetooth state change callbacks
    private BroadcastReceiver GetBroadcastReceiver()
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context pContext, final Intent pIntent)
            {
                // The work is posted with runOnUiThread, so it runs on the same thread as the scan
                // and timer callbacks that change deviceList and pairedList.
                thisActivity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (pIntent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                        {
                            // ERROR is the default when the extra is missing. It matches no case,
                            // so such a broadcast is ignored, as is STATE_TURNING_ON.
                            final int theState = pIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                            switch (theState)
                            {
                                case BluetoothAdapter.STATE_OFF:
                                    didUpdateState( false);
                                    break;

                                case BluetoothAdapter.STATE_TURNING_OFF:
                                    // While the adapter is turning off, each connected sensor in
                                    // deviceList is force-disconnected once. A paired sensor is
                                    // handled inside the pairedList loop, which then breaks, and
                                    // canIgnore stops the branch below from disconnecting it a
                                    // second time.
                                    if( deviceList.size() > 0)
                                    {
                                        for( Sensor theSensor : deviceList)
                                        {
                                            boolean canIgnore = false;
                                            if( pairedList.size() > 0)
                                            {
                                                for (Map.Entry<EDeviceTypeEnum, Sensor> singlePair : pairedList.entrySet())
                                                {
                                                    if (singlePair.getValue().myPeripheralIdentifier.equals(theSensor.myPeripheralIdentifier))
                                                    {
                                                        canIgnore = true;
                                                        if (theSensor.isConnected)
                                                        {
                                                            theSensor.ForceDisconnect();
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!canIgnore)
                                            {
                                                if (theSensor.isConnected)
                                                {
                                                    theSensor.ForceDisconnect();
                                                }
                                            }
                                        }
                                    }
                                    break;

                                case BluetoothAdapter.STATE_ON:
                                    didUpdateState(true);
                                    break;
                            }
                        }
                    }});
            }
        };
    }

    // Testing - Print a BTLE Message
    static public void Log( String pMessage)
    {
        BTLEConstants.Log( "BTLEManager:: " + pMessage);
    }

    // Collects scan results whose services match the current scan type
    private ScanCallback getScanCallback()
    {
        return new ScanCallback()
        {
            @Override
            public void onScanResult( int pCallbackType, final ScanResult pScanResult)
            {
                super.onScanResult(pCallbackType, pScanResult);

                // Handle the result on the UI thread
                thisActivity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // This device found check each service to see match
                        if (pScanResult!=null && pScanResult.getDevice()!=null)
                        {
                            // A device that advertises no service UUIDs gives a null list and is
                            // skipped.
                            List<ParcelUuid> theUUIDs = pScanResult.getScanRecord().getServiceUuids();
                            if (theUUIDs!=null )
                            {
                                for (ParcelUuid theSingleUUID : theUUIDs)
                                {
                                    // Cycling power devices are hidden from a treadmill scan
                                    if (theSingleUUID.getUuid().equals(SERVICE_CYCLING_POWER) && scanDeviceType == EDeviceTypeEnum.E_Treadmill )
                                    {
                                        // The address goes into toBeRemoved, but the loop goes on.
                                        // A later service of the same advertisement can still
                                        // match a treadmill scan, and the final scannedList check
                                        // keeps this address out whichever service matched.
                                        String theUUID = pScanResult.getDevice().getAddress();
                                        if (!toBeRemoved.contains(theUUID))
                                        {
                                            toBeRemoved.add( theUUID);
                                        }
                                    }

                                    // A result passes when one of its services fits the current
                                    // scan type. SERVICE_RUNNING_ASSAULT and
                                    // SERVICE_FITNESS_MACHINE pass for every type, which is how an
                                    // E_Controllable scan, which has no filters of its own, finds
                                    // devices. Example: a heart rate strap passes an E_HeartRate
                                    // scan on SERVICE_HEART_RATE but fails every test in an
                                    // E_Cadence scan.
                                    if (((theSingleUUID.getUuid().equals(SERVICE_CYCLING_POWER) || theSingleUUID.getUuid().equals(SERVICE_FITNESS_MACHINE)) &&
                                            (scanDeviceType == EDeviceTypeEnum.E_PowerSource || scanDeviceType == EDeviceTypeEnum.E_SecondaryPower)) ||
                                            (theSingleUUID.getUuid().equals(SERVICE_CYCLING_SPEED_CADENCE ) && scanDeviceType == EDeviceTypeEnum.E_Cadence) ||
                                            (theSingleUUID.getUuid().equals( SERVICE_HEART_RATE) && scanDeviceType == EDeviceTypeEnum.E_HeartRate) ||
                                            theSingleUUID.getUuid().equals(SERVICE_RUNNING_ASSAULT) ||
                                            theSingleUUID.getUuid().equals(SERVICE_FITNESS_MACHINE) ||
                                            (theSingleUUID.getUuid().equals( SERVICE_RUNNING_SPEED_CADENCE) && scanDeviceType == EDeviceTypeEnum.E_Treadmill) ||
                                            (theSingleUUID.getUuid().equals( SERVICE_RUNNING_SPEED_CADENCE) && scanDeviceType == EDeviceTypeEnum.E_RunSpeedSensor) ||
                                            (theSingleUUID.getUuid().equals( SERVICE_CYCLING_SPEED_CADENCE) && scanDeviceType == EDeviceTypeEnum.E_CycleSpeedSensor) ||
                                            ((theSingleUUID.getUuid().equals(SERVICE_SMART_STEER_BLOCK) || theSingleUUID.getUuid().equals(SERVICE_ELITE_STERZO_SMART)) && scanDeviceType == EDeviceTypeEnum.E_Steering))
                                    {
                                        // Names are recorded only in ScanOnly mode; in any other
                                        // mode a matching result is dropped.
                                        if( scanMechanism == EScanMechanism.ScanOnly)
                                        {
                                            // As we pass the filters, make a name from BTLE or from the device type
                                            String theUUID = pScanResult.getDevice().getAddress();
                                            String theName;
                                            // Without an advertised name, the name is the type's
                                            // prefix plus the first four characters of the
                                            // address. Example: address 12:34:56:78:9A:BC in an
                                            // E_HeartRate scan becomes HR-12:3. E_CycleSpeedSensor
                                            // has no case of its own and gets the DEVICE- prefix.
                                            if( pScanResult.getDevice().getName() == null || pScanResult.getDevice().getName().isEmpty())
                                            {
                                                switch (scanDeviceType)
                                                {
                                                    case E_PowerSource:
                                                    case E_SecondaryPower:

                                                        theName = "POWER-".concat(pScanResult.getDevice().getAddress().substring(0, 4));
                                                        break;

                                                    case E_Controllable:

                                                        theName = "CONTROL-".concat(pScanResult.getDevice().getAddress().substring(0, 4));
                                                        break;

                                                    case E_Cadence:

                                                        theName = "RPM-".concat(pScanResult.getDevice().getAddress().substring(0, 4));
                                                        break;

                                                    case E_RunSpeedSensor:

                                                        theName = "SPEED-".concat(pScanResult.getDevice().getAddress().substring(0, 4));
                                                        break;

                                                    case E_HeartRate:

                                                        theName = "HR-".concat(pScanResult.getDevice().getAddress().substring(0, 4));
                                                        break;

                                                    case E_Treadmill:

                                                        theName = "TREADMILL-".concat(pScanResult.getDevice().getAddress().substring(0, 4));
                                                        break;

                                                    case E_Steering:

                                                        theName = "STEER-".concat(pScanResult.getDevice().getAddress().substring(0, 4));
                                                        break;

                                                    default:

                                                        theName = "DEVICE-".concat(pScanResult.getDevice().getAddress().substring(0, 4));
                                                        break;

                                                }
                                            }
                                            else
                                            {
                                                theName = pScanResult.getDevice().getName();
                                                Pattern pattern = Pattern.compile("\\d");
                                                Matcher matcher = pattern.matcher(theName);

                                                // A name without any digit gets a space and the
                                                // first four address characters appended, which sets
                                                // apart devices that share a plain name. Example:
                                                // Trainer at 12:34:56:78:9A:BC becomes Trainer 12:3,
                                                // while Trainer2 is kept as it is.
                                                if( !matcher.find())
                                                {
                                                    theName = theName.concat( " ".concat(pScanResult.getDevice().getAddress().substring(0, 4)));
                                                }
                                            }

                                            // The first name seen for an address is kept, and
                                            // later results do not overwrite it. Addresses in
                                            // toBeRemoved never enter.
                                            if( !scannedList.containsKey( theUUID) && !toBeRemoved.contains( theUUID))
                                            {
                                                scannedList.put( theUUID, theName);
                                            }
                                        }
                                        // Only the first matching service of an advertisement is
                                        // processed.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    /******************     Community     ******************************************************************/

    // Returns list and all call backs
    @Keep public static native void onConnectSuccessOrFailCallbackDelegate( int pDeviceType, int pSuccessOrFail, String pDeviceInformation, int pFailType);
    /**
     * These callbacks, like onConnectSuccessOrFailCallbackDelegate above, are implemented in
     * native code. Device types, outcomes and fail types travel as enum ordinals, so reordering
     * the constants of those enums changes what the native side receives.
     */
    @Keep public static native void onDisconnectSuccessOrFailCallbackDelegate( int pDeviceType, int pSuccessOrFail);
    @Keep public static native void onSteerModeInput( String pSteerModeData);
    @Keep public static native void onWahooANTCallback( String pSerialNum );

    /**
     * Returns true only when the adapter is on and the runtime Bluetooth permissions for the OS
     * level are granted. Below Android 12 that is BLUETOOTH; from Android 12 on it is
     * BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT. Granted permissions with the
     * adapter off still give false.
     */
    @Keep public boolean CheckBluetoothPermission()
    {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            if( IsBluetoothEnabled() && thisContext.checkSelfPermission(Manifest.permission.BLUETOOTH )==PackageManager.PERMISSION_GRANTED)
            {
                Log( "CheckBluetoothPermission - PERMISSION_GRANTED - Build CODE S");
                return true;
            }
            Log( "CheckBluetoothPermission - PERMISSION_DENIED - Build CODE S");
            return false;
        }
        else
        {
            if( IsBluetoothEnabled() &&
                    thisContext.checkSelfPermission( Manifest.permission.BLUETOOTH_SCAN)==PackageManager.PERMISSION_GRANTED &&
                    thisContext.checkSelfPermission( Manifest.permission.BLUETOOTH_ADVERTISE)==PackageManager.PERMISSION_GRANTED &&
                    thisContext.checkSelfPermission( Manifest.permission.BLUETOOTH_CONNECT)==PackageManager.PERMISSION_GRANTED)
            {
                Log( "CheckBluetoothPermission - PERMISSION_GRANTED");
                return true;
            }
            Log( "CheckBluetoothPermission - PERMISSION_DENIED");
            return false;
        }
    }

    // Asks the paired power source for its Wahoo ANT state
    @Keep public void CheckControlViaAnt()
    {

        Log( "CheckControlViaAnt got called from GAME //// wahooANT" );

        // Nothing happens unless a valid, connected sensor holds E_PowerSource and has a Wahoo
        // characteristic. In that case the sensor's own AskForWahooAnt sends the request.
        if (this.pairedList.containsKey(EDeviceTypeEnum.E_PowerSource))
        {
            
            Log( "CheckControlViaAnt pairedlist contains powersource //// wahooANT" );
            Sensor powerSensor = this.pairedList.get(EDeviceTypeEnum.E_PowerSource);

            if (this.IsSensorValid(powerSensor))
            {

                Log( "CheckControlViaAnt sensor is valid //// wahooANT" );
                if (powerSensor.isConnected && powerSensor.wahooCharacteristic != null)
                {
                    

                    Log( "CheckControlViaAnt sensor is connected and wahoo is not null //// wahooANT" );
                    powerSensor.AskForWahooAnt();
                    
                }                
            }
        }
    }    

    /**
     * Reports whether the controllable role can take ERG commands. A fitness machine control point
     * counts only when its feature flags allow a power target. TACX_FEC_WRITE_CHARACTERISTIC and
     * WAHOO_WRITE_CHARACTERISTIC count without a feature check. Any other write characteristic, or
     * none, gives false.
     */
    @Keep public boolean CheckERGMode()
    {
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);

            if( this.IsSensorValid( mSensor) && mSensor.isConnected)
            {
                if (mSensor.writeCharacteristic != null)
                {
                    UUID characteristicUUID = mSensor.writeCharacteristic.getUuid();

                    if (characteristicUUID.equals(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT))
                    {
                        if (mSensor.fitnessMachineFeature.PowerTargetSettingSupported == true)
                        {                            
                            return true;
                        }
                    }
                    else if (characteristicUUID.equals(TACX_FEC_WRITE_CHARACTERISTIC))
                    {                            
                        return true;
                    }
                    else if (characteristicUUID.equals(WAHOO_WRITE_CHARACTERISTIC))
                    {                            
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Needs both location services on and ACCESS_FINE_LOCATION granted. StartScan,
     * StartScanningAll and StopScanningAll all depend on it, so with location off no scan starts
     * here and none is stopped.
     */
    @Keep public boolean CheckLocationPermission()
    {
        if( IsLocationEnabled() && thisContext.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)
        {
            Log( "CheckLocationPermission - PERMISSION_GRANTED");
            return true;
        }

        Log( "CheckLocationPermission - PERMISSION_DENIED");
        return false;
    }

    // Trainer is asking for a spin down
    @Keep public boolean CheckSpinDown()
    {
        // Only a connected control point sensor is asked. Unlike RequestSpinDown, the spin-down
        // feature flag is not checked, so the answer comes straight from the sensor's
        // CheckSpinDown.
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);

            if( this.IsSensorValid( mSensor) && mSensor.isConnected)
            {
                if( mSensor.writeCharacteristic != null && mSensor.writeCharacteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT))
                {
                    return mSensor.CheckSpinDown();
                }
            }
        }
        return false;
    }

    // Connect Devices
    @Keep public void ConnectDevice( int pDeviceType, String pPeripheralIdentifier)
    {
        Log( "ConnectDevice - " + pPeripheralIdentifier);
        // Clearing the auto flags sends this connection down the manual path, because
        // SendConnectCallback sees autoConnect false and uses SendConnectCallbackManual.
        autoConnect = false; autoConnectPower = false; autoConnectCadence = false; autoConnectControllable = false;
        autoConnectHeart = false; autoConnectSpeedSensor = false; autoConnectSecondaryPower = false;
        // pDeviceType is an enum ordinal; a value outside the enum throws
        // ArrayIndexOutOfBoundsException.
        EDeviceTypeEnum theType = EDeviceTypeEnum.values()[pDeviceType];
        StopScanningAll();

        // The no-response timer restarts, so an attempt that never completes ends in
        // DisconnectAllTask.
        StartUserNoResponseTimer();
        PairDevice( theType, pPeripheralIdentifier);
    }

    // Readable name for a device type
    String DeviceTypeAsString( EDeviceTypeEnum pType)
    {
        // Types without a case, such as E_Treadmill and E_Steering, read as None.
        String theReturn = "None";

        switch( pType)
        {
            case E_PowerSource:     theReturn = "Power";     break;
            case E_SecondaryPower:  theReturn = "SecondaryPower";  break;
            case E_Controllable:    theReturn = "Controllable";    break;
            case E_Cadence:         theReturn = "Cadence";   break;
            case E_RunSpeedSensor:  theReturn = "Speed";     break;
            case E_HeartRate:       theReturn = "Heart";     break;
        }

        return theReturn;
    }

    // Disconnect from all devices
    public void DisconnectAllSensors()
    {
        // Only sensors with a non-empty identifier are asked to disconnect. pairedList is left as
        // it is.
        if( this.deviceList.size() > 0)
        {
            for( int i=0; i<this.deviceList.size(); i++)
            {
                Sensor mSensor = this.deviceList.get( i);

                if( IsSensorValid( mSensor))
                {
                    mSensor.Disconnect();
                }
            }
        }
    }

    /**
     * This fires on the Timer thread and hands its work to the UI thread, where the shared lists
     * are also touched by the runOnUiThread callbacks.
     */
    @Keep public TimerTask DisconnectAllTask()
    {
        // A new task is built for each schedule call, because a TimerTask can be scheduled only
        // once.
        return new TimerTask() {
            @Override
            public void run() {
                // Scanning stops and every sensor is told to disconnect. Then one failure is
                // reported with type E_DeviceTypeNone, an empty information string and
                // E_UserNoReponse.
                thisActivity.runOnUiThread( () -> {
                    BTLEManager.this.StopScanningAll();
                    BTLEManager.this.DisconnectAllSensors();
                    onConnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_DeviceTypeNone.ordinal(), ESuccessOrFailEnum.E_Failure.ordinal(), "", EConnectionFailTypeEnum.E_UserNoReponse.ordinal());
                });
            }
        };
    }

    // Disconnect Devices
    @Keep public void DisconnectDevice( int pDeviceType)
    {
        // Stopping the scan and cancelling its timer first keeps the scan timeout from firing
        // during the unpair. The no-response timer is restarted instead.
        EDeviceTypeEnum theType = EDeviceTypeEnum.values()[pDeviceType];
        StopScanningAll();
        StopScanTimer();
        StartUserNoResponseTimer();
        UnpairDevice( theType);
    }

    // Reset for next time
    @Keep public void DisconnectOnExit()
    {
        // Order matters. pairedList is emptied before the sensors disconnect, and deviceList is
        // cleared last, after the loop below has force-disconnected every sensor in it.
        StopScanningAll();
        pairedList.clear();

        DisconnectAllSensors();
        scannedList.clear();

        for (Sensor theSensor : deviceList)
        {
            theSensor.ForceDisconnect();
        }

        autoConnectDeviceList.clear();

        // The receiver may already be unregistered by an earlier exit. The exception
        // unregisterReceiver throws in that case is ignored.
        try
        {
            thisContext.unregisterReceiver(myReceiver);
        }
        catch( Exception ex)
        {
        }

        // firstScan and the auto flags return to their start values, so the next session begins
        // from the same state as the first.
        firstScan = true;

        autoConnect = false; autoConnectPower = false; autoConnectCadence = false; autoConnectControllable = false;
        autoConnectHeart = false; autoConnectSpeedSensor = false; autoConnectSecondaryPower = false;

        lostfocus = false;
        isWidgetInitialized = false;

        deviceList.clear();
    }

    // Return the most recent scan list
    @Keep public String GetAllScannedDevices()
    {
        // Returns an empty string when no scan type is set. Otherwise, paired sensors that also
        // offer the scanned role come first, so a trainer paired as power shows up in a
        // controllable scan without being found again. Then each scanned address follows as a
        // DeviceInformation string ending in :z:.
        String theReturn = "";

        if( this.scanDeviceType != EDeviceTypeEnum.E_DeviceTypeNone )
        {
            if( this.scanMechanism == EScanMechanism.ScanOnly)
            {
                // The pairs checked are: the power sensor for controllable, cadence or heart rate
                // scans; secondary power for controllable; the cadence sensor for heart rate; the
                // heart rate sensor for cadence; steering for steering; and the run speed and
                // treadmill sensors for treadmill scans.
                Sensor tempSensor = this.pairedList.get(EDeviceTypeEnum.E_PowerSource);
                if( tempSensor != null)
                {
                    if( (this.scanDeviceType == EDeviceTypeEnum.E_Controllable && tempSensor.hasControllable) ||
                            (this.scanDeviceType == EDeviceTypeEnum.E_Cadence && tempSensor.hasCadence) ||
                            (this.scanDeviceType == EDeviceTypeEnum.E_HeartRate && tempSensor.hasHeart))
                    {
                        theReturn += tempSensor.GetDeviceInformation( this.scanDeviceType);
                    }
                }

                tempSensor = this.pairedList.get( EDeviceTypeEnum.E_SecondaryPower);
                if( tempSensor != null && this.scanDeviceType == EDeviceTypeEnum.E_Controllable && tempSensor.hasControllable)
                {
                    theReturn += tempSensor.GetDeviceInformation( this.scanDeviceType);
                }

                tempSensor = this.pairedList.get( EDeviceTypeEnum.E_Cadence);
                if( tempSensor != null && this.scanDeviceType == EDeviceTypeEnum.E_HeartRate && tempSensor.hasHeart)
                {
                    theReturn += tempSensor.GetDeviceInformation( this.scanDeviceType);
                }

                tempSensor = this.pairedList.get( EDeviceTypeEnum.E_HeartRate);
                if( tempSensor != null && this.scanDeviceType == EDeviceTypeEnum.E_Cadence && tempSensor.hasCadence)
                {
                    theReturn += tempSensor.GetDeviceInformation( this.scanDeviceType);
                }

                tempSensor = this.pairedList.get( EDeviceTypeEnum.E_Steering);
                if( tempSensor != null && this.scanDeviceType == EDeviceTypeEnum.E_Steering)
                {
                    theReturn += tempSensor.GetDeviceInformation( this.scanDeviceType);
                }

                tempSensor = this.pairedList.get( EDeviceTypeEnum.E_RunSpeedSensor);
                if( tempSensor != null && this.scanDeviceType == EDeviceTypeEnum.E_Treadmill)
                {
                    theReturn += tempSensor.GetDeviceInformation( this.scanDeviceType);
                }

                tempSensor = this.pairedList.get( EDeviceTypeEnum.E_Treadmill);
                if( tempSensor != null && this.scanDeviceType == EDeviceTypeEnum.E_Treadmill)
                {
                    theReturn += tempSensor.GetDeviceInformation( this.scanDeviceType);
                }
            }

            // Now all onScanResult when OS returns ones that are controllable
            if( this.scannedList.size()>0 && this.scanDeviceType != EDeviceTypeEnum.E_DeviceTypeNone)
            {
                for (Map.Entry<String, String> singleItem :  scannedList.entrySet())
                {
                    // Scanned entries are reported with isConnected true, a single space as
                    // display value and the Bluetooth protocol. The type is the current scan type,
                    // not what the device offers.
                    DeviceInformation theScannedItem = new DeviceInformation();

                    theScannedItem.deviceUuid = singleItem.getKey();
                    theScannedItem.deviceName = singleItem.getValue();
                    theScannedItem.deviceType = scanDeviceType;
                    theScannedItem.displayValue = " ";
                    theScannedItem.isConnected = true;
                    theScannedItem.hardwareProtocolType = EHardwareProtocolType.E_ProtocolBluetooth;

                    theReturn += ( theScannedItem.toString() + ":z:");
                }
            }
        }
        return theReturn;
    }

    boolean GetAutoConnectCapability( EDeviceTypeEnum pDeviceType,  DeviceInformation pDeviceInfo)
    {
        // True only when the role's auto flag is still set and the saved entry says the device
        // offers that capability. Roles without a case, such as E_Treadmill, never pass.
        boolean theBool = false;

        switch( pDeviceType)
        {
            case E_PowerSource:     if( autoConnectPower && pDeviceInfo.hasPower) { theBool = true; } break;
            case E_SecondaryPower:     if( autoConnectSecondaryPower && pDeviceInfo.hasPower) { theBool = true; } break;
            case E_Controllable:    if( autoConnectControllable && pDeviceInfo.hasControllable) { theBool = true; } break;
            case E_Cadence:         if( autoConnectCadence && pDeviceInfo.hasCadence) { theBool = true; } break;
            case E_RunSpeedSensor:  if( autoConnectSpeedSensor && pDeviceInfo.hasSpeed) { theBool = true; } break;
            case E_HeartRate:       if( autoConnectHeart && pDeviceInfo.hasHeart) { theBool = true; } break;
        }

        return theBool;
    }

    @Keep int GetCadence()
    {
        // -1 means no reading. Only the first role present is read: with E_Cadence paired but
        // disconnected, -1 comes back even when a connected run speed sensor is paired.
        int theReturn = -1;
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_Cadence))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Cadence);
            if( IsSensorValid( mSensor) && mSensor.isConnected) { theReturn = mSensor.Cadence; }
        }
        else if( this.pairedList.containsKey( EDeviceTypeEnum.E_RunSpeedSensor))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_RunSpeedSensor);
            if( IsSensorValid( mSensor) && mSensor.isConnected) { theReturn = mSensor.Cadence; }
        }
        else if( this.pairedList.containsKey( EDeviceTypeEnum.E_Treadmill))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Treadmill);
            if( IsSensorValid( mSensor) && mSensor.isConnected) { theReturn = mSensor.Cadence; }
        }

        return theReturn;
    }

    /**
     * Returns the sensor's data only for a connected control point sensor that supports spin-down
     * control; otherwise a new default CalibrationData.
     */
    @Keep CalibrationData GetCalibrationData()
    {
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);

            if( this.IsSensorValid( mSensor) && mSensor.isConnected)
            {
                if( mSensor.writeCharacteristic != null && mSensor.writeCharacteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT))
                {
                    if( mSensor.fitnessMachineFeature.SpinDownControlSupported==true)
                    {
                        return mSensor.calibrationData;
                    }
                }
            }
        }

        return new CalibrationData();
    }

    /**
     * Same gate as GetCalibrationData. A false result covers both a calibration that is off and a
     * sensor that is missing or unsupported.
     */
    @Keep public boolean GetCalibrationState()
    {
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);

            if( this.IsSensorValid( mSensor) && mSensor.isConnected)
            {
                if( mSensor.writeCharacteristic != null && mSensor.writeCharacteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT))
                {
                    if( mSensor.fitnessMachineFeature.SpinDownControlSupported==true)
                    {
                        return mSensor.CalibrationState;
                    }
                }
            }
        }

        return false;
    }

    @Keep public String GetConnectedDevicesList()
    {
        String theReturn = "";

        // The counter puts :x: between entries but not after the last one. Example: three paired
        // roles give A:x:B:x:C. A sensor under several roles appears once per role, described for
        // that role.
        int i = 0;
        for (Map.Entry<EDeviceTypeEnum, Sensor> singleDevice : pairedList.entrySet() )
        {
            theReturn += singleDevice.getValue().GetDeviceInformation(singleDevice.getKey());
            i++;
            if( i < pairedList.size())
            {
                theReturn += ":x:";
            }
        }

        return theReturn;
    }

    // An example of an active getter
    @Keep public boolean GetERGModeState()
    {
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);

            // Uses the same characteristic checks as CheckERGMode and returns the sensor's cached
            // ERGModeState, so false also means ERG is not available.
            if( this.IsSensorValid( mSensor) && mSensor.isConnected && mSensor.writeCharacteristic != null)
            {
                UUID characteristicUUID = mSensor.writeCharacteristic.getUuid();

                if (characteristicUUID.equals(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT))
                {
                    if (mSensor.fitnessMachineFeature.PowerTargetSettingSupported == true)
                    {
                        return mSensor.ERGModeState;
                    }
                }
                else if (characteristicUUID.equals(TACX_FEC_WRITE_CHARACTERISTIC))
                {
                    return mSensor.ERGModeState;
                }
                else if (characteristicUUID.equals(WAHOO_WRITE_CHARACTERISTIC))
                {
                    return mSensor.ERGModeState;
                }
            }
        }

        return false;
    }

    @Keep int GetHeart()
    {
        // Unlike the power and cadence getters, this returns 0 when there is no heart reading.
        int theReturn = 0;
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_HeartRate))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_HeartRate);
            if( IsSensorValid( mSensor) && mSensor.isConnected) { theReturn = mSensor.Heart; }
        }
        return theReturn;
    }

    boolean GetManualConnectCapability( EDeviceTypeEnum pDeviceType, Sensor pSensor)
    {
        // Reads the sensor's flag for the role, set by PairDevice. E_Steering is always allowed,
        // and types without a case give false.
        boolean theBool = false;

        switch( pDeviceType)
        {
            case E_PowerSource:     theBool = pSensor.powerConnectCallback; break;
            case E_SecondaryPower:  theBool = pSensor.secondaryPowerConnectCallback; break;
            case E_Controllable:    theBool = pSensor.controllableConnectCallback; break;
            case E_Cadence:         theBool = pSensor.cadenceConnectCallback; break;
            case E_RunSpeedSensor:  theBool = pSensor.runCadenceConnectCallback; break;
            case E_HeartRate:       theBool = pSensor.heartConnectCallback; break;
            case E_Treadmill:       theBool = pSensor.treadmillConnectCallback; break;
            case E_Steering:        theBool = true; break;
            case E_CycleSpeedSensor: theBool = pSensor.speedSensorConnectCallback; break;
        }

        return theBool;
    }

    @Keep int GetPower()
    {
        // Treadmill power is used only when no E_PowerSource is paired. The cast cuts the sensor's
        // power toward zero, so 249.9 becomes 249; -1 means no reading.
        int theReturn = -1;
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_PowerSource))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_PowerSource);
            if( IsSensorValid( mSensor) && mSensor.isConnected) { theReturn = (int) mSensor.GetPower(); }
        }
        else if( this.pairedList.containsKey( EDeviceTypeEnum.E_Treadmill))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Treadmill);
            if( IsSensorValid( mSensor) && mSensor.isConnected) { theReturn = (int) mSensor.GetPower(); }
        }
        return theReturn;
    }

    @Keep int GetSecondaryCadence()
    {
        // Reads the secondary power sensor through its GetCadence method; 0 when the role is empty
        // or disconnected.
        int theReturn = 0;
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_SecondaryPower))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_SecondaryPower);
            if( IsSensorValid( mSensor) && mSensor.isConnected) { theReturn = (int) mSensor.GetCadence(); }
        }
        return theReturn;
    }

    @Keep int GetSecondaryPower()
    {
        int theReturn = 0;
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_SecondaryPower))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_SecondaryPower);
            if( IsSensorValid( mSensor) && mSensor.isConnected) { theReturn = (int) mSensor.GetPower(); }
        }
        return theReturn;
    }

    Sensor GetSensor( String pSensorId)
    {
        // Linear search of deviceList for the first sensor with a valid identifier equal to
        // pSensorId; null when there is none. pSensorId must not be null, because equals is called
        // on it.
        Sensor theReturn = null;

        if( this.deviceList.size()>0)
        {
            for( int i=0; i<this.deviceList.size(); i++)
            {
                Sensor mSensor = this.deviceList.get( i);

                if( IsSensorValid( mSensor) && pSensorId.equals( mSensor.myPeripheralIdentifier))
                {
                    theReturn = mSensor;
                    break;
                }
            }
        }

        return theReturn;
    }

    @Keep float GetSpeed()
    {
        // The priority is treadmill, then running speed sensor, then cycling speed sensor. As in
        // the other getters, only the first role present is read, and -1 means no reading.
        float result = -1;

        if( this.pairedList.containsKey( EDeviceTypeEnum.E_Treadmill))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Treadmill);
            if( this.IsSensorValid( mSensor) && mSensor.isConnected) { result = mSensor.Speed; }
        }
        else if( this.pairedList.containsKey( EDeviceTypeEnum.E_RunSpeedSensor))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_RunSpeedSensor);
            if( this.IsSensorValid( mSensor) && mSensor.isConnected) { result = mSensor.Speed; }
        }
        else if( this.pairedList.containsKey( EDeviceTypeEnum.E_CycleSpeedSensor))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_CycleSpeedSensor);
            if( this.IsSensorValid( mSensor) && mSensor.isConnected) { result = mSensor.Speed; }
        }

        return result;
    }

    @Keep SpeedSensorData GetSpeedData()
    {
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_RunSpeedSensor))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_RunSpeedSensor);
            if( this.IsSensorValid( mSensor) && mSensor.isConnected)
            {
            }
        }

        return new SpeedSensorData();
    }

    // Just checks to see if its on and ready to go - not authorized yet
    @Keep public boolean IsBluetoothEnabled()
    {
        Log( "IsBluetoothEnabled");
        // The default adapter is null on a device without Bluetooth, and that case gives false
        // instead of throwing.
        if( mBluetoothAdapter == null)
        {
            return false;
        }
        else
        {
            Log( "IsBluetoothEnabled - isenabled is not null");
            return mBluetoothAdapter.isEnabled();
        }
    }

    // Return true if this sensor is connected TRUE
    @Keep public boolean IsDeviceConnected( int pDeviceTypeValue)
    {
        boolean theReturn = false;
        // pDeviceTypeValue is an enum ordinal. An unpaired role and a paired but invalid sensor
        // both give false.
        EDeviceTypeEnum theKey = EDeviceTypeEnum.values()[pDeviceTypeValue];

        if( this.pairedList.containsKey( theKey))
        {
            Sensor mSensor = this.pairedList.get( theKey);

            if( this.IsSensorValid( mSensor))
            {
                theReturn = mSensor.isConnected;
            }
        }

        return theReturn;
    }

    @Keep public boolean IsLocationEnabled()
    {
        if( mLocationManager == null)
        {
            return false;
        }
        else
        {
            return mLocationManager.isLocationEnabled();
        }
    }

    public boolean IsSensorValid( Sensor pSensor)
    {
        // A sensor counts as valid when it exists and has a non-empty identifier. Most lookups in
        // this class pass through this check before touching a sensor.
        if( pSensor != null && pSensor.myPeripheralIdentifier != null && !pSensor.myPeripheralIdentifier.isEmpty() && pSensor.myPeripheralIdentifier.length() > 0)
        {
            return true;
        }

        return false;
    }

    /******************     Application     *****************************************************************/

    // Load a user's premade autoStart list
    @Keep public void LoadSaveFile( String pSaveFile)
    {
        // The text is split on :x: into records of nine fields: name, address, type ordinal,
        // display value, then the power, cadence, heart, speed and controllable flags. Example: 18
        // fields give two records, at i = 0 and i = 9. A field count that is not a multiple of
        // nine indexes past the array and throws, and a type field that is not a number throws
        // NumberFormatException.
        if( !pSaveFile.isEmpty())
        {
            String[] fields = pSaveFile.split( ":x:");

            if( fields.length > 0)
            {
                // Any non-empty text turns autoConnect on, even when no record below is stored.
                autoConnect= true;

                for( int i=0; i<fields.length; i+=9)
                {
                    DeviceInformation theInfo = new DeviceInformation();

                    theInfo.deviceName      = fields[ i+0];
                    theInfo.deviceUuid      = fields[ i+1];
                    theInfo.deviceType      = EDeviceTypeEnum.values()[Integer.parseInt( fields[ i+2])];
                    theInfo.displayValue    = fields[ i+3];
                    // Boolean.parseBoolean reads anything other than true, in any letter case, as
                    // false.
                    theInfo.hasPower        = Boolean.parseBoolean( fields[ i+4]);
                    theInfo.hasCadence      = Boolean.parseBoolean( fields[ i+5]);
                    theInfo.hasHeart        = Boolean.parseBoolean( fields[ i+6]);
                    theInfo.hasSpeed        = Boolean.parseBoolean( fields[ i+7]);
                    theInfo.hasControllable = Boolean.parseBoolean( fields[ i+8]);

                    // Records with an empty address are skipped, and only five roles are kept. A
                    // later record for a role replaces an earlier one, and each stored role turns
                    // on its auto flag.
                    if( !theInfo.deviceUuid.isEmpty())
                    {
                        if( theInfo.deviceType == EDeviceTypeEnum.E_PowerSource) { this.autoConnectDeviceList.put( EDeviceTypeEnum.E_PowerSource, theInfo); autoConnectPower = true; }
                        else if( theInfo.deviceType == EDeviceTypeEnum.E_Cadence) { this.autoConnectDeviceList.put( EDeviceTypeEnum.E_Cadence, theInfo); autoConnectCadence = true; }
                        else if( theInfo.deviceType == EDeviceTypeEnum.E_Controllable) { this.autoConnectDeviceList.put( EDeviceTypeEnum.E_Controllable, theInfo); autoConnectControllable = true; }
                        else if( theInfo.deviceType == EDeviceTypeEnum.E_HeartRate) { this.autoConnectDeviceList.put( EDeviceTypeEnum.E_HeartRate, theInfo); autoConnectHeart = true; }
                        else if( theInfo.deviceType == EDeviceTypeEnum.E_SecondaryPower) { this.autoConnectDeviceList.put( EDeviceTypeEnum.E_SecondaryPower, theInfo); autoConnectSecondaryPower = true; }
                    }
                }
            }
        }
    }

    // Reconnect paired sensors when the app regains focus
    @Keep public void OnApplicationGainedFocus()
    {
        if( lostfocus)
        {
            lostfocus = false;

            // Every paired role reconnects once Bluetooth is on and the widget is initialized. A
            // role whose sensor has the power sensor's identifier is skipped, so that device is
            // asked to connect only through E_PowerSource.
            if( IsBluetoothEnabled() && isWidgetInitialized && pairedList.size()>0)
            {
                for( Map.Entry<EDeviceTypeEnum, Sensor> singleDevice : pairedList.entrySet() )
                {
                    if( singleDevice.getKey() == EDeviceTypeEnum.E_PowerSource)
                    {
                        singleDevice.getValue().Connect();
                    }
                    else
                    {
                        Sensor thePowerDevice = pairedList.get( EDeviceTypeEnum.E_PowerSource);

                        if( thePowerDevice == null || !singleDevice.getValue().myPeripheralIdentifier.equals( thePowerDevice.myPeripheralIdentifier))
                        {
                            singleDevice.getValue().Connect();
                        }
                    }
                }
            }
        }
    }

    // Disconnect sensors when the app loses focus
    @Keep public void OnApplicationLostFocus()
    {
        if( !lostfocus)
        {
            lostfocus = true;

            if( IsBluetoothEnabled() && isWidgetInitialized)
            {
                // Scanning stops, so no new results arrive while the app is in the background.
                StopScanningAll(); // Shuts down need for more callbacks

                for( Sensor theSensor : deviceList)
                {
                    if( theSensor.isConnected)
                    {
                        // The flag is set first, so it is already true when ForceDisconnect runs.
                        theSensor.isDisconnectRequested = true;
                        theSensor.ForceDisconnect();
                    }
                }
            }

            // The failure with E_BluetoothConnectFail is reported on every loss of focus, even
            // when nothing was connected or the widget was not initialized.
            onConnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_DeviceTypeNone.ordinal(), ESuccessOrFailEnum.E_Failure.ordinal(), "", EConnectionFailTypeEnum.E_BluetoothConnectFail.ordinal());
        }
    }

    // Initial Page Load
    @Keep public void OnInitialized()
    {

        // Marks the widget as ready; didUpdateState and OnApplicationLostFocus and
        // OnApplicationGainedFocus need this before they reconnect or disconnect.
        this.isWidgetInitialized = true;

        // Auto-connect runs only with both permissions, a loaded save file and a power role still
        // pending. Only the saved power device is connected here; the chaining in
        // SendConnectCallbackAuto handles the other saved roles.
        if( CheckBluetoothPermission() && CheckLocationPermission() && this.autoConnect && this.autoConnectPower)
        {
            if( this.autoConnectDeviceList.containsKey( EDeviceTypeEnum.E_PowerSource))
            {
                DeviceInformation aPowerInfo = this.autoConnectDeviceList.get( EDeviceTypeEnum.E_PowerSource);
                boolean exists = SensorExists( aPowerInfo.deviceUuid);
                // The capability flags come from the saved record, so the sensor knows which roles
                // it offers before it connects.
                Sensor aSensor = new Sensor( GetBTLEManager(), aPowerInfo.deviceUuid, aPowerInfo.deviceName);
                aSensor.hasPower        = aPowerInfo.hasPower;
                aSensor.hasControllable = aPowerInfo.hasControllable;
                aSensor.hasCadence      = aPowerInfo.hasCadence;
                aSensor.hasHeart        = aPowerInfo.hasHeart;
                aSensor.hasSpeed        = aPowerInfo.hasSpeed;
                aSensor.sensorName      = aPowerInfo.deviceName;

                // A fresh Sensor is only added to deviceList when no sensor with that identifier
                // exists yet; otherwise the existing one is connected.
                if(!exists)
                {
                    this.deviceList.add(aSensor);
                }
                else
                {
                    aSensor = GetSensor( aPowerInfo.deviceUuid);
                }

                if( this.scanMechanism == EScanMechanism.ScanOnly)
                {
                    aSensor.Connect();
                }
            }
        }
    }

    @Keep public void OnScanTimerElapsed()
    {
        // Same cleanup as StopScan: scanning stops, results are dropped, the no-response timer
        // restarts and the scan timer is cancelled.
        StopScan();
    }

    // Connecting - called from ConnectDevice
    public void PairDevice( EDeviceTypeEnum pDeviceType, String pPeripheralIdentifier)
    {
        // In ScanOnly mode the request is first checked against the sensors already paired as
        // power, cadence, heart rate, running speed and treadmill, in that order. The first whose
        // identifier matches gets the extra role without a new connection. Only when none match is
        // the scanned list used. An address that is in neither place does nothing, and no failure
        // is reported.
        if( this.scanMechanism == EScanMechanism.ScanOnly)
        {
            if( this.pairedList.containsKey(EDeviceTypeEnum.E_PowerSource)&&
                    this.pairedList.get(EDeviceTypeEnum.E_PowerSource) != null
                    &&
                    pPeripheralIdentifier.equals(this.pairedList.get(EDeviceTypeEnum.E_PowerSource).myPeripheralIdentifier))
            {
                Sensor tempSensor = this.pairedList.get(EDeviceTypeEnum.E_PowerSource);
                // A paired power sensor can add controllable, cadence, heart rate or steering.
                // Example: choosing the paired trainer in a cadence scan sets
                // cadenceConnectCallback and pairs E_Cadence to the same Sensor at once. Any other
                // type requested for it does nothing.
                if( pDeviceType == EDeviceTypeEnum.E_Controllable) { tempSensor.controllableConnectCallback = true; SendConnectCallbackManual( EDeviceTypeEnum.E_Controllable, tempSensor); }
                else if( pDeviceType == EDeviceTypeEnum.E_Cadence) { tempSensor.cadenceConnectCallback = true; SendConnectCallbackManual( EDeviceTypeEnum.E_Cadence, tempSensor); }
                else if( pDeviceType == EDeviceTypeEnum.E_HeartRate) { tempSensor.heartConnectCallback = true; SendConnectCallbackManual( EDeviceTypeEnum.E_HeartRate, tempSensor); }
                else if( pDeviceType == EDeviceTypeEnum.E_Steering) { SendConnectCallbackManual( EDeviceTypeEnum.E_Steering, tempSensor); }
            }
            else if( this.pairedList.containsKey(EDeviceTypeEnum.E_Cadence) &&
                    this.pairedList.get(EDeviceTypeEnum.E_Cadence) != null &&
                    pPeripheralIdentifier.equals(this.pairedList.get(EDeviceTypeEnum.E_Cadence).myPeripheralIdentifier))
            {
                // A paired cadence sensor can add only heart rate, and a heart rate sensor only
                // cadence. Run speed and treadmill sensors can add each other.
                Sensor tempSensor = this.pairedList.get(EDeviceTypeEnum.E_Cadence);
                if( pDeviceType == EDeviceTypeEnum.E_HeartRate) { tempSensor.heartConnectCallback = true; SendConnectCallbackManual( EDeviceTypeEnum.E_HeartRate, tempSensor); }
            }
            else if( this.pairedList.containsKey(EDeviceTypeEnum.E_HeartRate) &&
                    this.pairedList.get(EDeviceTypeEnum.E_HeartRate) != null &&
                    pPeripheralIdentifier.equals(this.pairedList.get(EDeviceTypeEnum.E_HeartRate).myPeripheralIdentifier))
            {
                Sensor tempSensor = this.pairedList.get(EDeviceTypeEnum.E_HeartRate);
                if( pDeviceType == EDeviceTypeEnum.E_Cadence) { tempSensor.cadenceConnectCallback = true; SendConnectCallbackManual( EDeviceTypeEnum.E_Cadence, tempSensor); }
            }
            else if( this.pairedList.containsKey(EDeviceTypeEnum.E_RunSpeedSensor) &&
                    this.pairedList.get(EDeviceTypeEnum.E_RunSpeedSensor) != null &&
                    pPeripheralIdentifier.equals(this.pairedList.get(EDeviceTypeEnum.E_RunSpeedSensor).myPeripheralIdentifier))
            {
                Sensor tempSensor = this.pairedList.get(EDeviceTypeEnum.E_RunSpeedSensor);
                if( pDeviceType == EDeviceTypeEnum.E_Treadmill) { tempSensor.treadmillConnectCallback = true; SendConnectCallbackManual( EDeviceTypeEnum.E_Treadmill, tempSensor); }
            }
            else if( this.pairedList.containsKey(EDeviceTypeEnum.E_Treadmill) &&
                    this.pairedList.get(EDeviceTypeEnum.E_Treadmill) != null &&
                    pPeripheralIdentifier.equals(this.pairedList.get(EDeviceTypeEnum.E_Treadmill).myPeripheralIdentifier))
            {
                Sensor tempSensor = this.pairedList.get(EDeviceTypeEnum.E_Treadmill);
                if( pDeviceType == EDeviceTypeEnum.E_RunSpeedSensor) { tempSensor.runCadenceConnectCallback = true; SendConnectCallbackManual( EDeviceTypeEnum.E_RunSpeedSensor, tempSensor); }
            }
            else if( this.scannedList.size()>0 && this.scannedList.get(pPeripheralIdentifier)!= null)
            {
                // Called by user
                Sensor tempSensor;
                // Reuses an existing Sensor for the address or builds a new one named from the
                // scan list. The name is refreshed either way.
                boolean exists = SensorExists(pPeripheralIdentifier);
                if (!exists)
                {
                    tempSensor = new Sensor(this, pPeripheralIdentifier, this.scannedList.get(pPeripheralIdentifier));
                } else
                {
                    tempSensor = GetSensor(pPeripheralIdentifier);
                }

                tempSensor.sensorName           = scannedList.get(pPeripheralIdentifier);

                // All callbacks will be true until connect occurs
                tempSensor.powerConnectCallback = true;
                tempSensor.cadenceConnectCallback = true;
                tempSensor.controllableConnectCallback = true;
                tempSensor.heartConnectCallback = true;
                tempSensor.secondaryPowerConnectCallback = true;

                tempSensor.treadmillConnectCallback = true;
                tempSensor.runCadenceConnectCallback = true;

                tempSensor.speedSensorConnectCallback = true;

                // The new sensor is added before the callback and Connect, so GetSensor and
                // SendConnectCallback can find it when the connection reports.
                if (!exists)
                {
                    this.deviceList.add(tempSensor);
                }

                // SendConnectCallbackManual pairs the role right away, before Connect completes,
                // provided the role is empty. If another sensor already holds the role, nothing
                // changes and no success is reported.
                SendConnectCallbackManual( pDeviceType, tempSensor);    // returns callback to Android
                tempSensor.Connect();
            }
        }
    }

    // Reset Devices
    @Keep public void ReScanDevices( int pDeviceFilterValue)
    {
        // StopScan resets isScanning first, so StartScanningAll does issue a new scan with the new
        // filter.
        StopScan();
        StartScan( pDeviceFilterValue);
    }

    // Ask android to open permissions
    @Keep public void RequestBluetoothPermission()
    {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            Log( "arsher // android before 12");
            // Below Android 12 only the legacy permission is requested, and only when the system
            // shows no rationale. Every request here uses request code 1, so a result handler
            // cannot tell them apart by code.
            if( thisContext.checkSelfPermission(Manifest.permission.BLUETOOTH)!=PackageManager.PERMISSION_GRANTED && !thisActivity.shouldShowRequestPermissionRationale( Manifest.permission.BLUETOOTH))
            {
                thisActivity.requestPermissions(new String[] {Manifest.permission.BLUETOOTH}, 1);
            }
        }
        else
        {
            Log( "arsher // android newer than 12");
            // From Android 12 on, the three permissions are requested together when any one is
            // missing. The rationale is not consulted on this path.
            if( thisContext.checkSelfPermission( Manifest.permission.BLUETOOTH_SCAN)!=PackageManager.PERMISSION_GRANTED ||
                    thisContext.checkSelfPermission( Manifest.permission.BLUETOOTH_ADVERTISE)!=PackageManager.PERMISSION_GRANTED ||
                    thisContext.checkSelfPermission( Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED)
            {
                thisActivity.requestPermissions(new String[] {Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_ADVERTISE,Manifest.permission.BLUETOOTH_CONNECT}, 1);
            }
        }
    }

    // Ask android for location permission
    @Keep public void RequestLocationPermission()
    {
        // Requested only when the permission is not granted and the system has no rationale to
        // show. When a rationale is pending, no dialog is raised here.
        if( thisContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED && !thisActivity.shouldShowRequestPermissionRationale( Manifest.permission.ACCESS_FINE_LOCATION))
        {
            thisActivity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    // Call peripheral to spin down, return when peripheral informs how much time
    @Keep public void RequestSpinDown()
    {
        // Only a connected control point sensor that supports spin-down control gets the command.
        // GetCalibrationState and GetCalibrationData read what it reports back.
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);

            if( this.IsSensorValid( mSensor) && mSensor.isConnected)
            {
                if( mSensor.writeCharacteristic != null && mSensor.writeCharacteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT))
                {
                    if( mSensor.fitnessMachineFeature.SpinDownControlSupported==true)
                    {
                        mSensor.RequestSpinDown();
                    }
                }
            }
        }
    }

    // Forward a sensor connection to the auto or manual callback
    void SendConnectCallback( EDeviceTypeEnum pDeviceType, String pPeripheralIdentifier)
    {
        // A secondary power report for the device already paired as primary power is dropped, so
        // one device does not fill both power roles through this path.
        if( pDeviceType == EDeviceTypeEnum.E_SecondaryPower && this.pairedList.containsKey( EDeviceTypeEnum.E_PowerSource) && this.pairedList.get( EDeviceTypeEnum.E_PowerSource) != null)
        {
            // Secondary power must not be the same device as primary power
            if( pPeripheralIdentifier.equals( this.pairedList.get( EDeviceTypeEnum.E_PowerSource).myPeripheralIdentifier))
            {
                return;
            }
        }

        // The sensor is looked up by identifier in deviceList, and an unknown identifier is
        // ignored. autoConnect then chooses between the saved-list path and the user path.
        Sensor theSensor = this.GetSensor( pPeripheralIdentifier);

        if( this.IsSensorValid( theSensor))
        {
            if( this.autoConnect)
            {
                SendConnectCallbackAuto( pDeviceType, theSensor);
            }
            else
            {
                SendConnectCallbackManual( pDeviceType, theSensor);
            }
        }
    }

    // Return pairedlist only if autoStart declared that we have given callback, so that we don't return duplicates
    void SendConnectCallbackAuto( EDeviceTypeEnum pDeviceType, Sensor pSensor)
    {
        // Nothing happens unless a saved entry exists for the reported role.
        if( this.autoConnectDeviceList.containsKey( pDeviceType))
        {
            for( DeviceInformation singleItem : this.autoConnectDeviceList.values())
            {
                // GetAutoConnectCapability tests the saved entry's flag for the type. The loop goes
                // over all saved entries, not only the one for pDeviceType.
                if( singleItem.deviceUuid != null && GetAutoConnectCapability( pDeviceType, singleItem) && pSensor.myPeripheralIdentifier.equals( singleItem.deviceUuid))
                {
                    // The role is paired and its flag cleared before the chaining below. A
                    // repeated report for this role then fails GetAutoConnectCapability, which is
                    // what ends the recursion through SendConnectCallback.
                    this.pairedList.put( pDeviceType, pSensor);
                    SetAutoConnectCapability( pDeviceType, false);

                    onConnectSuccessOrFailCallbackDelegate( pDeviceType.ordinal(), ESuccessOrFailEnum.E_Success.ordinal(), pSensor.GetDeviceInformation(pDeviceType), EConnectionFailTypeEnum.E_FailTypeNone.ordinal());

                    // After power pairs, a pending saved heart rate device is chained. If its
                    // Sensor exists, it is reported for E_HeartRate through SendConnectCallback.
                    // If not, a Sensor is built from the saved record and added to deviceList
                    // without connecting. A heart rate entry with the same address as this power
                    // device is skipped.
                    if( pDeviceType == EDeviceTypeEnum.E_PowerSource && this.autoConnectHeart && !this.pairedList.containsKey( EDeviceTypeEnum.E_HeartRate))
                    {
                        DeviceInformation nextTempDevice = this.autoConnectDeviceList.get( EDeviceTypeEnum.E_HeartRate);

                        if( !singleItem.deviceUuid.equals(nextTempDevice.deviceUuid))
                        {
                            Sensor nextTempSensor = this.GetSensor(nextTempDevice.deviceUuid);

                            if( IsSensorValid( nextTempSensor))
                            {
                                SendConnectCallback( EDeviceTypeEnum.E_HeartRate, nextTempSensor.myPeripheralIdentifier);
                            }
                            else
                            {
                                if( !singleItem.deviceUuid.equals(nextTempDevice.deviceUuid))
                                {
                                    nextTempSensor = new Sensor(GetBTLEManager(), nextTempDevice.deviceUuid, nextTempDevice.deviceName);
                                    nextTempSensor.hasPower = nextTempDevice.hasPower;
                                    nextTempSensor.hasControllable = nextTempDevice.hasControllable;
                                    nextTempSensor.hasCadence = nextTempDevice.hasCadence;
                                    nextTempSensor.hasHeart = nextTempDevice.hasHeart;
                                    nextTempSensor.hasSpeed = nextTempDevice.hasSpeed;
                                    nextTempSensor.sensorName = nextTempDevice.deviceName;
                                    this.deviceList.add(nextTempSensor);
                                }
                            }
                        }
                    }

                    // Unlike the heart rate chain, the cadence and secondary power chains run
                    // after any role pairs, not only power. Example: power pairs, then the saved
                    // cadence address, already in deviceList, is reported for E_Cadence; that
                    // pairs it and clears autoConnectCadence before its own chains run.
                    if( this.autoConnectCadence && !this.pairedList.containsKey( EDeviceTypeEnum.E_Cadence))
                    {
                        DeviceInformation nextTempDevice = this.autoConnectDeviceList.get( EDeviceTypeEnum.E_Cadence);
                        Sensor nextTempSensor = this.GetSensor( nextTempDevice.deviceUuid);

                        if( IsSensorValid( nextTempSensor))
                        {
                            SendConnectCallback( EDeviceTypeEnum.E_Cadence, nextTempSensor.myPeripheralIdentifier);
                        }
                        else
                        {
                            // A new Sensor is built only when the saved address differs from the
                            // entry that just paired.
                            if( !singleItem.deviceUuid.equals(nextTempDevice.deviceUuid))
                            {
                                nextTempSensor = new Sensor(GetBTLEManager(), nextTempDevice.deviceUuid, nextTempDevice.deviceName);
                                nextTempSensor.hasPower = nextTempDevice.hasPower;
                                nextTempSensor.hasControllable = nextTempDevice.hasControllable;
                                nextTempSensor.hasCadence = nextTempDevice.hasCadence;
                                nextTempSensor.hasHeart = nextTempDevice.hasHeart;
                                nextTempSensor.hasSpeed = nextTempDevice.hasSpeed;
                                nextTempSensor.sensorName = nextTempDevice.deviceName;
                                this.deviceList.add(nextTempSensor);
                            }
                        }
                    }

                    if( this.autoConnectSecondaryPower && !this.pairedList.containsKey( EDeviceTypeEnum.E_SecondaryPower))
                    {
                        DeviceInformation nextTempDevice = this.autoConnectDeviceList.get( EDeviceTypeEnum.E_SecondaryPower);
                        Sensor nextTempSensor = this.GetSensor( nextTempDevice.deviceUuid);

                        if( IsSensorValid( nextTempSensor))
                        {
                            SendConnectCallback( EDeviceTypeEnum.E_SecondaryPower, nextTempSensor.myPeripheralIdentifier);
                        }
                        else
                        {
                            if( !singleItem.deviceUuid.equals(nextTempDevice.deviceUuid))
                            {
                                nextTempSensor = new Sensor(GetBTLEManager(), nextTempDevice.deviceUuid, nextTempDevice.deviceName);
                                nextTempSensor.hasPower = nextTempDevice.hasPower;
                                nextTempSensor.hasControllable = nextTempDevice.hasControllable;
                                nextTempSensor.hasCadence = nextTempDevice.hasCadence;
                                nextTempSensor.hasHeart = nextTempDevice.hasHeart;
                                nextTempSensor.hasSpeed = nextTempDevice.hasSpeed;
                                nextTempSensor.sensorName = nextTempDevice.deviceName;
                                this.deviceList.add(nextTempSensor);
                            }
                        }
                    }
                }
            }
        }
    }

    void SendConnectCallbackManual(EDeviceTypeEnum pDeviceType, Sensor pSensor)
    {
        Log("BTLEMANAGER - SendConnectCallbackManual deviceType " + pDeviceType.toString() + ", callbackCapability is " + GetManualConnectCapability(pDeviceType, pSensor));

        // A role is paired only when the sensor's flag for it is set and the role is empty, so a
        // second report for the same role, or for a role another sensor holds, is ignored. The
        // flag is then cleared and success is reported with the sensor's description for that
        // role.
        if( GetManualConnectCapability( pDeviceType, pSensor) && this.pairedList.get( pDeviceType) == null )
        {
            this.pairedList.put( pDeviceType, pSensor);
            SetManualConnectCapability( pDeviceType, pSensor, false);
            onConnectSuccessOrFailCallbackDelegate( pDeviceType.ordinal(), ESuccessOrFailEnum.E_Success.ordinal(), pSensor.GetDeviceInformation(pDeviceType), EConnectionFailTypeEnum.E_FailTypeNone.ordinal());
        }
    }

    public boolean SensorEquals( Sensor pSensor1, Sensor pSensor2)
    {
        // Compares identifiers; false when either sensor is null or has an empty identifier.
        // Non-null sensors must have non-null identifiers, because isEmpty is called on them.
        boolean theReturn = false;

        if( pSensor1 != null && !pSensor1.myPeripheralIdentifier.isEmpty())
        {
            if( pSensor2 != null && !pSensor2.myPeripheralIdentifier.isEmpty())
            {
                theReturn = pSensor1.myPeripheralIdentifier.equals( pSensor2.myPeripheralIdentifier);
            }
        }

        return theReturn;
    }

    boolean SensorExists( String pPeripheralIdentifier)
    {
        // True when deviceList holds a valid sensor with this identifier. pPeripheralIdentifier
        // must not be null.
        boolean theReturn = false;

        if( this.deviceList.size()>0)
        {
            for( int i=0; i<this.deviceList.size(); i++)
            {
                Sensor mSensor = this.deviceList.get( i);

                if( IsSensorValid( mSensor) && pPeripheralIdentifier.equals( mSensor.myPeripheralIdentifier))
                {
                    theReturn = true;
                    break;
                }
            }
        }

        return theReturn;
    }

    void SetAutoConnectCapability( EDeviceTypeEnum pDeviceType, boolean pValue)
    {
        // Writes the role's auto flag. Steering and treadmill have none, and any other role clears
        // autoConnectPower whatever pValue is.
        switch( pDeviceType)
        {
            case E_PowerSource:     autoConnectPower = pValue; break;
            case E_SecondaryPower:  autoConnectSecondaryPower = pValue; break;
            case E_Controllable:    autoConnectControllable = pValue; break;
            case E_Cadence:         autoConnectCadence = pValue; break;
            case E_RunSpeedSensor:  autoConnectSpeedSensor = pValue; break;
            case E_HeartRate:       autoConnectHeart = pValue; break;
            case E_Steering:        break;
            case E_Treadmill:       break;
            default:                autoConnectPower = false;
        }
    }

    @Keep public void SetBluetoothEnabled( boolean pEnabled)
    {
        // The adapter's change arrives later as a broadcast, and the receiver then calls
        // didUpdateState.
        if( pEnabled) { mBluetoothAdapter.enable(); } else { mBluetoothAdapter.disable(); }
    }

    // An example of an active setter
    @Keep public void SetCalibrationState( boolean pState)
    {
        // Uses the same gate as RequestSpinDown: a connected control point sensor that supports
        // spin-down control.
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);

            if( this.IsSensorValid( mSensor) && mSensor.isConnected)
            {
                if( mSensor.writeCharacteristic != null && mSensor.writeCharacteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT))
                {
                    if( mSensor.fitnessMachineFeature.SpinDownControlSupported==true)
                    {
                        mSensor.SetCalibrationState( pState);
                    }
                }
            }
        }
    }

    // An example of an active setter
    @Keep public void SetERGModeState( boolean pState)
    {
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);

            if( this.IsSensorValid( mSensor) && mSensor.isConnected)
            {
                // Nothing is sent when the sensor's cached state already equals pState. The
                // characteristic checks match CheckERGMode.
                if( mSensor.writeCharacteristic != null && mSensor.ERGModeState != pState)
                {
                    UUID characteristicUUID = mSensor.writeCharacteristic.getUuid();

                    if (characteristicUUID.equals(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT))
                    {
                        if (mSensor.fitnessMachineFeature.PowerTargetSettingSupported == true)
                        {
                            mSensor.SetERGModeState(pState);
                        }
                    }
                    else if (characteristicUUID.equals(TACX_FEC_WRITE_CHARACTERISTIC))
                    {
                        mSensor.SetERGModeState(pState);
                    }
                    else if (characteristicUUID.equals(WAHOO_WRITE_CHARACTERISTIC))
                    {
                        mSensor.SetERGModeState(pState);
                    }
                }
            }
        }
    }

    // Set the ERG target power
    @Keep public void SetERGPower( int pPower)
    {
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);

            if( this.IsSensorValid( mSensor) && mSensor.isConnected)
            {
                // Target power is written only while the sensor's cached ERG state is on, so
                // SetERGModeState(true) must come first.
                if( mSensor.writeCharacteristic != null && mSensor.ERGModeState == true)
                {
                    UUID characteristicUUID = mSensor.writeCharacteristic.getUuid();

                    if (characteristicUUID.equals(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT))
                    {
                        if (mSensor.fitnessMachineFeature.PowerTargetSettingSupported == true)
                        {
                            mSensor.SetERGTargetPower(pPower);
                        }
                    }
                    else if (characteristicUUID.equals(TACX_FEC_WRITE_CHARACTERISTIC))
                    {
                        mSensor.SetERGTargetPower(pPower);
                    }
                    else if (characteristicUUID.equals(WAHOO_WRITE_CHARACTERISTIC))
                    {                        
                        mSensor.SetERGTargetPower(pPower);
                    }

                }
            }
        }
    }

    // Set the manual connect callback flag for a device type
    void SetManualConnectCapability( EDeviceTypeEnum pDeviceType, Sensor pSensor, boolean pValue)
    {
        // Steering has no flag, and any role without a case clears powerConnectCallback whatever
        // pValue is.
        switch( pDeviceType)
        {
            case E_PowerSource:     pSensor.powerConnectCallback = pValue; break;
            case E_SecondaryPower:  pSensor.secondaryPowerConnectCallback = pValue; break;
            case E_Controllable:    pSensor.controllableConnectCallback = pValue; break;
            case E_Cadence:         pSensor.cadenceConnectCallback = pValue; break;
            case E_RunSpeedSensor:  pSensor.runCadenceConnectCallback = pValue; break;
            case E_HeartRate:       pSensor.heartConnectCallback = pValue; break;
            case E_Treadmill:       pSensor.treadmillConnectCallback = pValue; break;
            case E_Steering:        break;
            case E_CycleSpeedSensor: pSensor.speedSensorConnectCallback = pValue; break;
            default:                pSensor.powerConnectCallback = false;
        }
    }

    @Keep public void SetTreadmillGrade( float pValue)
    {
        Log( "SetTreadmillGrade - grade:" + pValue);
        // Needs the adapter on and a valid treadmill sensor; the connection state is not checked
        // here.
        if( mBluetoothAdapter.isEnabled())
        {
            if( this.pairedList.containsKey( EDeviceTypeEnum.E_Treadmill))
            {
                Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Treadmill);
                if( IsSensorValid( mSensor))
                {
                    mSensor.SetTreadmillGrade( pValue);
                }
            }
        }
    }

    @Keep public void SetTreadmillSpeed( float pValue)
    {
        // Same gating as SetTreadmillGrade.
        if( mBluetoothAdapter.isEnabled())
        {
            if( this.pairedList.containsKey( EDeviceTypeEnum.E_Treadmill))
            {
                Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Treadmill);
                if( IsSensorValid( mSensor))
                {
                    mSensor.SetTreadmillSpeed( pValue);
                }
            }
        }
    }
    
    // Set Multiplier Values
    @Keep void SetWhooshTrainerParams( float pPowerMultiplier, float pGradeMultiplier)
    {
        
        // The power multiplier goes to the power sensor and the grade multiplier to the
        // controllable one. Each is set only while that role is connected, so a value sent before
        // connection is not kept here.
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_PowerSource))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_PowerSource);

            if( this.IsSensorValid( mSensor) && mSensor.isConnected)
            {
                mSensor.powerMultiplier = pPowerMultiplier;
            }
        }
        if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
        {
            Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);

            if( this.IsSensorValid( mSensor) && mSensor.isConnected)
            {
                mSensor.gradeMultiplier = pGradeMultiplier;
            }
        }
    }

    // Scan timeout: stop and disconnect after 55 seconds
    @Keep public void StarScanTimer()
    {
        // Any earlier scan timer is cancelled first, so only one scan timeout is pending.
        StopScanTimer();
        scanTimer = new Timer();
        // If the timer is not cancelled first, DisconnectAllTask stops scanning, disconnects
        // everything and reports E_UserNoReponse.
        scanTimer.schedule( DisconnectAllTask(), MAX_USER_NO_RESPONSE_TIME * 1000L);
    }

    // Start scanning for a device type
    @Keep public void StartScan( int pValue)
    {
        // Scanning needs location permission and location services; without them the missing
        // permissions are requested and no scan starts. pValue is an enum ordinal.
        if( this.CheckLocationPermission() && this.IsLocationEnabled())
        {
            scanDeviceType = EDeviceTypeEnum.values()[pValue];

            if( this.scanMechanism == EScanMechanism.ScanOnly)
            {
                // A scan ends any pending auto-connect. Saved sensors that are not yet paired are
                // force-disconnected and the saved list is dropped, so later connections take the
                // manual path.
                if( this.autoConnect)
                {
                    for (Sensor singleDevice : deviceList)
                    {
                        for (DeviceInformation singleAutoDevice : this.autoConnectDeviceList.values() )
                        {
                            if( singleAutoDevice.deviceUuid.equals( singleDevice.myPeripheralIdentifier) && !singleDevice.InPairedList())
                            {
                                singleDevice.ForceDisconnect();
                            }
                        }
                    }

                    this.autoConnectDeviceList.clear();
                }
                // Results from the previous scan are discarded.
                this.toBeRemoved.clear();
                this.scannedList.clear();
            }

            // StartScanningAll does nothing while a scan is running, so the old filter stays in
            // effect until StopScan or ReScanDevices.
            StartScanningAll();

            // With autoConnect cleared, SendConnectCallback sends any connection made during this
            // scan to SendConnectCallbackManual.
            this.autoConnect = false; this.autoConnectPower = false; this.autoConnectCadence = false; this.autoConnectControllable = false;
            this.autoConnectHeart = false; this.autoConnectSecondaryPower = false;

            // StartScanningAll also restarts this timer when it issues a scan; this call restarts
            // it even when no new scan was issued.
            StartUserNoResponseTimer();
        }
        else
        {
            // Location permission is requested first. Bluetooth permission is also requested when
            // CheckBluetoothPermission fails, which includes the case where the adapter is off.
            if( !CheckLocationPermission())
            {
                RequestLocationPermission();
            }
            if( !this.CheckBluetoothPermission())
            {
                RequestBluetoothPermission();
            }
        }
    }

    // Start a BLE scan filtered by the current device type
    @Keep public void StartScanningAll()
    {
        // isScanning keeps a second startScan from being issued with a new callback while one is
        // active. StopScanningAll and the adapter turning off clear it.
        if( mBluetoothAdapter.isEnabled() && CheckLocationPermission() && !isScanning)
        {
            List<ScanFilter> filters = new ArrayList<ScanFilter>();

            // Each role gets the service filters the OS should pass. E_Treadmill has no break, so
            // it also gets the running speed and cadence filter and the two steering filters;
            // E_RunSpeedSensor likewise continues into the steering filters. Roles without a case,
            // such as E_Controllable, get an empty list, which lets every advertisement through to
            // the scan callback.
            switch (scanDeviceType)
            {
                case E_PowerSource:
                case E_SecondaryPower:
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_CYCLING_POWER)).build());
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_FITNESS_MACHINE)).build());
                    break;

                case E_Cadence:
                case E_CycleSpeedSensor:
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_CYCLING_SPEED_CADENCE)).build());
                    break;

                case E_Treadmill:
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_RUNNING_ASSAULT)).build());
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_CYCLING_POWER)).build());
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_FITNESS_MACHINE)).build());
                case E_RunSpeedSensor:
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_RUNNING_SPEED_CADENCE)).build());
                case E_Steering:
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_SMART_STEER_BLOCK)).build());
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_ELITE_STERZO_SMART)).build());
                    break;

                case E_HeartRate:
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_HEART_RATE)).build());
                    break;

                default:
                    break;
            }

            // Balanced mode trades scan latency against power use.
            ScanSettings settings = new ScanSettings.Builder().setScanMode( ScanSettings.SCAN_MODE_BALANCED).build();

            // A new callback is made for each scan and stored, so StopScanningAll can stop this
            // exact scan.
            mScanCallback = getScanCallback();

            mBluetoothLeScanner.startScan( filters, settings, mScanCallback);
            isScanning = true;

            // Both timeouts start with the scan; each ends in DisconnectAllTask unless it is
            // cancelled first.
            StartUserNoResponseTimer();
            StarScanTimer();
        }
    }

    // No-response timeout: stop and disconnect after 55 seconds
    @Keep public void StartUserNoResponseTimer()
    {
        // Cancelling first keeps only one no-response task pending. ConnectDevice,
        // DisconnectDevice, StartScan and StopScan restart it, so each of these steps gives a full
        // new timeout.
        StopUserNoResponseTimer();
        timer = new Timer();
        timer.schedule( DisconnectAllTask(), MAX_USER_NO_RESPONSE_TIME * 1000L);
    }

    @Keep public void StepTreadmillGrade( boolean up, boolean push)
    {
        // up and push go unchanged to the sensor's MillGradeStep; the gating matches
        // SetTreadmillGrade.
        if( mBluetoothAdapter.isEnabled())
        {
            if( this.pairedList.containsKey( EDeviceTypeEnum.E_Treadmill))
            {
                Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Treadmill);
                if( IsSensorValid( mSensor))
                {
                    mSensor.MillGradeStep( up, push);
                }
            }
        }
    }

    @Keep public void StepTreadmillSpeed( boolean up, boolean push)
    {
        // Same as StepTreadmillGrade, but for speed through MillSpeedStep.
        if( mBluetoothAdapter.isEnabled())
        {
            if( this.pairedList.containsKey( EDeviceTypeEnum.E_Treadmill))
            {
                Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Treadmill);
                if( IsSensorValid( mSensor))
                {
                    mSensor.MillSpeedStep( up, push);
                }
            }
        }
    }

    @Keep public void StopScan()
    {
        // StopScanningAll cancels the no-response timer, and it is started again right after, so
        // the timeout runs again from zero once a scan stops. The scan timer is cancelled and not
        // restarted.
        StopScanningAll();
        scannedList.clear();

        StartUserNoResponseTimer();
        StopScanTimer();
    }

    @Keep public void StopScanTimer()
    {
        // Cancel has no effect on an already cancelled Timer, so repeated calls change nothing;
        // purge drops the cancelled tasks from its queue.
        if( scanTimer != null)
        {
            scanTimer.cancel();
            scanTimer.purge();
        }
    }

    // Stop all scanning
    @Keep public void StopScanningAll()
    {
        // With the adapter off or location unavailable, nothing here runs: isScanning and
        // scanDeviceType keep their values and the no-response timer keeps running.
        // didUpdateState(false) does the same reset when the adapter goes off.
        if( mBluetoothAdapter.isEnabled() && CheckLocationPermission())
        {
            firstScan = false;
            // Every stop ends pending auto-connect, so a saved device that reports after scanning
            // has stopped goes through the manual path.
            this.autoConnect = false; this.autoConnectPower = false; this.autoConnectCadence = false; this.autoConnectControllable = false;
            this.autoConnectHeart = false; this.autoConnectSpeedSensor = false; this.autoConnectSecondaryPower = false;

            if (mBluetoothLeScanner != null)
            {
                // stopScan needs the callback the scan started with; when none is stored, no scan
                // was started.
                if (mScanCallback != null)
                {
                    mBluetoothLeScanner.stopScan(mScanCallback);
                }
            }
            isScanning = false;
            scanDeviceType = EDeviceTypeEnum.E_DeviceTypeNone;
            StopUserNoResponseTimer();
        }
    }

    @Keep public void StopUserNoResponseTimer()
    {
        // The Timer field keeps the cancelled Timer, which StartUserNoResponseTimer replaces with
        // a new one.
        if( timer != null)
        {
            timer.cancel();
            timer.purge();
        }
    }

    @Keep public boolean SupportsBle()
    {
        // Tells whether the hardware has Bluetooth LE at all, whatever the permissions or adapter
        // state.
        return thisActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /******************     Callback     *********************************************************************/

    @Keep public static native void ConnectivityDataCallback( String pMessage);

    @Keep public void Ticker()
    {
    }

    public void UnpairDevice( EDeviceTypeEnum pDeviceType)
    {
        // Each branch removes the role from pairedList, reports success for it and clears the
        // sensor's flag for that role. It disconnects the sensor only when no related role still
        // holds the same identifier. A role that is not paired reports nothing. scannedList is
        // cleared at the end whichever branch ran.
        if( pDeviceType == EDeviceTypeEnum.E_Steering)
        {
            if( this.pairedList.containsKey(EDeviceTypeEnum.E_Steering))
            {
                Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Steering);
                this.pairedList.remove(EDeviceTypeEnum.E_Steering);
                onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_Steering.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());

                // Steering uses ForceDisconnect and clears its steering data. When the steering
                // device is also the power device, it stays connected.
                if( this.pairedList.containsKey(EDeviceTypeEnum.E_PowerSource))
                {
                    if( !this.pairedList.get( EDeviceTypeEnum.E_PowerSource).myPeripheralIdentifier.equals( mSensor.myPeripheralIdentifier))
                    {
                        mSensor.ForceDisconnect();
                        mSensor.IsSteeringFlagRead = false;
                        mSensor.sensorSteerModeData = null;
                    }
                }
                else // There is no power device
                {
                    mSensor.ForceDisconnect();
                    mSensor.IsSteeringFlagRead = false;
                    mSensor.sensorSteerModeData = null;
                }
            }
        }
        else if( pDeviceType == EDeviceTypeEnum.E_Treadmill)
        {
            if( this.pairedList.containsKey(EDeviceTypeEnum.E_Treadmill))
            {
                Sensor mSensor = this.pairedList.get(EDeviceTypeEnum.E_Treadmill);
                // A treadmill and a running speed sensor can be the same device, so it is
                // disconnected only when the other role does not hold it. The running speed and
                // cycling speed branches below follow the same rule.
                if( IsSensorValid( mSensor)) { mSensor.treadmillConnectCallback = false; }
                this.pairedList.remove(EDeviceTypeEnum.E_Treadmill);
                onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_Treadmill.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());

                if( this.pairedList.get( EDeviceTypeEnum.E_RunSpeedSensor) != null)
                {
                    if( this.pairedList.get( EDeviceTypeEnum.E_RunSpeedSensor).myPeripheralIdentifier.equals( mSensor.myPeripheralIdentifier) == false)
                    {
                        mSensor.Disconnect();
                    }
                }
                else
                {
                    mSensor.Disconnect();
                }
            }
        }
        else if( pDeviceType == EDeviceTypeEnum.E_RunSpeedSensor)
        {
            if( this.pairedList.containsKey(EDeviceTypeEnum.E_RunSpeedSensor))
            {
                Sensor mSensor = this.pairedList.get(EDeviceTypeEnum.E_RunSpeedSensor);
                if( IsSensorValid( mSensor)) { mSensor.runCadenceConnectCallback = false; }
                this.pairedList.remove(EDeviceTypeEnum.E_RunSpeedSensor);
                onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_RunSpeedSensor.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());

                if( this.pairedList.get( EDeviceTypeEnum.E_Treadmill) != null)
                {
                    if( this.pairedList.get( EDeviceTypeEnum.E_Treadmill).myPeripheralIdentifier.equals( mSensor.myPeripheralIdentifier) == false)
                    {
                        mSensor.Disconnect();
                    }
                }
                else
                {
                    mSensor.Disconnect();
                }
            }
        }
        else if( pDeviceType == EDeviceTypeEnum.E_CycleSpeedSensor)
        {
            if( this.pairedList.containsKey(EDeviceTypeEnum.E_CycleSpeedSensor))
            {
                Sensor mSensor = this.pairedList.get(EDeviceTypeEnum.E_CycleSpeedSensor);
                if( IsSensorValid( mSensor)) { mSensor.speedSensorConnectCallback = false; }
                this.pairedList.remove(EDeviceTypeEnum.E_CycleSpeedSensor);
                onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_CycleSpeedSensor.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());

                if( this.pairedList.get( EDeviceTypeEnum.E_Cadence) != null)
                {
                    if( this.pairedList.get( EDeviceTypeEnum.E_Cadence).myPeripheralIdentifier.equals( mSensor.myPeripheralIdentifier) == false)
                    {
                        mSensor.Disconnect();
                    }
                }
                else
                {
                    mSensor.Disconnect();
                }
            }
        }
        else if( pDeviceType == EDeviceTypeEnum.E_Controllable)
        {
            // The controllable role never disconnects its sensor; only the controllable data is
            // reset, and the connection stays as it is.
            if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
            {
                Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);
                if( IsSensorValid( mSensor)) { mSensor.controllableConnectCallback = false; }
                mSensor.ResetControllableData();
                this.pairedList.remove( EDeviceTypeEnum.E_Controllable);
                onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_Controllable.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());
            }
        }
        else if( pDeviceType == EDeviceTypeEnum.E_Cadence)
        {
            if( this.pairedList.containsKey( EDeviceTypeEnum.E_Cadence))
            {
                Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Cadence);
                if( this.IsSensorValid( mSensor)) { mSensor.cadenceConnectCallback = false; }
                this.pairedList.remove( EDeviceTypeEnum.E_Cadence);
                onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_Cadence.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());

                // Cadence is disconnected only when neither power nor heart rate holds the same
                // device. Example: a combined cadence and heart rate device unpaired as cadence
                // stays connected while E_HeartRate is paired to it.
                if( this.scanMechanism == EScanMechanism.ScanOnly)
                {
                    if( this.pairedList.containsKey( EDeviceTypeEnum.E_PowerSource))
                    {
                        if( !this.pairedList.get( EDeviceTypeEnum.E_PowerSource).myPeripheralIdentifier.equals( mSensor.myPeripheralIdentifier))
                        {
                            if( this.pairedList.containsKey( EDeviceTypeEnum.E_HeartRate))
                            {
                                if( !this.pairedList.get( EDeviceTypeEnum.E_HeartRate).myPeripheralIdentifier.equals( mSensor.myPeripheralIdentifier))
                                {
                                    mSensor.Disconnect();
                                }
                            }
                            else // There is no heart rate device
                            {
                                mSensor.Disconnect();
                            }
                        }
                    }
                    else // There is no power device
                    {
                        mSensor.Disconnect();
                    }
                }
            }
        }
        else if( pDeviceType == EDeviceTypeEnum.E_HeartRate)
        {
            if( this.pairedList.containsKey( EDeviceTypeEnum.E_HeartRate))
            {
                Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_HeartRate);
                if( this.IsSensorValid( mSensor)) { mSensor.heartConnectCallback = false; }
                this.pairedList.remove( EDeviceTypeEnum.E_HeartRate);
                onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_HeartRate.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());

                // Mirror of the cadence rule: heart rate is disconnected only when neither power
                // nor cadence holds the same device.
                if( this.scanMechanism == EScanMechanism.ScanOnly)
                {
                    if( this.pairedList.containsKey( EDeviceTypeEnum.E_PowerSource))
                    {
                        if( !this.pairedList.get( EDeviceTypeEnum.E_PowerSource).myPeripheralIdentifier.equals( mSensor.myPeripheralIdentifier))
                        {
                            if( this.pairedList.containsKey( EDeviceTypeEnum.E_Cadence))
                            {
                                if( !this.pairedList.get( EDeviceTypeEnum.E_Cadence).myPeripheralIdentifier.equals( mSensor.myPeripheralIdentifier))
                                {
                                    mSensor.Disconnect();
                                }
                            }
                            else // There is no cadence device
                            {
                                mSensor.Disconnect();
                            }
                        }
                    }
                    else // There is no power device
                    {
                        mSensor.Disconnect();
                    }
                }
            }
        }
        else if( pDeviceType == EDeviceTypeEnum.E_SecondaryPower)
        {
            if( this.pairedList.containsKey( EDeviceTypeEnum.E_SecondaryPower))
            {
                Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_SecondaryPower);
                if( this.IsSensorValid( mSensor)) { mSensor.secondaryPowerConnectCallback = false; }
                this.pairedList.remove( EDeviceTypeEnum.E_SecondaryPower);
                onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_SecondaryPower.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());
                // Secondary power is disconnected without checking other roles.
                mSensor.Disconnect();
            }
        }
        else if( pDeviceType == EDeviceTypeEnum.E_PowerSource)
        {
            // Dependent roles are unpaired before E_PowerSource is removed, because their checks
            // read pairedList.get(E_PowerSource), and removing it first would make those lookups
            // null. A dependent sensor is disconnected only when it is not the power device
            // itself. Controllable is an exception and is never disconnected, and secondary power
            // is always disconnected.
            if( this.pairedList.containsKey( EDeviceTypeEnum.E_PowerSource))
            {
                // Unpair every type that depends on the power device first
                if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
                {
                    Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);
                    if( this.IsSensorValid( mSensor)) { mSensor.controllableConnectCallback = false; }
                    mSensor.ResetControllableData();
                    this.pairedList.remove( EDeviceTypeEnum.E_Controllable);
                    onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_Controllable.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());
                }
                if( this.pairedList.containsKey( EDeviceTypeEnum.E_Cadence))
                {
                    Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Cadence);
                    if( this.IsSensorValid( mSensor)) { mSensor.cadenceConnectCallback = false; }
                    this.pairedList.remove( EDeviceTypeEnum.E_Cadence);
                    onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_Cadence.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());

                    if( this.scanMechanism == EScanMechanism.ScanOnly && !this.pairedList.get( EDeviceTypeEnum.E_PowerSource).myPeripheralIdentifier.equals( mSensor.myPeripheralIdentifier))
                    {
                        mSensor.Disconnect();
                    }
                }

                if( this.pairedList.containsKey( EDeviceTypeEnum.E_HeartRate))
                {
                    Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_HeartRate);
                    if( this.IsSensorValid( mSensor)) { mSensor.heartConnectCallback = false; }
                    this.pairedList.remove( EDeviceTypeEnum.E_HeartRate);
                    onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_HeartRate.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());
                    if( this.scanMechanism == EScanMechanism.ScanOnly && !this.pairedList.get( EDeviceTypeEnum.E_PowerSource).myPeripheralIdentifier.equals( mSensor.myPeripheralIdentifier))
                    {
                        mSensor.Disconnect();
                    }
                }

                if( this.pairedList.containsKey( EDeviceTypeEnum.E_SecondaryPower))
                {
                    Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_SecondaryPower);
                    if( this.IsSensorValid( mSensor)) { mSensor.secondaryPowerConnectCallback = false; }
                    this.pairedList.remove( EDeviceTypeEnum.E_SecondaryPower);
                    onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_SecondaryPower.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());
                    mSensor.Disconnect();
                }


                if( this.pairedList.containsKey( EDeviceTypeEnum.E_Steering))
                {
                    Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Steering);
                    this.pairedList.remove( EDeviceTypeEnum.E_Steering);
                    onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_Steering.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());
                    if( !this.pairedList.get( EDeviceTypeEnum.E_PowerSource).myPeripheralIdentifier.equals( mSensor.myPeripheralIdentifier))
                    {
                        mSensor.ForceDisconnect();
                        mSensor.IsSteeringFlagRead = false;
                        mSensor.sensorSteerModeData = null;
                    }
                }

                // The power sensor is disconnected last, after every dependent role has let go of
                // it.
                Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_PowerSource);
                if( IsSensorValid( mSensor)) { mSensor.powerConnectCallback = false; }
                this.pairedList.remove( EDeviceTypeEnum.E_PowerSource);
                onDisconnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_PowerSource.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());

                if( this.scanMechanism == EScanMechanism.ScanOnly)
                {
                    mSensor.Disconnect();
                }
            }
        }

        scannedList.clear();
    }



    @Keep public void WriteGrade( float pGrade1, float pGrade2)
    {
        // Both grade values go unchanged to the controllable sensor's WriteGrade. Only the adapter
        // state and a valid sensor are checked, not the connection.
        if( mBluetoothAdapter.isEnabled())
        {
            if( this.pairedList.containsKey( EDeviceTypeEnum.E_Controllable))
            {
                Sensor mSensor = this.pairedList.get( EDeviceTypeEnum.E_Controllable);

                if( IsSensorValid( mSensor))
                {
                    mSensor.WriteGrade( pGrade1, pGrade2);
                }
            }
        }
    }

    @Keep public void WriteZeroGrade( int pValue)
    {
        if( mBluetoothAdapter.isEnabled())
        {
            // pValue is an ordinal, so any paired role can be targeted. Only a sensor that offers
            // control gets the write, made with its own GATT handle and write characteristic.
            EDeviceTypeEnum tempType = EDeviceTypeEnum.values()[ pValue];

            if( this.pairedList.containsKey( tempType))
            {
                Sensor mSensor = this.pairedList.get( tempType);

                if( IsSensorValid( mSensor) && mSensor.hasControllable)
                {
                    mSensor.WriteZeroGrade( mSensor.bluetoothGatt, mSensor.writeCharacteristic);
                }
            }
        }
    }

    // Handle the Bluetooth adapter turning on or off
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Keep public void didUpdateState( boolean pState)
    {
        if( pState)
        {
            // After the adapter comes on, the scanner is fetched again if it was missing, and the
            // thread waits 500 ms before going on.
            if( this.mBluetoothLeScanner==null)
            {
                this.mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                }
            }

            // The same auto-connect of the saved power device as in OnInitialized, run again so
            // that a saved setup reconnects when Bluetooth returns.
            if( this.isWidgetInitialized && this.autoConnect && this.autoConnectPower)
            {
                if( this.autoConnectDeviceList.containsKey( EDeviceTypeEnum.E_PowerSource))
                {
                    DeviceInformation aPowerInfo = this.autoConnectDeviceList.get( EDeviceTypeEnum.E_PowerSource);
                    boolean exists = SensorExists( aPowerInfo.deviceUuid);
                    Sensor aSensor = new Sensor( GetBTLEManager(), aPowerInfo.deviceUuid, aPowerInfo.deviceName);
                    aSensor.hasPower        = aPowerInfo.hasPower;
                    aSensor.hasControllable = aPowerInfo.hasControllable;
                    aSensor.hasCadence      = aPowerInfo.hasCadence;
                    aSensor.hasHeart        = aPowerInfo.hasHeart;
                    aSensor.hasSpeed        = aPowerInfo.hasSpeed;
                    aSensor.sensorName      = aPowerInfo.deviceName;

                    if(!exists)
                    {
                        this.deviceList.add(aSensor);
                    }
                    else
                    {
                        aSensor = GetSensor( aPowerInfo.deviceUuid);
                    }

                    if( this.scanMechanism == EScanMechanism.ScanOnly)
                    {
                        aSensor.Connect();
                    }
                }
            }

            // Each paired role reconnects with its write and Wahoo characteristics cleared, so the
            // ones from before the adapter went off are not used. Roles that share the power
            // sensor's identifier are skipped and reconnect through E_PowerSource.
            if( this.isWidgetInitialized && this.pairedList.size()>0)
            {
                for( Map.Entry<EDeviceTypeEnum, Sensor> singleDevice : pairedList.entrySet() )
                {
                    if( singleDevice.getKey() == EDeviceTypeEnum.E_PowerSource)
                    {
                        singleDevice.getValue().writeCharacteristic = null;
                        singleDevice.getValue().wahooCharacteristic = null;
                        singleDevice.getValue().Connect();
                    }
                    else
                    {
                        Sensor thePowerDevice = this.pairedList.get( EDeviceTypeEnum.E_PowerSource);

                        if( thePowerDevice == null || !singleDevice.getValue().myPeripheralIdentifier.equals( thePowerDevice.myPeripheralIdentifier))
                        {
                            singleDevice.getValue().writeCharacteristic = null;
                            singleDevice.getValue().wahooCharacteristic = null;
                            singleDevice.getValue().Connect();
                        }
                    }
                }
            }
        }
        // JUST TURNED OFF
        else
        {
            // When this runs from the receiver after STATE_OFF, the adapter is no longer STATE_ON,
            // so stopScan is skipped; the state below is reset either way.
            if( mBluetoothLeScanner != null && mScanCallback != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
            {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }

            // This repeats the reset in StopScanningAll, which would not run now because the
            // adapter is off.
            isScanning = false;
            scanDeviceType = EDeviceTypeEnum.E_DeviceTypeNone;
            StopUserNoResponseTimer();
            StopScanTimer();

            // Every known sensor is marked disconnected and loses its data and characteristics.
            // pairedList keeps its roles, so the STATE_ON branch can reconnect them.
            for (Sensor singleDevice : this.deviceList)
            {
                singleDevice.ResetAllData();
                singleDevice.isConnected = false;
                singleDevice.writeCharacteristic = null;
                singleDevice.wahooCharacteristic = null;
            }

            // The host learns of the loss as a single failure with E_BluetoothConnectFail.
            onConnectSuccessOrFailCallbackDelegate( EDeviceTypeEnum.E_DeviceTypeNone.ordinal(), ESuccessOrFailEnum.E_Failure.ordinal(), "", EConnectionFailTypeEnum.E_BluetoothConnectFail.ordinal());
        }
    }
}
