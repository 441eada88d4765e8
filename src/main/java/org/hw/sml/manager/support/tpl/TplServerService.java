/*
 * Builds a starter project as a zip written to a caller's stream. createTplServer lays out the
 * directory entries and then, for each file type, calls createProps to get its text. The "sml"
 * type is assembled directly as properties lines. Every other type loads a template through
 * FileClass and fills it with Elps from a model of TplServer fields prefixed "tpl.". getExportName
 * turns a type into the entry's file name.
 */
package org.hw.sml.manager.support.tpl;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.support.db.PoolType;
import org.hw.sml.manager.support.tools.Elps;
import org.hw.sml.manager.support.tools.Objects;
import org.hw.sml.manager.support.tpl.file.FileClass;
import org.hw.sml.manager.support.tpl.model.Dependency;
import org.hw.sml.model.DbType;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.tools.DbTools;
import org.hw.sml.tools.MapUtils;

@Bean("sml-tpl-server")
public class TplServerService {

	/**
	 * 创建属性
	 */
	public String createProps(String type, TplServer tplServer) {
		// Only "sml" is built in code; every other type is rendered from a template.
		String result = null;
		if (type.equals("sml")) {
			result = createSmlProps(tplServer);
		} else {
			result = createOther(type, tplServer);
		}
		return result;
	}

	public String createOther(String type, TplServer tplServer) {
		Map<String, String> context = Objects.toSimpleModel("tpl", tplServer);
		// Adds the dependency block computed from the data sources, pool type and redis setting.
		context.put("tpl.dependency.db", getDependencyDb(tplServer));
		// The key is the literal text including "()", so a template placeholder can refer to the
		// lower-cased path under that name.
		context.put("tpl.serverContextPath.toLowerCase()", context.get("tpl.serverContextPath").toLowerCase());
		String name = "";
		if (type.equals("pom")) {
			if (tplServer.isWeb()) {
				name = "pom-web.txt";
			}else {
				name = "pom-server.txt";
			}
		} else if (type.equals("run")) {
			name = "run.txt";
		} else {
			// Other types are used directly as the template name, e.g. "assembly.xml" or
			// "run.bat".
			name = type;
		}
		String text = FileClass.getText(name);
		return Elps.eval(text, context);
	}

