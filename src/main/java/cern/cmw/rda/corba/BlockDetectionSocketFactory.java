/*
 * Supplies a JacORB socket factory whose client sockets are built on a non-blocking SocketChannel,
 * so that stalls surface as errors instead of hanging a thread. The socket connects in its
 * constructor, waiting up to 10 s for the connection to complete. Its input and output streams
 * each register the shared channel with a selector of their own. Reads wait without a time limit
 * until data arrives, while each wait for writability is capped at 10 s and otherwise fails with
 * an IOException. Option queries and settings are forwarded to the channel's own socket, and
 * closing the socket also closes both streams' selectors.
 */
package cern.cmw.rda.corba;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.jacorb.orb.factory.SocketFactory;

public class BlockDetectionSocketFactory implements SocketFactory 
{
    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException
    {
        // The socket is already connected when it is returned, since the constructor opens and
        // connects the channel.
        return new BlockDetectionSocket(host, port);
    }

    @Override
    public Socket createSocket(final String host, final int port, final int timeout) throws IOException, UnknownHostException
    {
        //timeout is ignored, let's use 10s connection timeout instead
        return new BlockDetectionSocket(host, port, timeout);
    }

    /**
     * SSL is not supported
     */
    @Override
    public boolean isSSL(final Socket socket)
    {
        // Every socket made here is a plain TCP socket, so this reports false for any socket
        // passed in.
        return false;
    }
    
    /**
     * Blocking detecting socket implementation
     */
    private static class BlockDetectionSocket extends Socket
    {
        /**
         * In milliseconds; it is the wait used by the connect selector in the constructor.
         */
        private static final long CONNECT_TIMEOUT = 10000; //10 s, used when timeout is not specified 
        
        /**
         * Kept so the streams can name the peer in their exception messages.
         */
        private final String host;
        
        private final SocketChannel channel;
        /**
         * Set by getInputStream and getOutputStream so that close() can release the selectors
         * those streams opened; they stay null until a stream is requested.
         */
        private BlockDetectionInputStream inStream = null;
        private BlockDetectionOutputStream outStream = null;
        
        public BlockDetectionSocket(final String host, final int port) throws UnknownHostException, IOException
        {
            // Delegates with the default 10 s value.
            this(host, port, CONNECT_TIMEOUT);
        }
        
        public BlockDetectionSocket(final String host, final int port, final long timeout) throws UnknownHostException, IOException
        {
            this.host = host;
            this.channel = SocketChannel.open();
            // Non-blocking mode lets connect return at once so the wait can be bounded by select,
            // and it is also required before the streams can register the channel with their
            // selectors.
            this.channel.configureBlocking(false);
            
            // This selector serves only the connect wait and is closed in the finally block, which
            // drops the channel's registration with it.
            Selector connectionSelector = Selector.open();
            try
            {
                this.channel.connect(new InetSocketAddress(host, port));
                SelectionKey key = channel.register(connectionSelector, SelectionKey.OP_CONNECT);
                // Waits at most CONNECT_TIMEOUT ms (10 s) for a pending connect to become ready. If
                // nothing is ready, the key is not connectable; the catch below closes the channel
                // before the timeout reaches the caller. A connect completed at once is not waited
                // for.
                if(channel.isConnectionPending())
                    connectionSelector.select(CONNECT_TIMEOUT);
                // The timeout is reported only if the connect is still pending and the selector
                // did not mark the key connectable.
                if(channel.isConnectionPending() && !key.isConnectable())
                {
                    throw new IOException("Connection timeout when connecting to " + host);
                }
                // Completes the connection. A failed connect, such as a refused one, throws here
                // or in connect, and reaches the caller after the channel is closed.
                channel.finishConnect();
            }
            catch(IOException | RuntimeException ex)
            {
                channel.close();
                throw ex;
            }
            finally
            {
                // Runs on success and failure alike, so no selector outlives the constructor.
                connectionSelector.close();
            }
        }
        
        //most of the delegated methods
        
        @Override
        public void bind(SocketAddress bindpoint) throws IOException
        {
            // The socket is bound and connected by its constructor, so binding or connecting it
            // again is refused with an IOException.
            throw new IOException("bind not implemented in this socket replacement");
        }
        
        @Override
        public synchronized void close() throws IOException
        {
            // The channel is closed first, then each stream's selector; closeSelector swallows its
            // own errors, so a failure there cannot skip the other stream.
            channel.close();
            if (inStream != null)
                inStream.closeSelector();
            if (outStream != null)
                outStream.closeSelector();
        }
        
        @Override
        public void connect(SocketAddress endpoint) throws IOException
        {
            throw new IOException("connect not implemented in this socket replacement");
        }

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException
        {
            throw new IOException("connect not implemented in this socket replacement");
        }

        @Override
        public SocketChannel getChannel()
        {
            // Returns null, so callers cannot reach the underlying non-blocking channel through
            // this socket.
            return null;
        }

