package org.hw.sml.manager.support.db.impl;

/**
 * MariaDB data sources (jdbc:mariadb:) are found by DbInfoFactory under this name; MariaDB
 * answers the MySQL metadata queries.
 */
public class MariadbDbInfo extends MysqlDbInfo {
}
