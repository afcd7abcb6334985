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

} // end of class ByteBufferInputStream
