package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that writes itself to a stream and reads itself back.
 */
public interface Externalizable {

	void writeObject(OutputStream out) throws Exception;

	void readObject(InputStream in) throws Exception;
}
