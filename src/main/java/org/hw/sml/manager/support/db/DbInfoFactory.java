package org.hw.sml.manager.support.db;

import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.model.DbType;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.DbTools;
import org.hw.sml.tools.Strings;

public class DbInfoFactory {
    public static IDbInfo create(DbType dbType) {
        // The class name is this package + ".impl." + the DbType name passed through
        // toUpperCaseFirst + "DbInfo"; for example a type named oracle gives ...impl.OracleDbInfo.
        String classpath = new StringBuilder(DbInfoFactory.class.getPackage().getName()).append(".impl.").append(new Strings(dbType.name()).toUpperCaseFirst()).append("DbInfo").toString();
        return (IDbInfo) ClassUtil.newInstance(classpath);
    }

    public static IDbInfo create(JdbcTemplate jt) {
        // The type is detected from the template's data source, and the template is bound before
        // the instance is returned, as the IDbInfo queries need it.
        IDbInfo idbInfo = create(DbTools.getDbType(jt.getDataSource()));
        idbInfo.setJdbcTemplate(jt);
        return idbInfo;
    }
}
