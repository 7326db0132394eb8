// Stand-in for the BLE trainers and sensors the plug-in talks to: a simulated peripheral on
// Robolectric's Bluetooth shadows. It advertises the services and name it is given, accepts the
// GATT connection, offers its services and characteristics, completes the plug-in's descriptor
// writes and reads, answers the FTMS control point, sends notifications whose bytes it encodes
// from the numbers it is given, and records what the plug-in writes. Like a real Bluetooth
// stack, it hands every callback to the plug-in later, on the main looper.
package stubs;

import static com.velnerex.whooshgame.BTLEConstants.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SimulatedPeripheral {

    public static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    public static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    public static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    public static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;

    public static final UUID SERVICE_FEC = UUID.fromString("6E40FEC1-B5A3-F393-E0A9-E50E24DCCA9E");

    public final String address;
    private final String name;
    private final List<UUID> advertised;
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final Set<UUID> notifying = new HashSet<>();
    private final List<UUID> writtenTo = new ArrayList<>();
    private final List<byte[]> written = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback plugIn;
    private int crankRevolutions, crankEventTime, spinDownLowKmh, spinDownHighKmh;

    public SimulatedPeripheral(String address, String name, UUID... advertisedServices) {
        this.address = address;
        this.name = name;
        this.advertised = Arrays.asList(advertisedServices);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** An FTMS smart trainer: bike data with speed, cadence and power, control point, status. */
    public static SimulatedPeripheral ftmsTrainer(String address, String name) {
        return new SimulatedPeripheral(address, name, SERVICE_FITNESS_MACHINE)
                .offer(SERVICE_FITNESS_MACHINE, CHARACTERISTIC_FITNESS_MACHINE_FEATURE, READ,
                        // cadence (bit 1) and power (bit 14); target power (bit 3), simulation
                        // (bit 13) and spin down (bit 15)
                        new Packet().u32(1 << 1 | 1 << 14).u32(1 << 3 | 1 << 13 | 1 << 15).bytes())
                .offer(SERVICE_FITNESS_MACHINE, CHARACTERISTIC_FITNESS_MACHINE_INDOOR_BIKE_DATA, NOTIFY, null)
                .offer(SERVICE_FITNESS_MACHINE, CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT, WRITE | INDICATE, null)
                .offer(SERVICE_FITNESS_MACHINE, CHARACTERISTIC_FITNESS_MACHINE_STATUS, NOTIFY, null);
    }

    /** A trainer controlled by ANT FE-C pages over BLE, measuring through cycling power. */
    public static SimulatedPeripheral fecTrainer(String address, String name) {
        return powerMeter(address, name)
                .offer(SERVICE_FEC, TACX_FEC_READ_CHARACTERISTIC, NOTIFY, null)
                .offer(SERVICE_FEC, TACX_FEC_WRITE_CHARACTERISTIC, WRITE, null);
    }

    /** A cycling power meter with crank revolution data. */
    public static SimulatedPeripheral powerMeter(String address, String name) {
        return new SimulatedPeripheral(address, name, SERVICE_CYCLING_POWER)
                // crank revolution data supported (bit 3)
                .offer(SERVICE_CYCLING_POWER, CHARACTERISTIC_CYCLING_POWER_FEATURE, READ, new Packet().u32(1 << 3).bytes())
                .offer(SERVICE_CYCLING_POWER, CHARACTERISTIC_CYCLING_POWER_MEASUREMENT, NOTIFY, null);
    }

    public static SimulatedPeripheral heartRateMonitor(String address, String name) {
        return new SimulatedPeripheral(address, name, SERVICE_HEART_RATE)
                .offer(SERVICE_HEART_RATE, CHARACTERISTIC_HEART_RATE_MEASURMENT, NOTIFY, null);
    }

    public static SimulatedPeripheral treadmill(String address, String name) {
        return new SimulatedPeripheral(address, name, SERVICE_RUNNING_ASSAULT)
                .offer(SERVICE_RUNNING_ASSAULT, CHARACTERISTIC_TREADMILL_DATA, NOTIFY, null);
    }

    /** A running speed and cadence sensor. */
    public static SimulatedPeripheral footPod(String address, String name) {
        return new SimulatedPeripheral(address, name, SERVICE_RUNNING_SPEED_CADENCE)
                .offer(SERVICE_RUNNING_SPEED_CADENCE, CHARACTERISTIC_RSC_MESAURMENT, NOTIFY, null);
    }

    public static SimulatedPeripheral sterzo(String address, String name) {
        return new SimulatedPeripheral(address, name, SERVICE_ELITE_STERZO_SMART)
                .offer(SERVICE_ELITE_STERZO_SMART, CHARACTERISTIC_STERZO_ANGLE, NOTIFY, null);
    }

    /** Adds a characteristic, with its client configuration descriptor when it notifies. */
    public SimulatedPeripheral offer(UUID service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (NOTIFY | INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(value);
        services.computeIfAbsent(service, id -> new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY))
                .addCharacteristic(characteristic);
        return this;
    }

    public SimulatedPeripheral offerText(UUID service, UUID uuid, String text) {
        return offer(service, uuid, READ, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The target speeds a spin-down answer carries. */
    public SimulatedPeripheral spinDownTargets(int lowKmh, int highKmh) {
        spinDownLowKmh = lowKmh;
        spinDownHighKmh = highKmh;
        return this;
    }

    /** Puts the advertisement where the next LE scan finds it. */
    public SimulatedPeripheral advertise() {
        Packet data = new Packet();
        for (UUID service : advertised) {
            // complete list of 128-bit service UUIDs, little-endian
            data.u8(17).u8(0x07).u64(service.getLeastSignificantBits()).u64(service.getMostSignificantBits());
        }
        if (name != null) {
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            data.u8(text.length + 1).u8(0x09).raw(text);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every result has a fixed signal strength of -50 dBm, whereas real advertisements vary.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(data.bytes()), -50, System.nanoTime()));
        return this;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** How many writes the plug-in has made. */
    public int writeCount() {
        return written.size();
    }

    /** What the plug-in wrote to one characteristic, in order. */
    public List<byte[]> written(UUID uuid) {
        List<byte[]> values = new ArrayList<>();
        for (int i = 0; i < written.size(); i++) {
            if (writtenTo.get(i).equals(uuid)) {
                values.add(written.get(i));
            }
        }
        return values;
    }

    /** The latest write to one characteristic, or null. */
    public byte[] lastWritten(UUID uuid) {
        List<byte[]> values = written(uuid);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /** Cycling power 2A63 with crank revolution data. */
    public void sendCyclingPower(int watts, int rpm) {
        advanceCrank(rpm);
        notify(CHARACTERISTIC_CYCLING_POWER_MEASUREMENT,
                new Packet().u16(1 << 5).u16(watts).u16(crankRevolutions).u16(crankEventTime).bytes());
    }

    /** Heart rate 2A37 as a single byte. */
    public void sendHeartRate(int bpm) {
        notify(CHARACTERISTIC_HEART_RATE_MEASURMENT, new Packet().u8(0).u8(bpm).bytes());
    }

    /** Indoor bike data 2AD2: speed, cadence (bit 2) and power (bit 6). */
    public void sendIndoorBikeData(float kmh, int rpm, int watts) {
        notify(CHARACTERISTIC_FITNESS_MACHINE_INDOOR_BIKE_DATA,
                new Packet().u16(1 << 2 | 1 << 6).u16(Math.round(kmh * 100)).u16(rpm * 2).u16(watts).bytes());
    }

    /** Running speed and cadence 2A53. */
    public void sendRunningSpeed(float kmh, int stepsPerMinute) {
        notify(CHARACTERISTIC_RSC_MESAURMENT,
                new Packet().u8(0).u16(Math.round(kmh / 3.6f * 256)).u8(stepsPerMinute).bytes());
    }

    /** Treadmill data 2ACD with the instantaneous speed. */
    public void sendTreadmillSpeed(float kmh) {
        notify(CHARACTERISTIC_TREADMILL_DATA, new Packet().u16(0).u16(Math.round(kmh * 100)).bytes());
    }

    /** The Sterzo angle in degrees, negative to the left, as a signed 16-bit value. */
    public void sendSteeringAngle(float degrees) {
        notify(CHARACTERISTIC_STERZO_ANGLE, new Packet().u16(Math.round(degrees)).bytes());
    }

    /** FTMS status 2ADA: spin-down status (op code 0x14). */
    public void sendSpinDownStatus(int status) {
        notify(CHARACTERISTIC_FITNESS_MACHINE_STATUS, new Packet().u8(0x14).u8(status).bytes());
    }

    /** Sends a value on a characteristic, if the plug-in has switched its notifications on. */
    public void notify(UUID uuid, byte[] value) {
        if (!isConnected() || !notifying.contains(uuid)) {
            return;
        }
        BluetoothGattCharacteristic characteristic = find(uuid);
        BluetoothGatt connection = gatt;
        later(() -> {
            characteristic.setValue(value);
            plugIn.onCharacteristicChanged(connection, characteristic, value);
        });
    }

    // One crank revolution per message, at the time that gives this cadence
    private void advanceCrank(int rpm) {
        if (rpm > 0) {
            crankRevolutions++;
            crankEventTime += 61440 / rpm;
        }
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : services.values()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        throw new IllegalArgumentException("not offered: " + uuid);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying.clear();
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        plugIn = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(plugIn));
        services.values().forEach(shadow::addDiscoverableService);
        later(() -> shadow.notifyConnection(address));
    }

    private void answer(BluetoothGattCharacteristic characteristic, byte[] value) {
        writtenTo.add(characteristic.getUuid());
        written.add(value);
        if (characteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT)) {
            // response code, the request's op code, success
            Packet response = new Packet().u8(0x80).u8(value[0]).u8(0x01);
            if (value[0] == 0x13) {
                response.u16(spinDownLowKmh * 100).u16(spinDownHighKmh * 100);
            }
            notify(characteristic.getUuid(), response.bytes());
        }
    }

    private static void later(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Passes the GATT callbacks on to the plug-in later, watching what it asks for. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Relay(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Any descriptor write turns notifications on, even one carrying the disable value; a
            // real peripheral stops sending once notifications are switched off.
            notifying.add(descriptor.getCharacteristic().getUuid());
            later(() -> to.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            later(() -> to.onCharacteristicRead(g, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            answer(characteristic, characteristic.getValue().clone());
            later(() -> to.onCharacteristicWrite(g, characteristic, status));
        }
    }

    /** Little-endian fields, encoded from numbers. */
    static class Packet {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Packet field(long value, int size) {
            for (int i = 0; i < size; i++) {
                out.write((int) (value >> (8 * i)));
            }
            return this;
        }

        Packet u8(long value) { return field(value, 1); }
        Packet u16(long value) { return field(value, 2); }
        Packet u32(long value) { return field(value, 4); }
        Packet u64(long value) { return field(value, 8); }

        Packet raw(byte[] value) {
            out.write(value, 0, value.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
