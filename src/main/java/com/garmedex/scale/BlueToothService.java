/*
 * Runs a Bluetooth LE scan for as long as the service lives and logs the name of each device the
 * scan reports. Each start through onStart fetches the adapter once from BluetoothManager, if not
 * already held, and starts scanning with the service itself as callback; onDestroy stops that
 * scan. onBind returns null, so clients cannot bind to it.
 */
package com.garmedex.scale;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 文件描述：控制蓝牙扫码的服务
 */

public class BlueToothService extends Service  implements BluetoothAdapter.LeScanCallback{


    BluetoothAdapter mBluetooth;
    public BlueToothService() {
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Deprecated
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        startScan();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // getName() can be null for a device with no known name; here it is only logged.
        Log.v("bluethooth","蓝牙数据:"+device.getName());
    }


    private void startScan(){
        Log.v("bluethooth","服务已经启动");
        // The adapter is fetched once and reused on later starts.
        if(mBluetooth==null) {
            BluetoothManager bluetoothMgr = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            mBluetooth = bluetoothMgr.getAdapter();
        }
        mBluetooth.startLeScan(this);
    }

    @Override
    public void onDestroy() {
        // Stops the scan that startScan began.
        if(mBluetooth!=null) {
            mBluetooth.stopLeScan(this);
        }
        super.onDestroy();
    }
}