        /**
         * This and the following queries and option setters forward directly to the socket object
         * of the wrapped channel.
         */
        @Override
        public InetAddress getInetAddress()
        {
            return channel.socket().getInetAddress();
        }

        @Override
        public boolean getKeepAlive() throws SocketException
        {
            return channel.socket().getKeepAlive();
        }

        @Override
        public InetAddress getLocalAddress()
        {
            return channel.socket().getLocalAddress();
        }

        @Override
        public int getLocalPort()
        {
            return channel.socket().getLocalPort();
        }

        @Override
        public boolean getOOBInline() throws SocketException
        {
            return channel.socket().getOOBInline();
        }

        @Override
        public SocketAddress getLocalSocketAddress()
        {
            return channel.socket().getLocalSocketAddress();
        }

        @Override
        public int getPort()
        {
            return channel.socket().getPort();
        }

        @Override
        public synchronized int getReceiveBufferSize() throws SocketException
        {
            return channel.socket().getReceiveBufferSize();
        }

        @Override
        public SocketAddress getRemoteSocketAddress()
        {
            return channel.socket().getRemoteSocketAddress();
        }

        @Override
        public boolean getReuseAddress() throws SocketException
        {
            return channel.socket().getReuseAddress();
        }

        @Override
        public synchronized int getSendBufferSize() throws SocketException
        {
            return channel.socket().getSendBufferSize();
        }

        @Override
        public int getSoLinger() throws SocketException
        {
            return channel.socket().getSoLinger();
        }

        @Override
        public synchronized int getSoTimeout() throws SocketException
        {
            return channel.socket().getSoTimeout();
        }

        @Override
        public boolean getTcpNoDelay() throws SocketException
        {
            return channel.socket().getTcpNoDelay();
        }

        @Override
        public int getTrafficClass() throws SocketException
        {
            return channel.socket().getTrafficClass();
        }

        @Override
        public boolean isBound()
        {
            return channel.socket().isBound();
        }

        @Override
        public boolean isClosed()
        {
            return channel.socket().isClosed();
        }

        @Override
        public boolean isConnected()
        {
            return channel.socket().isConnected();
        }

        @Override
        public boolean isInputShutdown()
        {
            return channel.socket().isInputShutdown();
        }

        @Override
        public boolean isOutputShutdown()
        {
            return channel.socket().isOutputShutdown();
        }

        @Override
        public void sendUrgentData(int data) throws IOException
        {
            channel.socket().sendUrgentData(data);
        }

        @Override
        public void setKeepAlive(boolean on) throws SocketException
        {
            channel.socket().setKeepAlive(on);
        }

        @Override
        public void setOOBInline(boolean on) throws SocketException
        {
            channel.socket().setOOBInline(on);
        }

        @Override
        public void setPerformancePreferences(int connectionTime, int latency, int bandwidth)
        {
            channel.socket().setPerformancePreferences(connectionTime, latency, bandwidth);
        }

        @Override
        public synchronized void setReceiveBufferSize(int size) throws SocketException
        {
            channel.socket().setReceiveBufferSize(size);
        }

        @Override
        public void setReuseAddress(boolean on) throws SocketException
        {
            channel.socket().setReuseAddress(on);
        }

        @Override
        public synchronized void setSendBufferSize(int size) throws SocketException
        {
            channel.socket().setSendBufferSize(size);
        }

        @Override
        public void setSoLinger(boolean on, int linger) throws SocketException
        {
            channel.socket().setSoLinger(on, linger);
        }

        @Override
        public synchronized void setSoTimeout(int timeout) throws SocketException
        {
            channel.socket().setSoTimeout(timeout);
        }

        @Override
        public void setTcpNoDelay(boolean on) throws SocketException
        {
            channel.socket().setTcpNoDelay(on);
        }

        @Override
        public void setTrafficClass(int tc) throws SocketException
        {
            channel.socket().setTrafficClass(tc);
        }

        @Override
        public void shutdownInput() throws IOException
        {
            channel.socket().shutdownInput();
        }

        @Override
        public void shutdownOutput() throws IOException
        {
            channel.socket().shutdownOutput();
        }

        @Override
        public String toString()
        {
            return channel.socket().toString();
        }

        @Override
        public InputStream getInputStream() throws IOException
        {
            // Each call opens a new selector registered for reads and replaces the field, so
            // close() reaches the stream returned by the latest call.
            inStream = new BlockDetectionInputStream(host, channel);
            return inStream;
        }
        
        @Override
        public OutputStream getOutputStream() throws IOException
        {
            // As with the input stream, each call creates a new stream with its own selector and
            // replaces the field.
            outStream = new BlockDetectionOutputStream(host, channel);
            return outStream; 
        }
    }
    
    /**
     * Input stream reading from a non-blocking channel.
     * It waits until data can be read; a read at the end of the stream returns -1, after which
     * further reads throw EOFException.
     */
    private static class BlockDetectionInputStream extends InputStream
    {
        private final String host;
        private final SocketChannel channel;
        
