/*
 * Immutable pair set once in the constructor; the port is not range-checked.
 */
package com.open.openteach.parser;

/**
 * The account server's address, as config.txt gives it.
 */
public class Host {
	private String ip;
	private int port;

	public Host(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
