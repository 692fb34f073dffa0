// Stand-in for a phone's JSR-135 Player and its VolumeControl: spec states, a media clock, listener events; no sound.
package javax.microedition.media;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.microedition.media.control.VolumeControl;

final class ClockPlayer implements Player, VolumeControl, Runnable {
	/** Listener events go out in order on one thread of their own, as on a phone. */
	private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "player-events");
			t.setDaemon(true);
			return t;
		}
	});

	private final String type;
	private final long duration;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private long mediaTime; // microseconds, as of startedAt while STARTED
	private long startedAt; // wall clock, milliseconds
	private int loopCount = 1;
	private int loopsDone;
	private int level = 100;
	private boolean muted;
	private Thread clock;

	ClockPlayer(String type, long duration) {
		this.type = type;
		this.duration = duration;
	}

	private void check() {
		if (state == CLOSED)
			throw new IllegalStateException("player is closed");
	}

	private void fire(final String event, final Object data) {
		final Object[] targets;
		synchronized (listeners) {
			targets = listeners.toArray();
		}
		EVENTS.execute(new Runnable() {
			public void run() {
				for (int i = 0; i < targets.length; i++)
					((PlayerListener) targets[i]).playerUpdate(ClockPlayer.this, event, data);
			}
		});
	}

	/**
	 * Only the state changes and nothing can fail here, while a phone's Player throws
	 * MediaException from realize when it cannot realize the media.
	 */
	public synchronized void realize() throws MediaException {
		check();
		if (state == UNREALIZED)
			state = REALIZED;
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED)
			state = PREFETCHED;
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == STARTED)
			return;
		if (duration >= 0 && mediaTime >= duration)
			mediaTime = 0;
		state = STARTED;
		startedAt = System.currentTimeMillis();
		clock = new Thread(this, "player-clock");
		clock.setDaemon(true);
		clock.start();
		fire(PlayerListener.STARTED, new Long(mediaTime));
	}

	public synchronized void stop() throws MediaException {
		check();
		if (state != STARTED)
			return;
		mediaTime = getMediaTime();
		state = PREFETCHED;
		clock = null;
		notifyAll();
		fire(PlayerListener.STOPPED, new Long(mediaTime));
	}

	public synchronized void deallocate() {
		check();
		if (state == STARTED) {
			try {
				stop();
			} catch (MediaException e) {
			}
		}
		if (state == PREFETCHED)
			state = REALIZED;
	}

	public synchronized void close() {
		if (state == CLOSED)
			return;
		state = CLOSED;
		clock = null;
		notifyAll();
		fire(PlayerListener.CLOSED, null);
	}

	/** Ends each loop with END_OF_MEDIA; after the last one the player stops at the end. */
	public synchronized void run() {
		while (clock == Thread.currentThread()) {
			// With an unknown duration the clock only waits a second at a time and never reaches
			// END_OF_MEDIA, whereas a phone's Player posts END_OF_MEDIA once the stream's data
			// runs out.
			long left = duration < 0 ? 1000 : (duration - getMediaTime() + 999) / 1000;
			if (left > 0) {
				try {
					wait(left);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			if (loopCount == -1 || ++loopsDone < loopCount) {
				fire(PlayerListener.END_OF_MEDIA, new Long(duration));
				mediaTime = 0;
				startedAt = System.currentTimeMillis();
			} else {
				loopsDone = 0;
				mediaTime = duration;
				state = PREFETCHED;
				clock = null;
				fire(PlayerListener.END_OF_MEDIA, new Long(duration));
			}
		}
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		check();
		if (state == UNREALIZED)
			throw new IllegalStateException("player is unrealized");
		if (now < 0)
			now = 0;
		if (duration >= 0 && now > duration)
			now = duration;
		mediaTime = now;
		startedAt = System.currentTimeMillis();
		notifyAll();
		return now;
	}

	public synchronized long getMediaTime() {
		check();
		if (state != STARTED)
			return mediaTime;
		long t = mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
		return duration >= 0 && t > duration ? duration : t;
	}

	public synchronized int getState() {
		return state;
	}

	public synchronized long getDuration() {
		check();
		return duration;
	}

	public synchronized String getContentType() {
		check();
		return type;
	}

	public synchronized void setLoopCount(int count) {
		check();
		if (count == 0)
			throw new IllegalArgumentException("loop count 0");
		if (state == STARTED)
			throw new IllegalStateException("player is started");
		loopCount = count;
	}

	public void addPlayerListener(PlayerListener playerListener) {
		check();
		if (playerListener != null)
			listeners.addElement(playerListener);
	}

	public void removePlayerListener(PlayerListener playerListener) {
		check();
		listeners.removeElement(playerListener);
	}

	public synchronized Control[] getControls() {
		check();
		if (state == UNREALIZED)
			throw new IllegalStateException("player is unrealized");
		return new Control[] { this };
	}

	public synchronized Control getControl(String controlType) {
		check();
		if (state == UNREALIZED)
			throw new IllegalStateException("player is unrealized");
		return "VolumeControl".equals(controlType)
				|| "javax.microedition.media.control.VolumeControl".equals(controlType) ? this : null;
	}

	public synchronized void setMute(boolean mute) {
		if (muted != mute) {
			muted = mute;
			fire(PlayerListener.VOLUME_CHANGED, this);
		}
	}

	public synchronized boolean isMuted() {
		return muted;
	}

	public synchronized int setLevel(int newLevel) {
		newLevel = Math.max(0, Math.min(100, newLevel));
		if (level != newLevel) {
			level = newLevel;
			fire(PlayerListener.VOLUME_CHANGED, this);
		}
		return level;
	}

	public synchronized int getLevel() {
		return level;
	}
}
