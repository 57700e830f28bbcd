/*
 * Checks a channel's search time-out, then re-posts itself on that channel's handler every second.
 */
package com.ralrevio.api.comm;

final class PollTask implements Runnable {
	
	private SensorChannel session; 

	PollTask(SensorChannel session) {
		this.session = session;
	}
	
	public final void run() {
		// check for search time-out
		session.checkSearchTimeout();
		session.handler.postDelayed(this, 1000L);
	}

}
