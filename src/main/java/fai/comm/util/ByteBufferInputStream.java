package fai.comm.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

// ByteBufferOutputStream的反向: 从buffer的position读到limit; 读的是副本, 不移动调用方buffer的position
public class ByteBufferInputStream extends InputStream {

	private ByteBuffer m_buf;

	public ByteBufferInputStream(ByteBuffer buf) {
		m_buf = buf.duplicate();
	}

	@Override
	public int read() throws IOException {
		if (!m_buf.hasRemaining()) {
			return -1;
		}
		return m_buf.get() & 0xff;
	} // end of read()

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		if (!m_buf.hasRemaining()) {
			return -1;
		}
		len = Math.min(len, m_buf.remaining());
		m_buf.get(b, off, len);
		return len;
	} // end of read(byte[] b, int off, int len)

	@Override
	public int available() throws IOException {
		return m_buf.remaining();
	}

} // end of class ByteBufferInputStream
