/*
 * Picks the ServerProxy for one request from the configured type: "socks" relays directly, "ws"
 * goes through a WebSocket proxy, and "http" gives null, which callers treat as a refusal.
 */
package org.hw.socks.server;

import java.net.Socket;

import org.hw.sml.net.filter.NetFilter;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.Urls;
import org.hw.socks.server.http.WsServerProxy;

public class ProxyFactory {
  public static ServerProxy create(String type,byte requestType,String host,int port,Urls urls,NetFilter netFilter,Socket client) throws Exception{
    if(type.equals("socks")){
      return new SocketServerProxy(client.getInetAddress().getHostAddress(),requestType,host,port,urls,netFilter);
    }
    else if(type.equals("http")){
      return null;
    }
    else if(type.equals("ws")){
      return new WsServerProxy(client,String.valueOf(requestType),host,port,urls.get("url",String.class),urls,netFilter);
    }
    else {
      // Any other type is treated as a class name, and that class needs a constructor matching
      // these seven parameter types in this order.
      return (ServerProxy) ClassUtil.newInstance(ClassUtil.loadClass(type), new Class<?>[]{String.class,String.class,String.class,int.class,String.class,Urls.class,NetFilter.class}, new Object[]{client.getInetAddress().getHostAddress(),String.valueOf(requestType),host,port,urls.get("url",String.class),urls,netFilter});
    }
  }
}
