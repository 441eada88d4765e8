package org.zalbevo.t9;

public interface T9Service {
	void write(int id, boolean fail);

	T9Mapper mapper();

	T9Client client();
}
