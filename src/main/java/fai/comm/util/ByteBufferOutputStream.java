/*
 * Collects written bytes in a heap ByteBuffer whose limit counts the bytes written so far,
 * doubling the backing array whenever the limit reaches capacity. Growth swaps in a new buffer, so
 * getBuffer should be called after the last write.
 */
package fai.comm.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteBufferOutputStream extends OutputStream {
    
    private ByteBuffer m_buf;
    
    public ByteBufferOutputStream() {
        m_buf = ByteBuffer.allocate(1024);
        m_buf.limit(0);
    }
    
    public ByteBufferOutputStream(int size) {
        m_buf = ByteBuffer.allocate(size);
        m_buf.limit(0);
    }
    
    public ByteBuffer getBuffer() {
        return m_buf;
    }

    @Override
    public void write(int b) throws IOException {
        int limit = m_buf.limit();
        if (limit >= m_buf.capacity()) { // expand capacity
            int pos = m_buf.position();
            int newSize = m_buf.capacity() * 2;
            byte[] bufOld = m_buf.array();
            byte[] bufNew = new byte[newSize];
            for (int i=0; i < bufOld.length; ++i) {
                bufNew[i] = bufOld[i];
            }
            m_buf = ByteBuffer.wrap(bufNew);
            m_buf.limit(limit);
            m_buf.position(pos);
        }
        
        // The limit is raised before put because put cannot write past the limit; put writes at
        // the position, which advances in step with the limit.
        m_buf.limit(limit + 1);
        m_buf.put((byte)b);
    } // end of write(int b)

} // end of class ByteBufferOutputStream