	/**
	 * A failure is printed and thrown as IllegalStateException; out may then hold a partial zip.
	 * Closing zos also closes out.
	 */
	public void createTplServer(TplServer tplServer, OutputStream out) {
		ZipOutputStream zos = null;
		// A linked map keeps insertion order, so entries appear in the zip in the order they are
		// added below.
		Map<String, List<String>> files = MapUtils.newLinkedHashMap();
		String preDir = "src";
		List<String> preList = Arrays.asList("java", "resources");
		if (!tplServer.isWeb()) {
			files.put(preDir + "/main/assembly", Arrays.asList("assembly.xml"));
			files.put(preDir + "/main/assembly/bin", Arrays.asList("run", "run.bat"));
			files.put(preDir + "/main/assembly/logs", Arrays.asList("debug.log"));
		}else {			
			files.put(preDir + "/main/webapp" + "/WEB-INF", Arrays.asList("web.xml"));
		}
		files.put("", Arrays.asList("pom"));
		// Standalone projects put sml.properties and log4j.properties under src/test/resources,
		// while web projects use src/main/resources.
		files.put(preDir + "/" + (tplServer.isWeb() ? "main" : "test") + "/resources", Arrays.asList("sml", "log4j.properties"));
		try {
			zos = new ZipOutputStream(out);
			// Writes empty directory entries (trailing "/") for src, then src/main and src/test,
			// each followed by its java and resources subfolders.
			for (String dir : new String[] { preDir, preDir + "/main", preDir + "/test" }) {
				zos.putNextEntry(new ZipEntry(dir + "/"));
				if (Arrays.asList(preDir + "/main", preDir + "/test").contains(dir)) {
					for (String k : preList) {
						zos.putNextEntry(new ZipEntry(dir + "/" + k + "/"));
					}
				}
			}
			for (Map.Entry<String, List<String>> entry : files.entrySet()) {
				String key = entry.getKey();
				for (String v : entry.getValue()) {
					// For example, key "src/main/assembly/bin" with type "run" gives
					// "src/main/assembly/bin/run.sh". The root key "" with type "pom" gives
					// "pom.xml".
					zos.putNextEntry(new ZipEntry((key.isEmpty() ? "" : key + "/") + getExportName(v)));
					String inStr = createProps(v, tplServer);
					// getBytes() uses the platform default charset.
					zos.write(inStr.getBytes());
					zos.closeEntry();
				}
			}
			// Closing writes the zip's central directory; without it the archive is unreadable.
			zos.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	private String getDependencyDb(TplServer tplServer) {
		Set<DbType> set = new HashSet<>();
		for(Map.Entry<String, Map<String,Object>> entry : tplServer.getDss().entrySet()) {
			String url = entry.getValue().get("url").toString();
			DbType dbType = DbTools.getDbType(url);
			// A URL that DbTools does not recognise is treated as mysql, both here and in
			// createSmlProps.
			dbType = dbType == null ? DbType.mysql : dbType;
			set.add(dbType);
		}
		// A set keeps each database type once, so several sources of the same kind yield one
		// driver dependency.
		return Dependency.getDependencyStr("\t\t", PoolType.valueOf(tplServer.getPoolType()), set.toArray(new DbType[set.size()]), SmlTools.isNotEmpty(tplServer.getRedisUrl()));
	}

	public String createSmlProps(TplServer tplServer) {
		StringBuffer sb = new StringBuffer();
		boolean isWeb = tplServer.isWeb();
		// Port, context path and trans settings are emitted only for standalone projects.
		if (!isWeb) {
			sb.append(build("#" + tplServer.getServerContextPath()));
			sb.append(build("#端口号"));
			sb.append(build("sml.server.port", tplServer.getServerPort()));
			sb.append(build("#项目路径"));
			sb.append(build("sml.server.contextPath", "/" + tplServer.getServerContextPath()));
			sb.append(build("sml.security.update.trans", "true"));
		}
		sb.append(build("#是否启用aop功能"));
		sb.append(build("sml.aop.status", tplServer.isEnabledAop()));
		sb.append(build("#扫描路径"));
		sb.append(build("sml.ioc.scan", tplServer.getIocBeanScan()));
		sb.append(build("#数据库配置相关"));
		sb.append(build("sml.pool", tplServer.getPoolType()));
		PoolType pool = PoolType.valueOf(tplServer.getPoolType());
		for (Map.Entry<String, Map<String, Object>> entry : tplServer.getDss().entrySet()) {
			Map<String, Object> props = entry.getValue();
			// Uses the entry's "id" value when present, else the map key.
			String dbId = MapUtils.getString(props, "id", entry.getKey());
			String url = props.get("url").toString();
			DbType dbType = DbTools.getDbType(url);
			dbType = dbType == null ? DbType.mysql : dbType;
			sb.append(build("#dbid[" + dbId + "]"));
			if (entry.getKey().equals(tplServer.getDefDbId())) {
				// For example, key "main" with defDbId "main" yields properties named
				// sml.datasource.defJt_main.*. The "#dbid[main]" line above keeps the plain id.
				dbId = "defJt_" + dbId;
			}
			// The driver property name varies by pool type, so it is asked from the pool.
			sb.append(build("sml.datasource." + dbId + "." + pool.nameForDriverClassName(), dbType.getDriverClassName()));
			for (Map.Entry<String, Object> pe : props.entrySet()) {
				if (pe.getKey().equals("id")) {
					// "id" is skipped because it already names the property group.
					continue;
				}
				sb.append(build("sml.datasource." + dbId + "." + pe.getKey(), pe.getValue()));
			}
			sb.append(build("sml.datasource." + dbId + ".testOnBorrow", true));
			sb.append(build("sml.datasource." + dbId + ".testWhileIdle", true));
			// Oracle needs "from dual" for a valid test query.
			sb.append(build("sml.datasource." + dbId + ".validationQuery",  dbType.equals(DbType.oracle) ? "select 1 from dual" : "select 1"));
		}
		if (tplServer.isWeb()) {
			sb.append(build("#代理url,两种配置方式，1直接配置一个url，2配置json对象{'server1':'http://host:8080/ab/c'}"));
			sb.append(build("plugin.helper.proxy.nullurl", tplServer.getProxyConfigUrl()));
		}
		if (SmlTools.isNotEmpty(tplServer.getRedisUrl())) {
			sb.append(build("#redis 支持单节点，集群，主备三种模式  参考如下配置,api都统一了直接使用  RedisTemplate："));
			sb.append(build("sml.redisUrl", tplServer.getRedisUrl()));
		}
		sb.append(build("server.bean.igLogUri","/web/**"));
		return sb.toString();

	}

	/**
	 * 参数构建
	 */
	private String build(String key, Object value) {
		// Only the value goes through the single-argument build; the key is appended unchanged.
		return key + "=" + build(value);
	}

	private String build(Object v) {
		// Comment lines such as "#端口号" also pass through here, because a single-argument call
		// resolves to this overload.
		return Native2Ascii.native2ascii(String.valueOf(v)) + "\n";
	}

	public String getSuffix(String type) {
		if (type.equals("pom")) {
			return "xml";
		}
		if (type.equals("run")) {
			return "sh";
		}
		// Example: "pom" gives "xml", "run" gives "sh", "sml" gives "properties", and anything
		// else returns the type itself.
		if (Arrays.asList("sml").contains(type)) {
			return "properties";
		}
		return type;

	}

	public String getExportName(String type) {
		String suffix = getSuffix(type);
		// An unchanged suffix means no mapping applied, so names like "web.xml" or "run.bat" are
		// kept without adding a second extension.
		if (type.equals(suffix)) {
			return type;
		}
		return type + "." + suffix;
	}

}
