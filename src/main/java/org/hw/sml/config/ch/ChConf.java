/*
 * Config client for the ch server that derives every endpoint it calls from the prefix path of its
 * configured url. init must run before the URL getters or debug(), since they read the urls field
 * that init builds. When instance registration is enabled, init also starts a ChInstanceRegister
 * heartbeat. getInstanceIds asks the server for one service's instances and joins them into a
 * host:port:weight list.
 */
package org.hw.sml.config.ch;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hw.sml.config.api.AbstractConf;
import org.hw.sml.plugin.Debug;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.conf.Conf;
import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

public class ChConf extends AbstractConf implements  Debug{
    private Urls urls;
    public ChConf(){

    }

    public ChConf(Properties properties){
        super(properties);
    }
    public ChConf(String serverAddr, String dataId, String group){
        super(serverAddr,dataId,group);
    }
    /**
     * urls and the tenant are set before super.init() runs, and registration starts only after it;
     * each call to init starts another register with its own scheduler.
     */
    public void init(){
        urls=Urls.newUrls(url);
        // A null tenant becomes "default".
        this.tenant=this.tenant==null?"default":this.tenant;
        super.init();
        if(isRegisterInstance){
            ChInstanceRegister ch=new ChInstanceRegister(this);
            ch.init();
        }
    }

    public String getUrlForGetConfig() {
        // Each server URL is serverAddr, a slash, the url's prefix path, then a fixed suffix such
        // as /configs or /server/register.
        return getServerAddrUrl()+"/"+urls.getPrePath()+"/configs";
    }
    public String getUrlForListener() {
        return getServerAddrUrl()+"/"+urls.getPrePath()+"/configs/listener";
    }


    public String getInstanceUrl(){
        return getServerAddrUrl()+"/"+urls.getPrePath()+"/server/register";
    }
    public String getInstanceIds(String serviceName,String namespaceId,boolean onlyHealth){
        String url=getServerAddrUrl()+"/"+urls.getPrePath()+"/server/query/"+serviceName;
        Https https= Https.
                newGetHttps(url).
                debug(debug()).
                connectTimeout(1000).
                withReadTimeout(5000);
        String result=null;
        StringBuffer sb=new StringBuffer();

        try {
            result = https.execute();
            // Any status other than 200 returns an empty string, and so does an IOException,
            // because nothing is appended to sb.
            if(https.getResponseStatus()==200){
                List<Map<String,Object>> rets=JsonMapperFactory.createJsonMapper().toObj(result,List.class);
                for (Map<String,Object> ret:rets){
                    sb.append(ret.get("uri").toString().split("://",2)[1]).append(":")
                            .append(MapUtils.getInt(ret,"weight",1)).append(",");
                }
            }
        } catch (IOException e) {
            LoggerHelper.getLogger().error(getClass(),"query instances error["+e.getMessage()+"]");
        }
        // comma-separated host:port:weight entries
        return sb.length()==0?"":sb.deleteCharAt(sb.length()-1).toString();
    }
    public void debug(boolean debug) {
    }
    public boolean debug() {
        // Debug output is on only when the url carries a debug parameter set to true.
        return MapUtils.getBoolean(urls.getParams(),"debug",false);
    }
    public Conf getOriConf(){
        // Returns this conf itself, not any wrapper placed around it.
        return this;
    }
}
