package org.zalbevo.t9;

import org.hw.sml.core.DelegatedSqlMarkupAbstractTemplate;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Inject;

@Bean
public class T9ServiceImpl implements T9Service {
	@Inject
	DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate;
	@Inject
	T9Mapper t9Mapper;
	@Inject
	T9Client t9Client;

	/** two inserts on MariaDB, then a failure when asked */
	public void write(int id, boolean fail) {
		delegatedSqlMarkupAbstractTemplate.getJdbc("my").update("insert into t9_tx(id) values(?)", id);
		delegatedSqlMarkupAbstractTemplate.getJdbc("my").update("insert into t9_tx(id) values(?)", id + 1);
		if (fail) throw new IllegalStateException("fail");
	}

	public T9Mapper mapper() {
		return t9Mapper;
	}

	public T9Client client() {
		return t9Client;
	}
}
