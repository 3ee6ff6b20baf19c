package com.jalvarel.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.liabarcarandroid.CarControlActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 与车锁的蓝牙串口(SPP)连接：连接线程、收发线程，状态和数据通过Handler报告。
 * Handler消息：MESSAGE_STATE_CHANGE(arg1: 2 连接中, 3 已连接, 4 连接失败, 5 连接断开)，
 * MESSAGE_READ(obj: 收到的字节)，MESSAGE_WRITE(obj: 发出的字节)，
 * MESSAGE_DEVICE_NAME(data: DEVICE_NAME)，MESSAGE_TOAST(连接失败/断开)。
 */
public class BluetoothService {

	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 连接状态
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	/** 仅用于消息：连接失败 */
	public static final int STATE_FAILED = 4;
	/** 仅用于消息：连接断开 */
	public static final int STATE_LOST = 5;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(CarControlActivity.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	/** 0 无, 1 监听, 2 连接中, 3 已连接 */
	public synchronized int getState() {
		return mState;
	}

	/** 连接设备 */
	public synchronized void connect(BluetoothDevice device) {
		if (mState == STATE_CONNECTING && mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		setState(STATE_CONNECTING);
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(CarControlActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		String name = null;
		try {
			name = device.getName();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		bundle.putString(CarControlActivity.DEVICE_NAME, name);
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	/** 断开连接 */
	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mState = STATE_NONE;
	}

	/** 发送指令 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void connectionFailed() {
		synchronized (this) {
			mState = STATE_NONE;
			mConnectThread = null;
		}
		mHandler.obtainMessage(CarControlActivity.MESSAGE_STATE_CHANGE, STATE_FAILED, -1)
				.sendToTarget();
		mHandler.obtainMessage(CarControlActivity.MESSAGE_TOAST).sendToTarget();
	}

	private void connectionLost(ConnectedThread thread) {
		synchronized (this) {
			if (mConnectedThread != thread) {
				// 已主动断开或重新连接
				return;
			}
			mState = STATE_NONE;
			mConnectedThread = null;
		}
		mHandler.obtainMessage(CarControlActivity.MESSAGE_STATE_CHANGE, STATE_LOST, -1)
				.sendToTarget();
		mHandler.obtainMessage(CarControlActivity.MESSAGE_TOAST).sendToTarget();
	}

	/** 连接线程 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;
		private volatile boolean canceled = false;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				if (mAdapter != null) {
					mAdapter.cancelDiscovery();
				}
				mmSocket.connect();
			} catch (Exception e) {
				close();
				if (!canceled) {
					connectionFailed();
				}
				return;
			}
			synchronized (BluetoothService.this) {
				if (canceled) {
					close();
					return;
				}
				connected(mmSocket, mmDevice);
			}
		}

		private void close() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void cancel() {
			canceled = true;
			close();
		}
	}

	/** 收发线程 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						throw new IOException("stream closed");
					}
					byte[] data = new byte[bytes];
					System.arraycopy(buffer, 0, data, 0, bytes);
					mHandler.obtainMessage(CarControlActivity.MESSAGE_READ, bytes, -1, data)
							.sendToTarget();
				} catch (Exception e) {
					connectionLost(this);
					break;
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				mHandler.obtainMessage(CarControlActivity.MESSAGE_WRITE, -1, -1, buffer)
						.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
