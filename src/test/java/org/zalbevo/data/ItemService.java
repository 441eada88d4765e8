package org.zalbevo.data;

/**
 * The tests look up bean itemServiceImpl and call it through this type.
 */
public interface ItemService {
	void write(int id, boolean fail);

	ItemMapper mapper();

	ItemClient client();
}
