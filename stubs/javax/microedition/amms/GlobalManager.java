// Stand-in for the phone's JSR-234 (AMMS) GlobalManager: one global 5-band equalizer that holds its levels.
package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.media.Control;

public class GlobalManager {
	private static final Equalizer EQUALIZER = new Equalizer();

	public static Control getControl(String controlType) {
		return "javax.microedition.amms.control.audioeffect.EqualizerControl".equals(controlType) ? EQUALIZER : null;
	}

	/**
	 * Band levels are only stored and shape no sound, unlike a phone's global equalizer, which
	 * applies them to the audio output.
	 */
	private static final class Equalizer implements EqualizerControl {
		private final int[] levels = new int[5];
		private boolean enabled;

		public synchronized void setEnabled(boolean enable) {
			enabled = enable;
		}

		public synchronized boolean isEnabled() {
			return enabled;
		}

		public int getNumberOfBands() {
			return levels.length;
		}

		public int getMinBandLevel() {
			return -1200;
		}

		public int getMaxBandLevel() {
			return 1200;
		}

		public synchronized void setBandLevel(int level, int band) {
			if (band < 0 || band >= levels.length || level < getMinBandLevel() || level > getMaxBandLevel())
				throw new IllegalArgumentException("band " + band + " level " + level);
			levels[band] = level;
		}

		public synchronized int getBandLevel(int band) {
			if (band < 0 || band >= levels.length)
				throw new IllegalArgumentException("band " + band);
			return levels[band];
		}
	}
}
