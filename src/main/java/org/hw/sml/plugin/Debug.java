package org.hw.sml.plugin;

/**
 * switches debug output on or off
 */
public interface Debug {
	void debug(boolean debug);

	boolean debug();

	public static class Debuger implements Debug {
		protected boolean debug;

		@Override
		public void debug(boolean debug) {
			this.debug = debug;
		}

		@Override
		public boolean debug() {
			return debug;
		}
	}
}
