/*
 * Passes bytes into a ByteArrayOutputStream until a byte limit is reached, then appends " ..."
 * once and silently drops everything after it. The limit comes from the system property
 * mprm.ccu.errorStackMaxBytes. A negative value, which is the default, disables the cap.
 */
package com.zalnoren.mprm.data.clientcu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** OutputStream that writes into a ByteArrayOutputStream up to a configurable limit of bytes
 */
public class LimitedByteArrayOutputStream extends OutputStream{

	/**
	 * Read once when the class loads; changing the property afterwards has no effect.
	 */
	public static final int ERROR_STACK_BYTES_LIMIT = Integer.getInteger("mprm.ccu.errorStackMaxBytes", -1);
	
	private final ByteArrayOutputStream bOut;
	
	/**
	 * Counts only the caller's bytes; the " ..." marker is not included.
	 */
	private int count;
	
	public LimitedByteArrayOutputStream(ByteArrayOutputStream bOut) {
		this.bOut = bOut;
	}

	@Override
	public void write(int i) throws IOException {
		if (ERROR_STACK_BYTES_LIMIT < 0){
			bOut.write(i);
		}else if (count < ERROR_STACK_BYTES_LIMIT){
			bOut.write(i);
			
			count++;
			if (count == ERROR_STACK_BYTES_LIMIT){
				// The marker uses the platform default charset.
				bOut.write(" ...".getBytes());
			}
		}
	}
	
	@Override
	public void write(byte[] ba, int off, int len) throws IOException {
		if (ERROR_STACK_BYTES_LIMIT < 0){
			bOut.write(ba, off, len);
		}else if (count < ERROR_STACK_BYTES_LIMIT){
			// Partial writes are cut to the remaining room: with a limit of 10, count 7 and len 5,
			// only 3 bytes are copied, count reaches 10 and the marker follows. A limit of 0
			// writes nothing and no marker.
			int c = Math.min(len, ERROR_STACK_BYTES_LIMIT - count);
			bOut.write(ba, off, c);
			
			count += c;
			if (count == ERROR_STACK_BYTES_LIMIT){
				bOut.write(" ...".getBytes());
			}
		}
	}
	
	@Override
	public void flush() throws IOException {
		bOut.flush();
	}

	@Override
	public void close() throws IOException {
		bOut.close();
	}

}
