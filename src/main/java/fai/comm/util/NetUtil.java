/*
 * Checks whether a TCP connection to ip:port opens within one second. The socket is then closed,
 * and any failure is logged and returns false.
 */
package fai.comm.util;

import java.net.InetSocketAddress;
import java.net.Socket;

public class NetUtil {
	private static final int CONNECT_TIMEOUT = 1000; // 连接超时 ms

	private NetUtil() {
		throw new AssertionError();
	}

	/**
	 * vps(代理)是否可用: 能在超时内建立到ip:port的TCP连接
	 */
	public static boolean isVpsAlive(String ip, int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			return true;
		} catch (Exception exp) {
			Log.logStd("vps not alive;ip=%s;port=%d;err=%s;", ip, port, exp.getMessage());
			return false;
		}
	}
}