        private final Selector selector;
        private final SelectionKey key;
        
        /**
         * Set once a read finds the end of the stream. From then on, every read throws EOFException.
         */
        private boolean alreadyAtEnd;
        
        public BlockDetectionInputStream(final String host, final SocketChannel channel) throws IOException
        {
            this.host = host;
            this.channel = channel;
            // A selector per stream lets reads and writes wait on the same channel independently
            // of each other.
            this.selector = Selector.open();
            this.key = channel.register(selector, SelectionKey.OP_READ);
            this.alreadyAtEnd = false;
        }
        
        /**
         * Cancels the read key and closes the selector, ignoring any error so that socket close
         * can continue.
         */
        public void closeSelector()
        {
            try
            {
                key.cancel();
                selector.close();
            }
            catch(Exception ignored)
            {
                //nop.
            }
        }
        
        @Override
        public void close() throws IOException
        {
            // Closing the stream closes the channel shared with the socket and the output stream,
            // not just this direction.
            channel.close();
            closeSelector();
        }
        
        @Override
        public int read(byte[] b) throws IOException
        {
            return read(b, 0, b.length);
        }
        
        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            // The first end-of-stream read returns -1; any later read fails fast instead of
            // waiting on the selector again.
            if (alreadyAtEnd)
                throw new EOFException("Trying to read past the end of socket connected to " + host);
            
            // Wrapping lets the channel fill b directly from off, taking at most len bytes.
            ByteBuffer bb = ByteBuffer.wrap(b, off, len);

            // Waits with no time limit until the selector wakes, so a silent peer keeps the caller
            // here.
            selector.select();
            // At end of stream the channel returns -1, which is passed on.
            int readn = channel.read(bb);
            if (readn < 0)
                alreadyAtEnd = true;
            return readn;
        }
        
        @Override
        public int read() throws IOException
        {
            // Single-byte reads reuse the array form so the end-of-stream flag is handled in one
            // place.
            byte[] b = new byte[1];
            int readn = read(b, 0, 1);
            // Masking turns a signed byte into 0..255, so byte 0xFF is returned as 255 rather than
            // -1, which would read as end of stream; any count other than 1 gives -1.
            if (readn == 1)
                return b[0] & 0xFF;
            else
                return -1;
        }
    }
    
    /**
     * Writing to the output stream freezes when it attempts to write and blocks INDEFINITELY.
     * This output stream implementation checks if writing will block and throws IOException when it will.
     * Preferred mode of operation is to inform the user as soon as possible that the writing will block indefinitelly.
     */
    private static class BlockDetectionOutputStream extends OutputStream
    {
        /**
         * In milliseconds, and applied to each wait for writability, not to the whole write; a
         * peer that keeps draining slowly therefore never hits it.
         */
        private static final long WRITE_TIMEOUT = 10000;
        
        private final String host;
        private final SocketChannel channel;
        
        private final Selector selector;
        private final SelectionKey key;
        
        public BlockDetectionOutputStream(final String host, final SocketChannel channel) throws IOException
        {
            this.host = host;
            this.channel = channel;
            this.selector = Selector.open();
            // The key is registered for OP_WRITE only, so this selector wakes only when the send
            // buffer has room.
            this.key = channel.register(selector, SelectionKey.OP_WRITE);
        }
        
        public void closeSelector()
        {
            try
            {
                key.cancel();
                selector.close();
            }
            catch(Exception ignored)
            {
                //nop.
            }
        }
        
        @Override
        public void close() throws IOException
        {
            // Shuts the shared channel, which also ends the socket and the input stream.
            channel.close();
            closeSelector();
        }
        
        /**
         * Empty because write hands every byte to the channel before it returns, so nothing is
         * buffered here.
         */
        @Override
        public void flush() throws IOException
        {
        }
        
        @Override
        public void write(byte[] b) throws IOException
        {
            write(b, 0, b.length);
        }
        
        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            // The buffer's position moves forward with each partial write; the loop ends once all
            // len bytes from off have been written.
            ByteBuffer bb = ByteBuffer.wrap(b, off, len);
            while (bb.hasRemaining())
            {
                // The key is cleared first, so select counts it only when it becomes writable again.
                // A count of 0 means the send buffer stayed full for the whole timeout.
                selector.selectedKeys().clear();
                if(selector.select(WRITE_TIMEOUT) == 0)
                {
                    throw new IOException("Blocked write operation on socket connected to " + host);
                }
                // A non-blocking write may take only part of the buffer, for example 4096 of 10000
                // bytes, leaving the remainder for the next iteration and its own 10 s wait.
                channel.write(bb);
            }
        }
        
        @Override
        public void write(int b) throws IOException
        {
            byte[] buf = new byte[1];
            // Only the low 8 bits are sent; for example 0x1FF is written as the byte 0xFF.
            buf[0] = (byte)(b & 0xFF);
            write(buf, 0, 1);
        }
    }
}
