/*
 * Serves table metadata and query results over REST. The "if" endpoint builds an identifier from
 * dbId and tableName and returns the table, its columns and the encoded identifier, which the
 * query, page, chart and export endpoints later decode. Each of those endpoints turns request
 * parameters into a Queryer through transQuery and runs it on the injected NoSqlRcsService. For
 * chart requests with a positive slevel, check screens the chart_ parameters first. Exports defer
 * the query to a Downloader, whose ExportRcsRetriver pulls rows batch by batch into an Excel
 * creator.
 */
package org.hw.sml.manager.support.resource;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.Exporter;
import org.hw.sml.manager.excption.Exception404;
import org.hw.sml.manager.excption.Exception405;
import org.hw.sml.manager.factory.ExcelCreaterFactory;
import org.hw.sml.manager.model.Downloader;
import org.hw.sml.manager.model.PageObject;
import org.hw.sml.manager.model.Request;
import org.hw.sml.manager.support.db.query.NoSqlRcsService;
import org.hw.sml.manager.support.tools.Tables;
import org.hw.sml.model.Result;
import org.hw.sml.office.excel.ExcelBase;
import org.hw.sml.office.excel.Retriver;
import org.hw.sml.office.excel.creater.ExcelBaseCreater;
import org.hw.sml.report.model.PiTableDetail;
import org.hw.sml.report.model.Queryer;
import org.hw.sml.report.model.ResultVo;
import org.hw.sml.rest.annotation.Param;
import org.hw.sml.rest.annotation.PathParam;
import org.hw.sml.rest.annotation.SmlResource;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.support.security.CyptoUtils;
import org.hw.sml.tools.Assert;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.WebTools;

@Bean(value = "sml-rcs-resource", prefix = "rcs")
@SmlResource("rcs")
public class RcsResource {
	
	@Inject
	private NoSqlRcsService noSqlRcsService;
	/**
	 * Security level from configuration; not required, so the int stays 0 when absent, and check
	 * is then never called. It is also passed to Tables.checkSidx for sort columns.
	 */
	@Inject(value = "${sml.security.slevel}", required = false)
	private int slevel;

	@SmlResource(value = "if")
	public Object rcs(@Param(value = "dbId", defaultValue = "defJt") String dbId, @Param(value = "tableName") String tableName) {
		try {
			// For dbId "defJt" and tableName "t1" the identifier is "defJt.t1"; String.valueOf
			// turns a null dbId into "null" rather than throwing.
			String ifId = new StringBuilder(String.valueOf(dbId)).append(".").append(tableName).toString();
			noSqlRcsService.clear(ifId);
			Map<String, Object> result = MapUtils.newHashMap();
			result.put("table", this.noSqlRcsService.get(ifId));
			result.put("columns", this.noSqlRcsService.findAllByTableId(ifId));
			// Clients pass this encoded form as ifId to the other endpoints, which decode it back.
			result.put("ifId", CyptoUtils.encode(ifId));
			return WebTools.buildResult(result);
		} catch (Exception e) {
			e.printStackTrace();
			return WebTools.buildErrResult(ResultVo.getErrInfo(e, 20));
		}
		
	}
	
