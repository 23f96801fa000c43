/*
 * Stand-in for a VeltaFen tag as a GATT peripheral, for tests under Robolectric. It is a shadow of
 * BluetoothGatt on top of Robolectric's ShadowBluetoothGatt, and it hooks ShadowBluetoothDevice's
 * connections. A tag offers the services and characteristics that VeltafenBeaconService looks for
 * (the config service, the LED/buzzer characteristic, the UART service with its notify descriptor),
 * connects when the app connects, answers reads from the bytes it holds and keeps what is written
 * to it. It holds nothing but what the test set up and the app wrote. Use it with
 * @Config(shadows = StandInTag.class).
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class StandInTag extends ShadowBluetoothGatt {

    private static final Map<String, Tag> tags = new HashMap<>();
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @RealObject
    private BluetoothGatt gatt;
    /** As on Android, one read or write at a time: another one meanwhile is refused. */
    private boolean busy;

    /** One tag: its address, the bytes of each characteristic and what the app wrote to it. */
    public static class Tag {
        public final String address;
        public final Map<String, byte[]> values = new HashMap<>();
        public final List<String> writes = new ArrayList<>();
        public final List<byte[]> written = new ArrayList<>();
        public int connections;
        private BluetoothGatt current;

        Tag(String address) {
            this.address = address;
        }

        /** Sets the bytes of the characteristic that VeltafenBeaconService names field. */
        public Tag set(String field, byte[] value) {
            values.put(field, value);
            return this;
        }

        public byte[] get(String field) {
            return values.get(field);
        }

        /** Bytes the app wrote to the characteristic named field, oldest first. */
        public List<byte[]> writesTo(String field) {
            List<byte[]> list = new ArrayList<>();
            for (int i = 0; i < writes.size(); i++) {
                if (writes.get(i).equals(field)) list.add(written.get(i));
            }
            return list;
        }

        /** The tag notifies on its UART TX characteristic, as it does when it answers a command. */
        public void notifyUart(byte[] value) {
            BluetoothGattCharacteristic tx = current.getService(uuid("UART_SERVICE_UUID"))
                    .getCharacteristic(uuid("UART_TX_CHARACTERISTIC_UUID"));
            tx.setValue(value);
            shadowOf(current).getGattCallback().onCharacteristicChanged(current, tx);
        }

        /** The tag drops the link, as it does when it restarts (into its firmware loader, say). */
        public void dropLink() {
            shadowOf(current).notifyDisconnection(address);
        }

        void onNewConnection(BluetoothGatt gatt) {
            current = gatt;
            connections++;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService config = new BluetoothGattService(uuid("CONFIG_SERVICE_UUID"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String field : CONFIG_CHARACTERISTICS) {
                config.addCharacteristic(characteristic(field));
            }
            BluetoothGattService uart = new BluetoothGattService(uuid("UART_SERVICE_UUID"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            uart.addCharacteristic(characteristic("UART_RX_CHARACTERISTIC_UUID"));
            BluetoothGattCharacteristic tx = characteristic("UART_TX_CHARACTERISTIC_UUID");
            tx.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
            uart.addCharacteristic(tx);
            shadow.addDiscoverableService(config);
            shadow.addDiscoverableService(uart);
            shadow.allowCharacteristicNotification(tx);
            // the link comes up a moment later, as a radio reports it
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
        }
    }

    private static final String[] CONFIG_CHARACTERISTICS = {"CONFIG_UUID_CHARACTERISTIC_UUID",
            "CONFIG_RSSI_CHARACTERISTIC_UUID", "CONFIG_MAJOR_MINOR_CHARACTERISTIC_UUID",
            "CONFIG_INTERVAL_CHARACTERISTIC_UUID", "CONFIG_TX_POWER_CHARACTERISTIC_UUID",
            "CONFIG_CONNECTABLE_TIMEOUT_UUID", "CONFIG_SECURITY_CODE_UUID", "CONFIG_BATTERY_VOLTAGE_UUID",
            "CONFIG_TAG_INFO_UUID", "CONFIG_LED_BUZZER_UUID"};

    private static BluetoothGattCharacteristic characteristic(String field) {
        return new BluetoothGattCharacteristic(uuid(field),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** The UUID that VeltafenBeaconService keeps in its constant named field. */
    static UUID uuid(String field) {
        try {
            java.lang.reflect.Field f = Class.forName("veltafen.SDK.Service.VeltafenBeaconService").getDeclaredField(field);
            f.setAccessible(true);
            return (UUID) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String fieldOf(UUID uuid) {
        for (String field : CONFIG_CHARACTERISTICS) {
            if (uuid(field).equals(uuid)) return field;
        }
        for (String field : new String[]{"UART_RX_CHARACTERISTIC_UUID", "UART_TX_CHARACTERISTIC_UUID"}) {
            if (uuid(field).equals(uuid)) return field;
        }
        return uuid.toString();
    }

    /** A tag at address that connects whenever the app connects to it. */
    public static Tag at(String address) {
        Tag tag = new Tag(address);
        tags.put(address, tag);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(tag::onNewConnection);
        return tag;
    }

    public static void reset() {
        tags.clear();
    }

    private Tag tag() {
        return tags.get(gatt.getDevice().getAddress());
    }

    /** Reads answer with the tag's bytes, a moment later, as a radio reports them. */
    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Tag tag = tag();
        if (tag == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return super.readCharacteristic(characteristic);
        }
        if (!claim()) {
            return false;
        }
        byte[] stored = tag.values.get(fieldOf(characteristic.getUuid()));
        byte[] value = stored == null ? new byte[0] : stored.clone();
        later(() -> {
            release();
            // as on Android 13 and later: the callback's default hands it on to the older form
            characteristic.setValue(value);
            getGattCallback().onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /** Writes go into the tag's bytes; the tag acknowledges them a moment later. */
    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Tag tag = tag();
        if (tag == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                || characteristic.getValue() == null) {
            return super.writeCharacteristic(characteristic);
        }
        if (!claim()) {
            return false;
        }
        String field = fieldOf(characteristic.getUuid());
        byte[] value = characteristic.getValue().clone();
        tag.values.put(field, value);
        tag.writes.add(field);
        tag.written.add(value);
        later(() -> {
            release();
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        }, RADIO_MS);
        return true;
    }

    private synchronized boolean claim() {
        if (busy) return false;
        busy = true;
        return true;
    }

    private synchronized void release() {
        busy = false;
    }

    private static void later(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    /**
     * Real time that a write's acknowledgement takes over the air: a thread that the app starts
     * along with the write finds the link still busy, as on a phone.
     */
    private static final long RADIO_MS = 30;

    private static void later(Runnable report, long realMs) {
        new Thread(() -> {
            try {
                Thread.sleep(realMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            later(report);
        }).start();
    }
}
