/*
 * Keeps a share panel that must be prepared and a fluent tool that takes a mode and a panel.
 * Calling start only works after attach was given a panel whose prepare ran.
 */
package com.valvorio.easybackup.animations;

/**
 * A share panel (ShareContainer) and the tool that runs its switch animation on it.
 */
public class ShareDemo {

	public static class ShareContainer {
		private boolean prepared;

		public void prepare() {
			prepared = true;
		}
	}

	public static class ActSwitchAnimTool {
		private int mode;
		private ShareContainer container;
		private boolean started;

		public ActSwitchAnimTool withMode(int mode) {
			this.mode = mode;
			return this;
		}

		public ActSwitchAnimTool attach(ShareContainer container) {
			this.container = container;
			return this;
		}

		public void start() {
			// Throws when attach was skipped, was given null, or got a panel whose prepare was
			// never called.
			if (container == null || !container.prepared) {
				throw new IllegalStateException("no prepared container attached");
			}
			started = true;
		}
	}
}
