/*
 * Relays one SOCKS request over plain TCP. Construction counts the client and target hosts into
 * the filter's per-host Flows. preDo then dials the target (command 1) or opens a listener
 * (command 2), and proxy copies client-to-target on a new thread while copying target-to-client on
 * the caller's thread. Bytes are tallied into both Flows and, when a username is set, into that
 * user's Access; close frees the sockets and leaves both Flows.
 */
package org.hw.socks.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.hw.sml.net.filter.NetFilter;
import org.hw.sml.net.model.Flow;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.Urls;
import org.hw.socks.server.model.Access;

public class SocketServerProxy implements ServerProxy{
  private Flow targetFlow,clientFlow;
  private NetFilter netFilter;
  private Socket socket;
  private OutputStream co;
  private InputStream ci;
  private ServerSocket ss;
  private String host;
  private Urls urls;
  private String username;

  private int port;

  public SocketServerProxy(String clientHost, byte requestType,
      String host, int port,Urls urls,NetFilter netFilter) {
    this.host=host;
    this.port=port;
    this.requestType=requestType;
    this.urls=urls;
    this.netFilter=netFilter;
    // Both hosts must already have Flow entries in the filter's maps; a missing one makes access()
    // throw, and no proxy is built.
    this.targetFlow=this.netFilter.getTargetMap().get(host);
    this.clientFlow=this.netFilter.getClientMap().get(clientHost);
    this.targetFlow.access();
    this.clientFlow.access();
  }

  private byte requestType=1;
  private Access access;

  public void close() throws IOException {
    if(socket!=null)IOUtils.safeClose(socket.getOutputStream());
    IOUtils.safeClose(socket);
    IOUtils.safeClose(ss);
    targetFlow.leave();
    clientFlow.leave();
  }

  public void preDo(OutputStream os,InputStream is) throws IOException{
    this.co=os;
    this.ci=is;
    switch(requestType){
      case 0x01:
        socket=new Socket(host, port);
        // The timeout is configured in seconds with a default of 360, so reads on the target
        // socket give up after 360000 ms idle.
        socket.setSoTimeout(urls.get("timeout",360,Integer.class)*1000);
        break;
      case 0x02:
        ss=new ServerSocket(port);
      default:
        break;
    }
  }

  public void proxy() throws IOException {
    if(username!=null){
      access=netFilter.getUsers().getAccesses().get(username);
    }
    // The upload thread must start before the blocking download copy, because this call returns
    // only once the target's stream ends.
    transfer(access,ci, socket.getOutputStream(),clientFlow,targetFlow,false);
    transfer(access,socket.getInputStream(),co,clientFlow, targetFlow,true);
  }

  public static void transfer(final Access ac,final InputStream in,final OutputStream out,final Flow up,final Flow down,boolean syn){
    if(syn){
      try {
        copy(ac,out, in, up, down, "up");
      } catch (IOException e) {
      }
    }else{
      new Thread(new Runnable() {
        public void run() {
          try {
            copy(ac,out, in, up,down, "down");
          } catch (IOException e) {
          }
        }
      }).start();
    }
  }

  /**
   * 流的拷贝。按type累计up与down的流量，若ac对象不为null，同时累计ac的发出与接收大小
   */
  public static int copy(Access ac,OutputStream os, InputStream is, Flow up,
      Flow down, String type) throws IOException {
    int result = 0;
    byte[] bs = new byte[2048];
    int temp = -1;
    // Each chunk of up to 2048 bytes is forwarded at once. The loop ends only at end of stream,
    // and an IOException goes to transfer, which swallows it.
    while ((temp = is.read(bs)) != -1) {
      result += temp;
      os.write(bs, 0, temp);
      if (type.equals("down")) {
        up.addUp(temp);
        down.addDown(temp);
        if(ac!=null){
          ac.addUp(temp);
        }
      } else {
        up.addDown(temp);
        down.addUp(temp);
        if(ac!=null){
          ac.addDown(temp);
        }
      }
    }
    return result;
  }

  public void doBind() {
    try {
      // Only one inbound peer is accepted: the listener is closed whether or not accept succeeds.
      socket=ss.accept();
    } catch (IOException e) {
    }finally {
      IOUtils.safeClose(ss);
    }
  }

  public byte[] getTargetAddr() {
    // Connect reports the outbound socket's local endpoint; bind reports the listener's.
    if(requestType==0x01){
      return socket.getLocalAddress().getAddress();
    }else{
      return ss.getInetAddress().getAddress();
    }
  }

  public int getPort() {
    if(requestType==0x01){
      return socket.getLocalPort();
    }else{
      return ss.getLocalPort();
    }
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

}
