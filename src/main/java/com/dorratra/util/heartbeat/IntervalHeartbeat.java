package com.dorratra.util.heartbeat;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs each added behavior once every interval, on one daemon thread named after the heartbeat,
 * until the behavior is removed.
 */
public class IntervalHeartbeat {
	private final List<Runnable> fBehaviors = new CopyOnWriteArrayList<Runnable>();

	public IntervalHeartbeat(String name, long intervalMillis) {
		new Timer(name, true).schedule(new TimerTask() {
			public void run() {
				for (Runnable behavior : fBehaviors) {
					behavior.run();
				}
			}
		}, intervalMillis, intervalMillis);
	}

	public void addBehavior(Runnable behavior) {
		fBehaviors.add(behavior);
	}

	public void removeBehavior(Runnable behavior) {
		fBehaviors.remove(behavior);
	}
}
