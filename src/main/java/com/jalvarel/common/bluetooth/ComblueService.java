package com.jalvarel.common.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;

import com.example.liabarcarandroid.CarControlActivity;
import com.jalvarel.common.base.JalvaRelApplication;

/**
 * 查找并配对车辆的蓝牙设备(名称 gAppContext.blueName 或地址 gAppContext.blueAddress)，
 * 配对成功后记下地址并通知 CarControlActivity 连接。
 */
public class ComblueService extends Service {

	private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

	private BluetoothAdapter mAdapter = null;
	private boolean isRegistered = false;
	private boolean isFinished = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null || !isCarDevice(device)) {
				return;
			}
			String action = intent.getAction();
			try {
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					pair(device);
				} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
						onPaired(device);
					}
				} else if (ACTION_PAIRING_REQUEST.equals(action)) {
					String pwd = getBluePwd(device.getAddress());
					if (pwd != null && pwd.length() > 0) {
						device.setPin(pwd.getBytes());
					}
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter == null || !mAdapter.isEnabled()) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (!isRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(ACTION_PAIRING_REQUEST);
			registerReceiver(mReceiver, filter);
			isRegistered = true;
		}
		isFinished = false;
		try {
			// 已配对的设备
			for (BluetoothDevice device : mAdapter.getBondedDevices()) {
				if (isCarDevice(device)) {
					onPaired(device);
					return START_NOT_STICKY;
				}
			}
			// 已知地址：直接配对
			String address = JalvaRelApplication.gAppContext.blueAddress;
			if (address != null && BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) {
				pair(mAdapter.getRemoteDevice(address.toUpperCase()));
			}
			// 否则搜索
			if (!isFinished) {
				mAdapter.startDiscovery();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return START_NOT_STICKY;
	}

	/** 是否车辆的蓝牙设备 */
	private boolean isCarDevice(BluetoothDevice device) {
		String address = JalvaRelApplication.gAppContext.blueAddress;
		if (address != null && address.length() > 0
				&& address.equalsIgnoreCase(device.getAddress())) {
			return true;
		}
		String name = JalvaRelApplication.gAppContext.blueName;
		try {
			return name != null && name.length() > 0 && name.equals(device.getName());
		} catch (SecurityException e) {
			return false;
		}
	}

	/** 配对 */
	private void pair(BluetoothDevice device) {
		if (isFinished) {
			return;
		}
		if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			device.createBond();
		}
		if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
			onPaired(device);
		}
	}

	/** 配对完成：记下地址，通知车辆控制页连接 */
	private void onPaired(BluetoothDevice device) {
		if (isFinished) {
			return;
		}
		isFinished = true;
		try {
			mAdapter.cancelDiscovery();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		JalvaRelApplication.gAppContext.blueAddress = device.getAddress();
		if (CarControlActivity.instance != null) {
			CarControlActivity.instance.stopSeach();
		}
	}

	/** 车辆蓝牙配对密码(car_info.bluePwd) */
	private String getBluePwd(String address) {
		String pwd = null;
		Cursor cursor = JalvaRelApplication.gAppContext.getmDBHelper().querySql(
				"select bluePwd from car_info where blueAddress='"
						+ address.replace("'", "''") + "'");
		if (cursor.moveToFirst()) {
			pwd = cursor.getString(0);
		}
		cursor.close();
		return pwd;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegistered) {
			unregisterReceiver(mReceiver);
			isRegistered = false;
		}
		if (mAdapter != null) {
			try {
				mAdapter.cancelDiscovery();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}
}
