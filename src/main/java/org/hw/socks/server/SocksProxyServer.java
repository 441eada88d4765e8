/*
 * Runs a SOCKS4/5 server on the port given in a configuration URL. The constructor turns the URL
 * parameters into users, login rules and a NetFilter. listener accepts connections on a background
 * thread and gives each one its own ProxyHandler thread. That thread runs the SOCKS4 or SOCKS5
 * handshake to get a ServerProxy from ProxyFactory, then calls proxy to relay data. Open client
 * sockets are tracked in clientSocket so that stop can close all of them or only those of one IP.
 */
package org.hw.socks.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.support.tools.Stores;
import org.hw.sml.net.filter.DefaultNetFilter;
import org.hw.sml.net.filter.IptablesNetFilter;
import org.hw.sml.net.filter.NetFilter;
import org.hw.sml.net.model.Flow;
import org.hw.sml.net.util.NetMessages;
import org.hw.sml.net.util.NetUtils;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;
import org.hw.socks.server.model.User;
import org.hw.socks.server.model.Users;

public class SocksProxyServer {
  private boolean supportSocks4 = false;
  private boolean supportSocks5 = true;
  private boolean needLogin;
  private NetFilter netFilter;
  private ServerSocket ss;
  private String type;
  private int timeout;
  private Urls urls;
  private boolean isUsers;
  private Users users;
  /**
   * Keyed by the remote socket address string, which starts with "/" and the client IP. A handler
   * adds its entry on start and removes it in finally, so the map's size is the live connection
   * count.
   */
  private Map<String, Socket> clientSocket = MapUtils.newConcurrentHashMap();

  private NetMessages netMessages;
  private boolean cache=false;

  public SocksProxyServer(String url) {
    urls = Urls.newUrls(url);
    type=urls.get("type","socks");
    cache=urls.get("cache", false,Boolean.class);
    String userspath=urls.get("users",String.class);
    InputStream is = null;
    if(cache){
      // With cache on, a user list is looked up in the shared store under "port:userspath". If
      // none is found, the users file below is read; a read error is logged and leaves users null.
      users=(Users) Stores.currentStore().get(new StringBuilder().append(urls.getPort()).append(":").append(userspath).toString());
      isUsers=true;
    }
    if(users==null) {
      if (!SmlTools.isEmpty(userspath) && new File(userspath).exists()) {
        try {
          is = new FileInputStream(new File(userspath));
          users = new Users().with(IOUtils.toString(is));
          isUsers = true;
        } catch (IOException e) {
          LoggerHelper.getLogger().error(getClass(), "users error[" + e.getMessage() + "]");
        }
        IOUtils.safeClose(is);
      } else {
        // With no users file, the URL credentials become one entry in "user:password:true" form.
        // isUsers stays false, so login later compares against the URL username and password
        // directly.
        users = new Users().with(urls.getUsername() + ":" + urls.getPassword() + ":true");
      }
    }

    supportSocks4=urls.get("enabledSocks4",false,Boolean.class);
    // Login is required when a user list is loaded, or when both URL credentials are non-empty.
    needLogin=isUsers||(SmlTools.isNotEmpty(urls.getUsername())&&SmlTools.isNotEmpty(urls.getPassword()));

    final String iptables = urls.getParams().get("iptables");
    // An iptables parameter selects rule-based filtering; otherwise the allow and deny lists for
    // client IPs, target IPs and ports build the default filter.
    if (iptables != null) {
      urls.getParams().put("iptables", iptables.replace("|", "\n"));
      netFilter = new IptablesNetFilter(iptables).setUsers(users);
    } else {
      netFilter = new DefaultNetFilter(urls.getParams().get("allowIps"),
          urls.getParams().get("allowTargetIps"),
          urls.getParams().get("allowPorts"),
          urls.getParams().get("denyIps"),
          urls.getParams().get("denyTargetIps"),
          urls.getParams().get("denyPorts")
      ).setUsers(users);
    }
    // The timeout is given in seconds, so the default 360 becomes a 360000 ms read timeout on each
    // client socket.
    timeout=urls.get("timeout",360,Integer.class)*1000;
    netMessages = new NetMessages("socks", ":" + urls.getPort());
  }

  public void init() {
    listener();
  }

