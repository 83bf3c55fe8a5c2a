// Stands in for the family Bluetooth LE scale (FAMI-SCALE), which these machines lack: under Robolectric it
// advertises every 100 ms on the main looper to the LeScanCallbacks the app registers with the Bluetooth adapter
// (BluetoothAdapter.startLeScan). The test that runs it sets whether Bluetooth is on and the weight standing on it.
package scale;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;

public final class FamiScale {
    /** The app reads adverts from devices whose name contains this. */
    public static final String NAME = "FAMI-SCALE";
    /** Advertising interval, ms. */
    public static final long INTERVAL = 100;
    /** Byte 6 of an advert: 3 when the weight has settled, 1 while it is still being measured. */
    public static final int STABLE = 3, MEASURING = 1;
    /** Adverts sent while measuring before the weight settles. */
    static final int SETTLE = 3;

    private static float weight;
    private static int measuring;
    private static BluetoothDevice device;
    private static Runnable loop;

    private FamiScale() {
    }

    /** Puts the scale in reach of the phone (which gets Bluetooth LE) with nobody on it, Bluetooth on or off. */
    public static void install(boolean bluetoothOn) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        setBluetooth(bluetoothOn);
        device = ShadowBluetoothDevice.newInstance("C8:FD:19:00:00:01");
        shadowOf(device).setName(NAME);
        weight = 0;
        measuring = 0;
        final Handler handler = new Handler(Looper.getMainLooper());
        loop = new Runnable() {
            @Override
            public void run() {
                if (loop != this) return;
                advertise();
                handler.postDelayed(this, INTERVAL);
            }
        };
        handler.postDelayed(loop, INTERVAL);
    }

    /** Switches the phone's Bluetooth on or off. */
    public static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** Someone steps on with this weight (kg), or off with 0; a new weight is measured for a while, then settles. */
    public static void stand(float kg) {
        weight = kg;
        measuring = kg > 0 ? SETTLE : 0;
    }

    /** One advert to every LE scan running now; nothing while the scale is empty. */
    static void advertise() {
        if (weight <= 0) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) return;
        byte[] record = record(weight, measuring > 0 ? MEASURING : STABLE);
        if (measuring > 0) measuring--;
        // Only callbacks registered through BluetoothAdapter.startLeScan hear the advert, always
        // at RSSI -60, while a real advertiser also reaches BluetoothLeScanner scans and its
        // signal strength varies.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    /**
     * A 62-byte scan record: flags, manufacturer data (byte 6 the state, bytes 7-8 the weight in 0.01 kg,
     * big-endian) and the complete local name; zero-padded.
     */
    public static byte[] record(float kg, int state) {
        byte[] r = new byte[62];
        int hundredths = Math.round(kg * 100);
        byte[] head = {0x02, 0x01, 0x06, 0x0c, (byte) 0xff, 0x01, (byte) state, (byte) (hundredths >> 8), (byte) hundredths};
        System.arraycopy(head, 0, r, 0, head.length);
        r[16] = (byte) (NAME.length() + 1);
        r[17] = 0x09;
        for (int i = 0; i < NAME.length(); i++) r[18 + i] = (byte) NAME.charAt(i);
        return r;
    }
}
