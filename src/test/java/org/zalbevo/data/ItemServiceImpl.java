package org.zalbevo.data;

import org.hw.sml.core.DelegatedSqlMarkupAbstractTemplate;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Inject;

/**
 * Registered as itemServiceImpl, the name the tests fetch.
 */
@Bean
public class ItemServiceImpl implements ItemService {
	@Inject
	DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate;
	/**
	 * An interface; the injected instance runs its annotated SQL.
	 */
	@Inject
	ItemMapper itemMapper;
	@Inject
	ItemClient itemClient;

	/** two inserts on MariaDB, then a failure when asked */
	public void write(int id, boolean fail) {
		delegatedSqlMarkupAbstractTemplate.getJdbc("my").update("insert into items_tx(id) values(?)", id);
		delegatedSqlMarkupAbstractTemplate.getJdbc("my").update("insert into items_tx(id) values(?)", id + 1);
		// Thrown after both inserts, so a rollback must undo two rows.
		if (fail) throw new IllegalStateException("fail");
	}

	public ItemMapper mapper() {
		return itemMapper;
	}

	public ItemClient client() {
		return itemClient;
	}
}