	@SmlResource(value = "{operator}/{ifId}")
	public Object rcsQuery(@PathParam("operator") String operator , @PathParam("ifId")String ifId , Request request) {
		try {
			// Only three operators are served; any other value raises a 404, which the catch below
			// turns into an error result.
			if(!Arrays.asList("query" , "page" , "chart").contains(operator))throw new Exception404(new StringBuilder(String.valueOf(operator)).append(" not fond!").toString());
			Map<String, String> params = WebTools.buildQueryParams(ifId ,request );
			String id = CyptoUtils.decode(ifId);
			Queryer qr = transQuery(operator , id , params);
			// A request with nocache=true clears cached query results for this identifier before
			// running.
			if(qr.isNocache())this.noSqlRcsService.clearQuery(id);
			Object value = null;
			if(operator.equals("query")){
				 value = this.noSqlRcsService.query(qr);
				 // needFields such as "a,b" narrows each row to those keys, with the same names
				 // used as source and target.
				 if(params.containsKey("needFields")){
					 String[] needFields = params.get("needFields").split(",");
					 value = MapUtils.rebuildMp((List<Map<String, Object>>)value, needFields, needFields);
				 }
			}else if(operator.equals("page")){
				Result rs = this.noSqlRcsService.getResult(qr);
				value = new PageObject(rs.getDatas(), rs.getCount(), rs.getPage(), rs.getLimit());
			}else if(operator.equals("chart")){
				if(slevel > 0)check(params);
				value = this.noSqlRcsService.queryChart(qr);
			}
			return WebTools.buildResult(value);
			
		} catch (Exception e) {
			e.printStackTrace();
			return WebTools.buildErrResult(ResultVo.getErrInfo(e, 20));
		}
	
	
		
	}
	
	private void check(Map<String, String> params)
			throws Exception405 {
		// The effective level is the larger of the configured level and a request slevel, so a
		// request can raise it but not lower it; configured 1 with slevel=2 gives 2.
		int sl = Math.max(slevel, MapUtils.getInt(params, "slevel", slevel));
		if(sl == 0)return;
		for(Map.Entry<String, String> entry : params.entrySet()){
			if(entry.getKey().startsWith("chart_")){
				String value = entry.getValue().toLowerCase();
				// Level 1 rejects any chart_ value containing select or from, compared in lower
				// case; level 2 and above also rejects every value other than exactly count(1).
				if(sl >= 1 && (value.contains("select") || value.contains("from")))
					throw new Exception405("bad request");
				if(sl >= 2 && !value.equals("count(1)"))
					throw new Exception405("bad request");
			}
			
		}
	}

