// Stand-in for the phone's JSR-234 (AMMS) EqualizerControl: band count, level range (millibel) and band levels.
package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

public interface EqualizerControl extends EffectControl {
	int getNumberOfBands();

	int getMinBandLevel();

	int getMaxBandLevel();

	void setBandLevel(int level, int band) throws IllegalArgumentException;

	int getBandLevel(int band) throws IllegalArgumentException;
}
