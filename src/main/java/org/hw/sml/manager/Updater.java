/*
 * Handles POST writes, where the path status selects one of three kinds of work: a batch of Update
 * records, a single insert, update, delete or adu record, or a named update fed by a flat
 * key-value map. Update records have their table names checked by doUpdate and pass through the
 * before-hooks before the shared template runs them. An optional after-hook may replace the
 * result, and any exception is rendered by WebTools.doException.
 */
package org.hw.sml.manager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.excption.Exception400;
import org.hw.sml.manager.excption.Exception405;
import org.hw.sml.manager.handler.UpdateBefore;
import org.hw.sml.manager.model.Request;
import org.hw.sml.rest.annotation.PathParam;
import org.hw.sml.rest.annotation.SmlResource;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.report.model.Update;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.security.CyptoUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.WebTools;

@Bean
@SmlResource("update")
public class Updater extends Operator {

	/**
	 * Optional hook run on every Update record before execution; it stays null when no bean named
	 * updateBefore exists.
	 */
	@Inject(value = "updateBefore", required = false)
	protected UpdateBefore updateBefore;
	/**
	 * Optional hooks keyed by "operation:table", e.g. "insert:t_user", each run after updateBefore
	 * only for its matching record.
	 */
	@Inject(value = "updateBefores", required = false)
	protected Map<String, UpdateBefore> updateBefores;
	
	@SmlResource("{status}")
	public Object update(@PathParam("status") String updateStatus, Request request){
		 try {
			 	if(!request.getMethod().equals("POST")){
			 		throw new Exception405("method not support ["+request.getMethod()+"]");
			 	}
			 	String uri = request.getPathInfo();
			 	Object result = null; Object params = null;
					String requestBody = null;
					if(WebTools.isFormMethod(request)){
						requestBody = WebTools.toGson(WebTools.toMap(request));
					}else{
						requestBody = WebTools.getRequestBody(request);
					}	
					// Fewer than three characters counts as empty, so "{}" and "[]" are rejected
					// with 400.
					if(requestBody==null || requestBody.length() < 3){
						throw new Exception400("reqeuest body is empty!");
					}
					// A JSON array is treated as a batch only on the common status; each element's
					// own type is used as its hook key, and the whole list goes to one template
					// call.
					if(requestBody.startsWith("[")&& requestBody.endsWith("]") && updateStatus.equals("common")){
						List<Update> updateDatas = MapUtils.newArrayList();
						List<Map<String, Object>> updates = WebTools.fromGson(requestBody, List.class);
						if(updates==null){
							throw new Exception400("reqeuest body is not update json array!");
						}else{
							for(Map<String, Object> update : updates){
								Update u = WebTools.fromGson(WebTools.toGson(update), Update.class);
								doUpdate(u);
								u.getExtInfo().put("URI", uri);
								this.doBeforeForInner(u.getType(), u);
								updateDatas.add(u);
							}
						}
						
						result = delegatedSqlMarkupAbstractTemplate.update(updateDatas);
					}else if(Arrays.asList("insert","delete","adu","update","common").contains(updateStatus)){
						Update update = WebTools.fromGson(requestBody, Update.class);
						if(update == null){
							throw new Exception400("reqeuest body is not update json obj!");
						}
						// Decoding runs before the URI is recorded and the hooks run, so hooks see
						// the decoded table name and dbId.
						doUpdate(update);
						update.getExtInfo().put("URI", uri);
						// On common, the record's own type picks the operation; a type other than
						// insert, update, delete or adu leaves result null.
						if(updateStatus.equals("common")){
							updateStatus = update.getType();
						}
						this.doBeforeForInner(updateStatus, update);
						params = update;
						if(updateStatus.equals("insert")){
							result = delegatedSqlMarkupAbstractTemplate.add(update);
						}else if(updateStatus.equals("update")){
							result = delegatedSqlMarkupAbstractTemplate.update(update);
						}else if(updateStatus.equals("delete")){
							result = delegatedSqlMarkupAbstractTemplate.delete(update);
						}else if(updateStatus.equals("adu")){
							result = delegatedSqlMarkupAbstractTemplate.adu(update);
						}
					}else{
						// Any other status names an update configured elsewhere; the body is
						// flattened to string values and may be reshaped by the inherited doBefore
						// hook.
						Map<String, Object>  paramt = WebTools.fromGson(requestBody, Map.class);
						if(paramt==null){
							throw new Exception400("reqeuest body is not map json obj!");
						}
						
						Map<String, String> param = SmlTools.rebuildSimpleKv(paramt);
						if (doBefore != null) {
							doBefore.doBefore(param);
						}
						params = param;
						if (MapUtils.getBoolean(param, "_reback_", false)) {
							result= delegatedSqlMarkupAbstractTemplate
									.updateReturnMap(updateStatus, param);
						} else {
							result = delegatedSqlMarkupAbstractTemplate
									.update(updateStatus, param);
						}
					}
				
				// In the batch case params stays null, so the after-hook receives null params
				// along with the template result.
				if(doAfter!=null){
					result = doAfter.doAfter(params,
								result);
				}
				return WebTools.buildResult(result);
		} catch (Exception e) {
			return WebTools.doException(e,exceptionHandler);
		}
	}

	
	/**
	 * The global hook runs first when present; the keyed hook is looked up with the table name as
	 * it stands after doUpdate.
	 */
	private void doBeforeForInner(String updateStatus, Update update) {
		if(updateBefore!=null){
			updateBefore.doBefore(update);
		}
		if(updateBefores!=null){
			UpdateBefore tableUpdateBefore = updateBefores.get(updateStatus+":"+update.getTableName());
			if(tableUpdateBefore!=null){
				tableUpdateBefore.doBefore(update);
			}
		}
	}


	public UpdateBefore getUpdateBefore() {
		return updateBefore;
	}


	public void setUpdateBefore(UpdateBefore updateBefore) {
		this.updateBefore = updateBefore;
	}

	/**
	 * A table name that changes under CyptoUtils.decode was sent encoded; "db1.t_user" after
	 * decoding sets dbId db1 and table t_user, splitting only at the first dot. An unchanged name
	 * is refused with 400 unless sml.security.update.trans is set to something other than true
	 * (ignoring case); a missing property counts as true.
	 */
	private void doUpdate(Update update) throws Exception400 {
		String tableName = update.getTableName();
		String tableNameRel = CyptoUtils.decode(tableName);
		if(!tableName.equals(tableNameRel)){//加密传输
			String[] tns = tableNameRel.split("\\.",2);
			if(tns.length==2){
				update.setDbId(tns[0]);
				update.setTableName(tns[1]);
			}else{
				update.setTableName(tableNameRel);
			}
		}else{//明文传输
			String securityTrans =  BeanHelper.getValue("sml.security.update.trans");
			if(Boolean.valueOf(securityTrans==null?"true":securityTrans)){
				throw new Exception400(String.format("not allow request with[%s]", update.getTableName()));
			}
		}
	}


	public Map<String, UpdateBefore> getUpdateBefores() {
		return updateBefores;
	}


	public void setUpdateBefores(Map<String, UpdateBefore> updateBefores) {
		this.updateBefores = updateBefores;
	}
}