	@SmlResource(value="export/{operator}/{ifId}")
	public Downloader exportAcs(@PathParam("operator") String operator , @PathParam("ifId")String ifId , Request request) throws Exception{
		// Unlike rcsQuery, failures here are thrown to the caller rather than wrapped in an error
		// result.
		if(!Arrays.asList("query" , "page" , "chart").contains(operator))throw new Exception404(new StringBuilder(String.valueOf(operator)).append(" not fond!").toString());
		try {
			final Map<String, String> param = WebTools.buildQueryParams(ifId ,request );
			final String id = CyptoUtils.decode(ifId);
			// This one Queryer is reused by the retriever, which overwrites its paging for every
			// batch.
			final Queryer queryer = transQuery(operator , id , param);
			if(operator.equals("chart") && slevel > 0)check(param);
			// With no FileTitle or exportType the download is named "anon.xls".
			String title = MapUtils.getString(param, "FileTitle", "anon");
			final String exportType = MapUtils.getString(param, "exportType",ExcelBase.Type.xls.name());
			return new Downloader(new StringBuilder(String.valueOf(title)).append(".").append(exportType).toString()) {
				@Override
				public void execute() throws Exception {
					// Without a HeaderTitle parameter, the header pairs each column's field name
					// with its display name from the table definition.
					String headerTitle = MapUtils.getString(param, "HeaderTitle");
					if(headerTitle == null){
						List<PiTableDetail> ptds = noSqlRcsService.findAllByTableId(id);
						String[] pns = new String[ptds.size()];
						String[] hns = new String[ptds.size()];
						for(int i = 0 ; i < pns.length ; i++){
							pns[i] = ptds.get(i).getField();
							hns[i] = ptds.get(i).getFieldZn();
						}
						headerTitle = Exporter.HeaderTitle.toHeaderTitleStr(pns, hns);
					}
					Exporter.HeaderTitle ht = new Exporter.HeaderTitle(headerTitle);
					ExcelBaseCreater excel = ExcelCreaterFactory.create(exportType);
					excel.setHeadNames(ht.hns);
					excel.setPropertyNames(ht.pns);
					excel.setCreator(MapUtils.getString(param, "creator"));
					excel.setSheetName(title);
					excel.setTitle(title);
					// Rows come from the retriever and are written to the Downloader's stream;
					// init must run after all setters and before execute.
					excel.setRetriver(new ExportRcsRetriver(operator, queryer));
					excel.setOutputStream(getOs());
					excel.init();
					excel.execute();
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Skips empty values. Because key is reassigned for condition_ entries, the later checks see
	 * the stripped key.
	 */
	private Queryer transQuery(String operator, String id ,Map<String, String> params)
			throws Exception405 {
		Queryer queryer = new Queryer(id);
		for(Map.Entry<String, String> entry : params.entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			if(SmlTools.isEmpty(value))continue;
			// Key "condition_eq_name@1" becomes "eq_name@1", giving type "eq" and field "name@1",
			// and the part after @ is dropped to leave "name". A stripped key with no underscore
			// is ignored.
			if(key.startsWith("condition_")){
				key = key.replaceFirst("condition_", "");
				if(key.indexOf("_") == -1) continue;
				String type = key.substring(0, key.indexOf("_"));
				String fieldName = key.replaceFirst(new StringBuilder(type).append("_").toString(), "");
				String[] fieldNames = fieldName.split("@");
				fieldName = fieldNames[0];
				queryer.addQuery(fieldName , type, value);
			}
			// For chart_total=count(1) the function value count(1) is registered under field
			// "total".
			if(key.startsWith("chart_")){
				String fieldName = key.replaceFirst("chart_", "");
				queryer.chart(fieldName , value);
			}
			if(key.equals("chartGroupIds")){
				queryer.enabledChart(Arrays.asList(value.split(",")));
			}
			if(key.equals("page")){
				// The page parameter sets the page number, with a page size from limit that
				// defaults to 10000.
				queryer.limit(Integer.parseInt(value) , MapUtils.getInt(params, "limit", 10000));
			}
			if(key.equals("sidx")){
				// The sort column is validated against slevel before use; the direction comes from
				// sord, defaulting to asc.
				Tables.checkSidx(slevel, value);
				queryer.addOrder(value, MapUtils.getString(params, "sord", "asc"));
			}
			if(key.equals("nocache")){
				queryer.setNocache(Boolean.valueOf(value));
			}
			if(key.equals("intendedFields")){
				queryer.intendedFields(Arrays.asList(value.split(",")));
			}
			if(key.equals("toCaseForKey")){
				queryer.toCaseForKey(value);
			}
		}
		// Chart queries need both chartGroupIds and at least one chart_ function, or the assertion
		// fails.
		if(operator.equals("chart")){
			Assert.isTrue(SmlTools.isNotEmpty(params.get("chartGroupIds")) , "chartGroupIds参数不能为空!");
			Assert.isTrue(!queryer.getChartParam().getFuncs().isEmpty() , "不存在聚合函数字段，请填写`chart_`打头函数");
		}
		if(operator.equals("query")){
			// Plain queries always read page 1 with up to 100000 rows, replacing any paging set
			// from a page parameter above.
			queryer.limit(1, MapUtils.getInt(params, "limit", 100000));
		}
		return queryer;
	}
	
	/**
	 * Turns the Excel creator's offset requests into page numbers on the shared Queryer and runs
	 * the query type matching the operator.
	 */
	public class ExportRcsRetriver implements Retriver{
		private Queryer queryer;
		private String operator;
		
		public ExportRcsRetriver(String operator , Queryer queryer) {
			this.queryer = queryer;
			this.operator = operator;
		}

		@Override
		public <T> List<T> retrive(int start, int limit) {
			// Start 0 with limit 500 gives page 1 and start 500 gives page 2; a start of 750 also
			// maps to page 2. Limit must be nonzero.
			int page = 1 + start / limit;
			queryer.limit(page, limit);
			List<Map<String, Object>> datas = null;
			if(operator.equals("chart")){
				datas = noSqlRcsService.queryChart(queryer);
			}else{
				datas = noSqlRcsService.query(queryer);
			}
			return (List<T>) datas;
		}
		
	}
	
	
}
