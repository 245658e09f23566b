/*
 * Defines an identified codec that writes a CUEventInfo to a stream and reads one back into a
 * supplied instance.
 */
package com.zalnoren.mprm.data.clientcu.spi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface EventSerializer {

    public String getId();

    public void write(final CUEventInfo cuEventInfo, final OutputStream oStream) throws IOException;

    public void read(final CUEventInfo cuEventInfo, final InputStream iStream) throws IOException;

}
