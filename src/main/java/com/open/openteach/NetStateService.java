package com.open.openteach;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.open.openteach.utils.Utils;

import static java.lang.Thread.MAX_PRIORITY;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class NetStateService extends Service {
	public static final String PING_URL = "ping.example";
	private BroadcastThread broadcastThread;

	/**
	 * Both worker threads read this flag and onDestroy clears it from another thread, so it is
	 * volatile to make the stop visible to their loops.
	 */
	private volatile boolean flag = true;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		System.out.println("oncreate()");
		broadcastThread = new BroadcastThread();
		broadcastThread.setPriority(MAX_PRIORITY - 3);
		broadcastThread.start();
		new NoticeThread().start();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		flag = false;
		// Closing the socket ends a receive that is waiting for an announcement.
		MulticastSocket socket = receiveMulticast;
		if (socket != null) {
			socket.close();
		}
	}

	private class NoticeThread extends Thread {
		@Override
		public void run() {
			while (flag) {
				try {
					// TERMINATED covers a receiver that stopped after an exception, for example
					// when its socket could not be opened or was closed.
					if (broadcastThread.getState() == State.WAITING
							|| broadcastThread.getState() == State.BLOCKED
							|| broadcastThread.getState() == State.TERMINATED) {
						broadcastThread.interrupt();
						broadcastThread = new BroadcastThread();
						broadcastThread.start();
						System.out
								.println("-----------------------BroadcastThread-----------------------");
					}
					try {
						Thread.sleep(3000); // 休眠3秒
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	//多播ip地址
	static String multicastHost = "224.0.0.1";
	//多播端口 
	static int localPort = 55559;

	InetAddress receiveAddress = null;

	/**
	 * The running BroadcastThread publishes its socket here so onDestroy can close it from
	 * outside; volatile so the closing thread sees the latest socket.
	 */
	volatile MulticastSocket receiveMulticast = null;

	final static int RECEIVE_LENGTH = 1024;

	DatagramPacket in = new DatagramPacket(new byte[RECEIVE_LENGTH],
			RECEIVE_LENGTH);


	/**
	 * 接收消息并且显示
	 */
	private class BroadcastThread extends Thread {
		@Override
		public void run() {
			MulticastSocket receiveMulticast = null;
			try {
				InetAddress receiveAddress = InetAddress.getByName(multicastHost);
				if (!receiveAddress.isMulticastAddress())
					//判断receiveAddress是否属于多播地址
					throw new Exception("请使用多播地址");

				receiveMulticast = new MulticastSocket(localPort);
				// The thread still closes its local reference in finally; this shared copy only
				// lets onDestroy end a pending receive early.
				NetStateService.this.receiveMulticast = receiveMulticast;
				receiveMulticast.joinGroup(receiveAddress);
				DatagramPacket in = new DatagramPacket(new byte[RECEIVE_LENGTH],
						RECEIVE_LENGTH);

				while (flag) {
					if (Utils.isWeishufang(getApplicationContext())) {
						// receive shrinks the packet length to the size of the last datagram, so
						// the length is reset to 1024 before each call to accept a full-size
						// packet again.
						in.setLength(RECEIVE_LENGTH);
						receiveMulticast.receive(in);
						String content = new String(in.getData(), 0, in.getLength()).trim();
						if (content.startsWith("wsf1234567890")) {
							MyShelfActivityNew.weishufangWifiIp = in.getAddress()
									.toString();
							if (MyShelfActivityNew.weishufangWifiIp.startsWith("/")) {
								MyShelfActivityNew.weishufangWifiIp = MyShelfActivityNew.weishufangWifiIp
										.substring(1);
							}

							// A message of the form prefix&address splits into exactly two parts;
							// the second part is stored only when it differs from the packet's
							// source address.
							if (content.contains("&")) {
								String[] contents = content.split("&");
								if (contents.length == 2) {
									if (!contents[1]
											.equals(MyShelfActivityNew.weishufangWifiIp)) {
										MyShelfActivityNew.weishufangWifiIpFromContent = contents[1];
									}
								}
							}
							System.out.println(content
									+ " - " + MyShelfActivityNew.weishufangWifiIp
									+ " - "
									+ MyShelfActivityNew.weishufangWifiIpFromContent);
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				System.out
						.println("-----------------------BroadcastThread in-----------------------"
								+ e.getMessage());
			} finally {
				if (receiveMulticast != null) {
					receiveMulticast.close();
				}
			}

		}
	}

}
