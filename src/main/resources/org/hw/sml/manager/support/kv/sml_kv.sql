-- table of the key-value store (bean kvs, DefaultKvs) on the defJt database; runs on PostgreSQL, MariaDB/MySQL and HSQLDB.
-- On MariaDB/MySQL keys() needs sql_mode PIPES_AS_CONCAT (e.g. JDBC parameter sessionVariables=sql_mode='PIPES_AS_CONCAT').
create table if not exists sml_kv (k varchar(255) not null primary key, v varchar(4000), ttl timestamp null)
