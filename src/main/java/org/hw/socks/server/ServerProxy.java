/*
 * Contract for one relay to a target: preDo takes the client streams and opens the target side,
 * then proxy moves the data.
 */
package org.hw.socks.server;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ServerProxy extends Closeable{
  void preDo(OutputStream co,InputStream ci) throws IOException;

  void proxy() throws IOException;

  void doBind();

  byte[] getTargetAddr();

  int getPort();

  void setUsername(String username);
}
