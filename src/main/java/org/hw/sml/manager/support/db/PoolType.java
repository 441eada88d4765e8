/*
 * Lists known connection-pool classes and maps generic setting keys to the property names each
 * pool uses. name(key) calls nameFor plus the key with its first letter raised, so name("url") on
 * hikari reaches nameForUrl and gives "jdbcUrl". A key with no matching method makes the
 * reflective call fail, and name then returns null, the same value the nameFor methods return for
 * a pool without that setting. chooseDefaultPoolType picks the first constant whose class is on
 * the classpath.
 */
package org.hw.sml.manager.support.db;

import java.util.Arrays;

import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.Strings;

public enum PoolType {
    dbcp2("org.apache.commons.dbcp2.BasicDataSource"),
    dbcp("org.apache.commons.dbcp.BasicDataSource"),
    druid("com.alibaba.druid.pool.DruidDataSource"),
    c3p0("com.mchange.v2.c3p0.ComboPooledDataSource"),
    hikari("com.zaxxer.hikari.HikariDataSource"),
    hw("org.hw.sml.jdbc.impl.DefaultDataSource");

    private String driverClassName;
    /**
     * Cache filled by chooseDefaultPoolType; it is public and mutable, so callers can preset or
     * replace it.
     */
    public static PoolType defaultPoolType;

    PoolType(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public String nameForDriverClassName() {
        if (equals(c3p0)) {
            return "driverClass";
        }
        return "driverClassName";
    }

    public String nameForUrl() {
        if (Arrays.asList(hikari, c3p0).contains(this)) {
            return "jdbcUrl";
        }
        return "url";
    }

    public String nameForUsername() {
        if (equals(c3p0)) {
            return "user";
        }
        return "username";
    }

    public String nameForPassword() {
        return "password";
    }

    /**
     * hikari gets null, meaning no property name is given for this setting; c3p0 maps it to
     * testConnectionOnCheckin.
     */
    public String nameForTestOnBorrow() {
        if (equals(hikari)) {
            return null;
        }
        if (equals(c3p0)) {
            return "testConnectionOnCheckin";
        }
        return "testOnBorrow";
    }

    public String nameForTestWhileIdle() {
        if (Arrays.asList(hikari, c3p0).contains(this)) {
            return null;
        }
        return "testWhileIdle";
    }

    public String nameForValidationQuery() {
        if (equals(c3p0)) {
            return "preferredTestQuery";
        }
        if (equals(hikari)) {
            return null;
        }
        return "validationQuery";
    }

    public String nameForMaxPoolSize() {
        if (equals(hikari)) {
            return "maximumPoolSize";
        }
        if (equals(c3p0)) {
            return "maxPoolSize";
        }
        return "maxActive";
    }

    public String name(String key) {
        try {
            // Calls the no-argument nameFor method reflectively; any failure, including an unknown
            // key, ends in the null below.
            return (String) ClassUtil.invokeMethod(this, new StringBuilder("nameFor").append(new Strings(key).toUpperCaseFirst()).toString(), null, null);
        } catch (Exception e) {
            return null;
        }
    }

    public static PoolType chooseDefaultPoolType() {
        //只选择一次
        if (defaultPoolType != null) {
            return defaultPoolType;
        }
        // Declaration order sets the priority: dbcp2, dbcp, druid, c3p0, hikari, then hw.
        for (PoolType type : values()) {
            if (ClassUtil.hasClass(type.driverClassName)) {
                LoggerHelper.getLogger().debug(PoolType.class, new StringBuilder("pool-engine[").append(type.driverClassName).append("]").toString());
                defaultPoolType = type;
                return type;
            }
        }
        // The hw fallback is returned without being stored, so later calls scan the classpath
        // again.
        return hw;
    }
}
