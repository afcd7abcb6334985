/*
 * Performs one HTTP request per call with HttpURLConnection and returns the body as text or as a
 * ByteBuffer. Both public methods go through request. request reads the method, connect timeout
 * and proxy from a SocketCallbackFai, clears and then records any failure in the callback. On
 * every path it reports url, method, status and a CallInvoker with the elapsed time and caller to
 * Fdp. getHttpContent also captures the Content-Type so that getCharset can pick the charset used
 * to decode the body.
 */
package fai.comm.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

//
// HTTP客户端(基于HttpURLConnection), 每次请求都通过Fdp记调用日志
//
public class FaiUrlConnection {
	private FaiUrlConnection() {
		throw new AssertionError();
	}

	// 请求的回调信息: 业务名, 请求失败时的异常
	public static class SocketCallback {
		private String m_business;
		/**
		 * Cleared at the start of each request and set only on failure, so it reflects the last
		 * call made with this callback.
		 */
		private Exception m_exception = null;

		protected SocketCallback(String business) {
			m_business = business;
		}

		public Exception getException() {
			return m_exception;
		}

		public String getBusinessName() {
			return m_business;
		}
	}

	// 可覆盖请求方法、连接超时、代理; 默认GET, 3秒, 不用代理
	public static class SocketCallbackFai extends SocketCallback {
		public SocketCallbackFai() {
			super("");
		}

		public SocketCallbackFai(String business) {
			super(business);
		}

		/**
		 * Receives the connection before its method is set; returning null keeps the connection's
		 * default method.
		 */
		public String getRequestMethod(HttpURLConnection uc) {
			return "GET";
		}

		// ms
		public int getConnectTimeout() {
			return 3000;
		}

		public Proxy getProxy() {
			return null;
		}
	}

	// 调用方信息, 给Fdp记日志
	public static interface Invoker {
		String getProxy();
		String getClassName();
		String getMethodName();
		long getInvokeTime();	// 耗时(ms)
	}

	// 返回body文本(默认UTF-8, 以响应头Content-Type的charset为准), 失败返回null, 异常记在cb中
	public static String getHttpContent(String url, SocketCallbackFai cb) {
		Ref<String> typeRef = new Ref<String>();
		byte[] body = request(url, cb, typeRef);
		if (body == null) {
			return null;
		}
		return new String(body, getCharset(typeRef.value));
	}

	// 返回body的字节(limit为body长度), 失败返回null, 异常记在cb中
	public static ByteBuffer getHttpBytes(String url, SocketCallbackFai cb) {
		byte[] body = request(url, cb, null);
		if (body == null) {
			return null;
		}
		return ByteBuffer.wrap(body);
	}

	private static final int READ_TIMEOUT = 10000; // ms

	// 发请求读body, 失败时异常记在cb中并返回null
	private static byte[] request(String url, SocketCallbackFai cb, Ref<String> typeRef) {
		if (cb == null) {
			// A null callback gets the defaults. Failures are then only logged and reported to
			// Fdp, since the caller holds no callback to inspect.
			cb = new SocketCallbackFai();
		}
		SocketCallback base = cb; // m_exception是SocketCallback的私有字段
		base.m_exception = null;
		long begin = System.currentTimeMillis();
		String method = null;
		int responseCode = -1;
		Proxy proxy = null;
		try {
			proxy = cb.getProxy();
			URL u = new URL(url);
			HttpURLConnection uc = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
			uc.setConnectTimeout(cb.getConnectTimeout());
			uc.setReadTimeout(READ_TIMEOUT);
			method = cb.getRequestMethod(uc);
			if (method != null) {
				uc.setRequestMethod(method);
			}
			// The method is read back from the connection, so the value reported to Fdp is the one
			// in effect even when the callback returned null.
			method = uc.getRequestMethod();
			// The status is taken before the body is read, so the log and Fdp get it even when
			// reading the body fails.
			responseCode = uc.getResponseCode();
			if (typeRef != null) {
				typeRef.value = uc.getContentType();
			}
			// 出错的状态码(4xx/5xx)在getInputStream时抛IOException
			try (InputStream in = uc.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (Exception exp) {
			base.m_exception = exp;
			Log.logStd(responseCode, exp, "http request err;url=" + url);
			return null;
		} finally {
			// Runs on success and on failure. responseCode stays -1, and method stays null, when
			// the call failed before reaching them.
			CallInvoker invoker = new CallInvoker(proxy, System.currentTimeMillis() - begin);
			Fdp.faiUrlConnCallMonitor(url, method, responseCode, cb, invoker);
		}
	}

	// Content-Type里的charset, 没有或不认识时用UTF-8
	private static Charset getCharset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				// The parameter name is matched without regard to case. E.g. text/html;
				// Charset="GBK" yields GBK once the quotes are removed.
				if (part.regionMatches(true, 0, "charset=", 0, 8)) {
					String name = part.substring(8).trim().replace("\"", "");
					try {
						return Charset.forName(name);
					} catch (Exception exp) {
						// An unknown charset name stops the search and falls back to UTF-8 instead
						// of trying later parts.
						break;
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	// 本次调用的调用方(FaiUrlConnection外的第一层栈)、代理、耗时
	private static class CallInvoker implements Invoker {
		private String m_proxy;
		private String m_className = "";
		private String m_methodName = "";
		private long m_invokeTime;

		public CallInvoker(Proxy proxy, long invokeTime) {
			m_proxy = (proxy == null) ? "" : proxy.toString();
			m_invokeTime = invokeTime;
			String self = FaiUrlConnection.class.getName();
			// The first frame outside FaiUrlConnection and its nested classes is taken as the
			// caller. This constructor runs inside request, so that frame is the code that called
			// getHttpContent or getHttpBytes.
			for (StackTraceElement elem : new Throwable().getStackTrace()) {
				String cls = elem.getClassName();
				if (!cls.equals(self) && !cls.startsWith(self + "$")) {
					m_className = cls;
					m_methodName = elem.getMethodName();
					break;
				}
			}
		}

		@Override
		public String getProxy() {
			return m_proxy;
		}

		@Override
		public String getClassName() {
			return m_className;
		}

		@Override
		public String getMethodName() {
			return m_methodName;
		}

		@Override
		public long getInvokeTime() {
			return m_invokeTime;
		}
	}
}
