package com.zebra.smb.sdk.util.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

/**
 * This Class implements a stream filter for reading compressed data. It keeps a
 * CRC-32 of the uncompressed data read but does not check it.
 */
public class CustomGZIPInputStream extends InflaterInputStream {

	/**
	 * CRC-32 for uncompressed data.
	 */
	protected CRC32 crc = new CRC32();

	/**
	 * Indicates end of input stream.
	 */
	protected boolean eos;

	/**
	 * Magic number for checking gzip header.
	 */
	public static final int GZIP_MAGIC = 0x8b1f;

	/**
	 * This flag is kept separately from eos so that reads after close fail instead of returning
	 * -1.
	 */
	private boolean closed = false;

	/**
	 * Check to make sure that this stream has not been closed.
	 * 
	 * @exception IOException
	 *                If the stream is closed.
	 */
	private void ensureOpen() throws IOException {
		if (closed) {
			throw new IOException("Stream Closed");
		}
	}

	/**
	 * Closes this input stream and releases any system resources associated with
	 * the stream.
	 * 
	 * @exception IOException
	 *                If an I/O error has occurred.
	 */
	@Override
	public void close() throws IOException {
		// Closing a second time does nothing.
		if (closed) {
			return;
		}
		super.close();
		eos = true;
		closed = true;
	}

	/**
	 * Reads uncompressed data into an array of bytes. If <code>len</code> is not
	 * zero, the method will block until some input can be decompressed; otherwise,
	 * no bytes are read and <code>0</code> is returned.
	 * 
	 * @param buf
	 *            the buffer into which the data is read
	 * @param off
	 *            the start offset in the destination array <code>buf</code>
	 * @param len
	 *            the maximum number of bytes read
	 * @return the actual number of bytes read, or -1 if the end of the compressed
	 *         input stream is reached
	 * @exception NullPointerException
	 *                If <code>buf</code> is <code>null</code>.
	 * @exception IndexOutOfBoundsException
	 *                If <code>off</code> is negative, <code>len</code> is
	 *                negative, or <code>len</code> is greater than
	 *                <code>buf.length - off</code>
	 * @exception ZipException
	 *                If the compressed input data is corrupt.
	 * @exception IOException
	 *                If an I/O error has occurred.
	 * 
	 */
	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		// The open check comes before the eos check, so a read after close throws rather than
		// reporting end of stream.
		ensureOpen();
		if (eos) {
			return -1;
		}

		int n = super.read(buf, off, len);
		if (n == -1) {
			eos = true;
		} else {
			// The CRC covers only the bytes actually returned, starting at off.
			crc.update(buf, off, n);
		}
		return n;
	}

	/**
	 * Creates a new input stream.
	 * 
	 * @param in
	 *            the input stream
	 */
	public CustomGZIPInputStream(InputStream in) {
		// 512 is passed on, but the two-argument constructor does not use it.
		this(in, 512);
	}

	/**
	 * Creates a new input stream.
	 * 
	 * @param in
	 *            the input stream
	 * @param size
	 *            the input buffer size (ignored)
	 */
	public CustomGZIPInputStream(InputStream in, int size) {
		// size is not passed to the superclass, so InflaterInputStream's default buffer size and
		// Inflater are used.
		super(in);
		crc.reset();
	}
}
