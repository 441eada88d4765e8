package org.hw.sml.ch.config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.hw.sml.config.codec.MD5;
import org.hw.sml.core.DelegatedSqlMarkupAbstractTemplate;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.redis.RedisTemplate;

/**
 * The config center: each config is a plain Redis string under redisKeyForConf (tenant, group,
 * dataId), e.g. redis-cli set ch:conf:default:DEFAULT_GROUP:app.properties "$(cat app.properties)".
 * Clients tell a change by the MD5 of the content.
 */
public class DefaultConfigMgt {

	private RedisTemplate redisTemplate;

	private DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate;

	private String redisKeyForConf = "ch:conf:%s:%s:%s";

	/**
	 * the content of the config, or null; an empty group is DEFAULT_GROUP, an empty tenant default
	 */
	public String getConfig(String dataId, String group, String tenant) {
		return redisTemplate.getStr(String.format(redisKeyForConf, SmlTools.isEmpty(tenant) ? "default" : tenant,
			SmlTools.isEmpty(group) ? "DEFAULT_GROUP" : group, dataId));
	}

	/**
	 * Listening-Configs holds dataId^Bgroup^Bmd5[^Btenant]^A entries (^A=\u0001, ^B=\u0002). Answers
	 * the URL-encoded dataId^Bgroup^Btenant^A of each config that exists and whose MD5 differs from
	 * the client's, else "" (a missing config counts as unchanged).
	 */
	public String changed(String listeningConfigs) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String entry : String.valueOf(listeningConfigs).split("\u0001")) {
			String[] fs = entry.split("\u0002");
			if (fs.length < 3) {
				continue;
			}
			String tenant = fs.length > 3 ? fs[3] : "default";
			String content = getConfig(fs[0], fs[1], tenant);
			if (content != null && !MD5.getInstance().getMD5String(content).equals(fs[2])) {
				sb.append(URLEncoder.encode(fs[0] + "\u0002" + fs[1] + "\u0002" + tenant + "\u0001", "UTF-8"));
			}
		}
		return sb.toString();
	}

	public void setRedisTemplate(RedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	public void setDelegatedSqlMarkupAbstractTemplate(DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate) {
		this.delegatedSqlMarkupAbstractTemplate = delegatedSqlMarkupAbstractTemplate;
	}
}
