/*
 * Starts a JDK HttpServer on a free loopback port, sends each LuaCacheUtils purge call to it, and
 * compares the method and URI of every request it records. The expected strings show the _type
 * chosen by each call, the token, and one parameter named after the kind of purge.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LuaCacheUtilsTest
{
	@Test
	public void purgeRequestsGoToTheUrl() throws Exception
	{
		List<String> got = new ArrayList<String>();
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/purge", exchange -> {
			// The handler runs on the server's threads, so adding to the list is synchronized; the
			// test reads it only after stop.
			synchronized (got)
			{
				got.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			}
			byte[] body = "ok".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/purge";
			LuaCacheUtils.updateKeyToVps(url, "k1");
			LuaCacheUtils.updateItemToVps(url, "i1");
			LuaCacheUtils.updateAllToVps(url, "up1");
			// Reserved characters are form-encoded in the query: & as %26, = as %3D, a space as +
			// and # as %23.
			LuaCacheUtils.updateKeyToVps(url, "a&b=c #d");
		}
		finally
		{
			server.stop(0);
		}
		assertEquals(Arrays.asList(
				"GET /purge?_type=key&_token=TOKEN_PLACEHOLDER&_key=k1",
				"GET /purge?_type=item&_token=TOKEN_PLACEHOLDER&_item=i1",
				"GET /purge?_type=global&_token=TOKEN_PLACEHOLDER&_upstream=up1",
				"GET /purge?_type=key&_token=TOKEN_PLACEHOLDER&_key=a%26b%3Dc+%23d"), got);
	}
}
