// Stand-in for the phone's JSR-234 (AMMS) EffectControl: the on/off switch of an audio effect.
package javax.microedition.amms.control;

import javax.microedition.media.Control;

public interface EffectControl extends Control {
	void setEnabled(boolean enable);

	boolean isEnabled();
}
