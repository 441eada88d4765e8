/*
 * Keeps this process registered with the ch server by posting a heartbeat on a Scheduler. Each
 * beat sends the context path, port, weight and service id as parameters and the JSON of
 * SystemHelper.status() as the body, to the register URL built by ChConf. A failed beat is only
 * logged, and the next scheduled beat tries again.
 */
package org.hw.sml.config.ch;

import org.hw.sml.queryplugin.ArrayJsonMapper;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.support.time.Scheduler;
import org.hw.sml.support.time.TimerTask;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.SystemHelper;

public class ChInstanceRegister {
    private ArrayJsonMapper jsonMapper = JsonMapperFactory.createJsonMapper();
    ChConf chConf;
    public ChInstanceRegister(ChConf chConf){
        this.chConf=chConf;
    }
    public void init(){
        // A new Scheduler is created on every init call, so calling init twice runs two heartbeat
        // loops.
        Scheduler scheduler=new Scheduler();
        scheduler.setDelay(60L);
        scheduler.setTask(new TimerTask() {
            public void execute() {
                beat();
            }
        });
        scheduler.init();
    }
    protected void beat(){
        try{
            Https https= Https.
                    newPostHttps(chConf.getInstanceUrl()).
                    withReadTimeout(5000).
                    connectTimeout(5000).
                    retry(2).
                    param("contextPath", SystemHelper.getServerContextPath()).
                    param("port",SystemHelper.getServerPort()).
                    param("weight",chConf.get("weight","1")).
                    param("serviceId",chConf.get("serviceId",chConf.getTenant()+"-"+chConf.getDataId()));
            https.body(jsonMapper.toJson(SystemHelper.status()));
            https.execute();
        }catch (Exception e){
            LoggerHelper.getLogger().error(getClass()
                    ,"regiester["+chConf.getInstanceUrl()+"] error["+e.getMessage()+"]");
        }
    }
}