  public void listener() {
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          ss = new ServerSocket(urls.getPort());
          LoggerHelper.getLogger().info(getClass(),netMessages.listener());
          Socket client = null;
          // Each accepted client gets its own thread, so a slow handshake never blocks accepting.
          // Closing ss from stop makes accept throw, which ends the loop through the error log.
          while ((client = ss.accept()) != null && !ss.isClosed()) {
            ProxyHandler ph = new ProxyHandler(client);
            ph.setName("socks:" + urls.getPort());
            ph.start();
          }
          stop();
        } catch (Exception e) {
          LoggerHelper.getLogger().error(getClass(),netMessages.bindError(e));
        }
      }
    });
    thread.setName("socks" + "-" + urls.getPort());
    thread.start();
  }

  public class ProxyHandler extends Thread {
    private Socket client;
    private InputStream ci;
    private OutputStream co;
    private ServerProxy target;

    public ProxyHandler(Socket client) {
      this.client = client;
    }

    public void run() {
      String addr=client.getRemoteSocketAddress().toString();
      String hostName = client.getInetAddress().getHostAddress();
      // Clients rejected by the filter are closed before anything is read or tracked.
      if (!netFilter.allow(hostName)) {
        LoggerHelper.getLogger().warn(getClass(),"not allow " + hostName);
        close(client);
        return;
      }
      LoggerHelper.getLogger().debug(getClass(),netMessages.connect(addr));
      byte[] versionByte = new byte[1];
      try {
        clientSocket.put(addr, client);
        client.setSoTimeout(timeout);
        ci = client.getInputStream();
        co = client.getOutputStream();
        // The first byte picks the protocol: 4 only when enabledSocks4 was set, 5 otherwise. Any
        // other byte is logged and the connection is closed without a reply.
        ci.read(versionByte);
        byte socksVersion = versionByte[0];
        if (supportSocks4 && socksVersion == 0x04) {
          target = doSock4(hostName, ci, co, client);
        } else if (supportSocks5 && socksVersion == 0x05) {
          target = doSock5(hostName, ci, co, client);
        } else {
          LoggerHelper.getLogger().error(getClass(),"not support version " + socksVersion);
        }
        if (target != null) {
          // proxy returns once the download copy ends; finally then untracks the client and closes
          // the streams, the socket and the proxy.
          target.proxy();
        }
      } catch (Exception e) {
        e.printStackTrace();
        LoggerHelper.getLogger().error(getClass(),netMessages.error(addr, e));
        return;
      }finally {
        clientSocket.remove(addr);
        LoggerHelper.getLogger().debug(getClass(),netMessages.close(addr,getActiveCount()));
        close(ci);
        close(co);
        close(client);
        close(target);
      }
    }
  }

  protected ServerProxy doSock5(String clientHost,InputStream in, OutputStream out,
      Socket client) throws IOException {
    byte[] tmp = new byte[2];
    in.read(tmp);
    boolean isLogin=false;
    byte method = tmp[1];
    // tmp holds NMETHODS and the first method. With two or more methods, the rest are skipped and
    // method falls back to 0. For example, a greeting of 05 02 00 02 gives tmp = [02, 00], and one
    // trailing byte is skipped.
    if (tmp[0] >= 2) {
      method = 0;
      for (int i = 1; i < tmp[0]; i++) in.read();
    }
    // A required login forces method 2 (username/password) in the reply, whatever the client
    // offered.
    if (needLogin) {
      method = 2;
    }
    tmp = new byte[] { 5, method};
    out.write(tmp);
    out.flush();
    ServerProxy proxy = null;
    String user=null;
    if (2 == method) {//用户名密码
      // RFC 1929 sub-negotiation: version 1, then a length-prefixed username and password. Any
      // other version leaves isLogin false.
      int b = in.read();//Ver
      String pwd=null;
      if (1 == b) {
        b = in.read();
        tmp=new byte[b];
        in.read(tmp);
        user = new String(tmp);
        b = in.read();
        tmp=new byte[b];
        in.read(tmp);
        pwd = new String(tmp);
        // Accepts the URL credentials when there is no user list. With a user list, it needs a
        // matching password plus user approval from both the filter and the list.
        if (user != null && ((!isUsers&&user.trim().equals(urls.getUsername()) && pwd != null && pwd
            .trim().equals(urls.getPassword()))||(isUsers&&users.matcher(user.trim(), pwd.trim()) &&netFilter.allowUser(user)&&users.canAccess(user,netFilter)))) {
          isLogin = true;
          tmp = new byte[] { 1, 0 };
          if(isUsers){
            // When regesterIp returns false, the login is refused if the user's recorded IP
            // already has an active connection; otherwise the IP is rebound to this client. When
            // it returns true, more active connections than maxActive are refused. A refusal
            // returns null before the auth reply, and the handler closes the connection.
            boolean flag=users.regesterIp(user.trim(),clientHost);
            User u=users.getUser(user.trim());
            Flow flow=netFilter.getClientMap().get(u.getIp());
            int activeCount=0;
            if(flow!=null){
              activeCount=flow.getActiveConnection();
            }
            if(!flag){
              if(activeCount >=1){
                LoggerHelper.getLogger().warn(getClass(),"user["+user+"] online");
                return null;
              }else{
                users.getUser(user.trim()).setIp(clientHost);
              }
            }else if(activeCount>users.getUser(user.trim()).getMaxActive()){
              return null;
            }
          }
          out.write(tmp);
          out.flush();
        }else{
          LoggerHelper.getLogger().error(getClass(),user+" login faild !");
        }
      }
    }
    byte cmd = 0x00,atyp;
    // A required login that did not succeed ends the handshake with null.
    if (needLogin&&!isLogin) {
      tmp = new byte[] { 5, 1};//用户名密码认证
      LoggerHelper.getLogger().debug(getClass(),"socks server need login,but no login info .");
      return null;
    }
    // Request header bytes are VER, CMD, RSV and ATYP. The address follows in the form ATYP
    // selects, then two port bytes.
    tmp = new byte[4];
    in.read(tmp);
    cmd = tmp[1];//Command
    atyp = tmp[3];//Address type
    String host = getHost(atyp, in);
    tmp = new byte[2];
    in.read(tmp);
    int port = (int) NetUtils.byte2long(tmp);
    LoggerHelper.getLogger().debug(getClass(),String.format("connect %s:%s:%s", host, port,user==null?"":user));
    users.access(user,clientHost,host,port);
    // The 10-byte reply is VER, REP, RSV, ATYP=1, a 4-byte IPv4 address and a 2-byte port. REP is
    // 0 on success, or 5 when no proxy was created or preDo failed.
    ByteBuffer rsv = ByteBuffer.allocate(10);
    rsv.put((byte) 0x05);
    try {
      // only connect and bind are served; other commands get the failure reply
      if((cmd==0x01||cmd==0x02)&&netFilter.allowTarget(host,port)){
        proxy=ProxyFactory.create(type,cmd,host,port,urls,netFilter,client);
      }
      if(proxy==null){
        rsv.put((byte) 0x05);
      }else {
        proxy.setUsername(user);
        if(cmd==0x01){
          proxy.preDo(out, in);
        }else if(cmd==0x02){
          proxy.preDo(out, in);
        }
        rsv.put((byte) 0x00);
      }
    } catch (Exception e) {
      // A failing create or preDo, such as an unreachable target, closes any half-built proxy and
      // sends the refusal code.
      e.printStackTrace();
      rsv.put((byte) 0x05);
      close(proxy);
      proxy=null;
    }
    rsv.put((byte) 0x00);
    rsv.put((byte) 0x01);
    if (cmd == 0x01) {
      rsv.put(client.getLocalAddress().getAddress());
      rsv.putShort((short) (client.getLocalPort()&0xffff));
    } else if (proxy != null) {
      // For bind, the reply gives the proxy's listening address and port.
      rsv.put(proxy.getTargetAddr());
      rsv.putShort((short) (proxy.getPort()&0xffff));
    } else {
      // failure reply: empty bound address and port
      rsv.put(new byte[4]);
      rsv.putShort((short) 0);
    }
    tmp=rsv.array();
    out.write(tmp);
    out.flush();
    // doBind waits for the peer only after the reply is flushed, so the client already knows where
    // the peer should connect.
    if(proxy!=null&&cmd==0x02&&type.equals("socks")){
      proxy.doBind();
    }
    return proxy;
  }

  protected ServerProxy doSock4(String clientHost,InputStream in, OutputStream out,
      Socket client) throws IOException {
    ServerProxy proxy=null;
    // After the version byte come CD and a 2-byte big-endian port, so the bytes 01 00 50 give port
    // 80. The 4-byte IPv4 address is read next.
    byte[] tmp = new byte[3];
    in.read(tmp);
    int port = ByteBuffer.wrap(tmp,1,2).asShortBuffer().get()&0xffff;
    String host = getHost((byte) 0x01, in);
    in.read();
    byte[] rsv=new byte[8];
    try{
      // SOCKS4 has no password step, so a configured login rejects every SOCKS4 request. Accepted
      // requests are always created as connect (type 1).
      if(!needLogin&&netFilter.allowTarget(host,port)){
        proxy=ProxyFactory.create(type,(byte)0x01,host,port,urls,netFilter,client);
      }
      if(proxy==null){
        LoggerHelper.getLogger().debug(getClass(),String.format("connect rejected  %s:%s", host, port));
        // The 8-byte reply has VN 0 and CD 90 (granted) or 91 (rejected), with the port and
        // address left zero.
        rsv[1]=91;
      }else{
        proxy.preDo(out, in);
        LoggerHelper.getLogger().debug(getClass(),String.format("connect [%s] %s:%s",tmp[1],host,port));
        rsv[1]=90;
      }
    }catch (Exception e) {
      LoggerHelper.getLogger().debug(getClass(),String.format("connect exception  %s:%s", host, port));
      rsv[1]=91;
    }
    out.write(rsv);
    out.flush();
    return proxy;
  }

  /**
   * Decodes the destination by ATYP: 1 reads 4 bytes, 3 reads a length byte and then that many
   * name bytes, and 4 reads 16 bytes. Any other type returns null without reading input.
   */
  protected String getHost(byte type, InputStream in) throws IOException {
    String host = null;
    int l;
    byte[] tmp = null;
    switch (type) {
      case 0x01:// IP V4
        tmp = new byte[4];
        in.read(tmp);
        host = InetAddress.getByAddress(tmp).getHostAddress();
        break;

      case 0x03:// DOMAIN
        l = in.read();
        tmp = new byte[l];
        in.read(tmp);
        host = new String(tmp);
        break;

      case 0x04:// IP V6
        tmp = new byte[16];
        in.read(tmp);
        host = InetAddress.getByAddress(tmp).getHostAddress();
        break;
    }
    return host;
  }

  public void stop(String ip) {
    stop(ip,false);
  }

  /**
   * Matches keys that begin with "/" plus ip. Matched entries are always untracked, but their
   * sockets are closed and the IP's Flow reset only when force is true or the stopNow parameter is
   * set.
   */
  public void stop(String ip, boolean force) {
    List<String> clients = MapUtils.newArrayList();
    for (Map.Entry<String, Socket> client : clientSocket.entrySet()) {
      if (client.getKey().startsWith("/" + ip)) {
        clients.add(client.getKey());
        if (stopNow() || force) {
          close(client.getValue());
          if (netFilter != null) {
            Flow flow = netFilter.getClientMap().get(ip);
            if (flow != null) {
              flow.reset();
            }
          }
        }
      }
    }
    for (String client : clients) {
      clientSocket.remove(client);
    }
  }

  public boolean stopNow() {
    return urls.get("stopNow", false,boolean.class);
  }

  /**
   * Closing the server socket ends the accept loop; every tracked client socket is closed as well.
   */
  public void stop() {
    close(ss);
    for (Map.Entry<String, Socket> client : clientSocket.entrySet()) {
      close(client.getValue());
    }
    clientSocket.clear();
  }

  public static void close(Object obj) {
    IOUtils.safeClose(obj);
  }

  public NetFilter getNetFilter() {
    return netFilter;
  }

  /**
   * Moves to rule-based filtering. A filter of another kind is replaced by a new IptablesNetFilter
   * with the same users, and an existing one re-parses the rules in place.
   */
  public void setNetFilter(String ipranges) {
    urls.getParams().put("iptables", ipranges);
    if (!netFilter.getClass().getSimpleName().contains("Iptables")) {
      netFilter = new IptablesNetFilter(ipranges).setUsers(users);
    } else {
      netFilter.reFilter(ipranges);
    }
  }

  public int getActiveCount() {
    return  clientSocket.size();
  }

  public ServerSocket getSs() {
    return ss;
  }

  public String getType() {
    return type;
  }

  public Urls getUrls() {
    return urls;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Users getUsers() {
    return users;
  }

  public void setUrls(Urls urls) {
    this.urls = urls;
  }

  public boolean isCache() {
    return cache;
  }

  public void setCache(boolean cache) {
    this.cache = cache;
  }
}
