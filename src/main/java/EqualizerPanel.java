/*
 * Drives a device equalizer from the AMMS GlobalManager through one on-screen slider per band. The
 * constructor reads the band count and level range. initImages builds the sliders at the size
 * given to setSize, paint draws them, and handleKey moves the selection or steps a band. Slider
 * levels 0..scaleMax map linearly onto minLevel..maxLevel. initImages must run before paint,
 * handleKey, setPreset, setBands or getBands, since they read the sliders it creates.
 */
import java.io.IOException;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EqualizerPanel {
	private int maxLevel = 0;
	private int minLevel = 0;
	private ScaledImageBox[] bands = null;
	private EqualizerControl equalizer;
	private int width = 320;
	private int height = 240;
	private int bandCount = 0;
	/**
	 * -1 means no band is selected, so the level keys do nothing until -4 or -3 picks one.
	 */
	private int selectedBand = -1;
	/**
	 * The images are static: each is loaded once, while still null, and shared by every instance.
	 */
	private static Image trackImage = null;
	private static Image levelImage = null;
	private static Image thumbImage = null;
	private static Image shadowImage = null;
	private Image image = null;
	/**
	 * One row per preset, five levels each on the slider scale; setPreset takes an index from 0
	 * to 6.
	 */
	private int[][] presets = { { 50, 50, 50, 50, 50 }, { 25, 20, 60, 45, 20 },
			{ 20, 50, 50, 50, 80 }, { 20, 70, 60, 80, 30 },
			{ 70, 60, 50, 60, 70 }, { 70, 80, 60, 20, 80 },
			{ 100, 50, 50, 50, 80 } };

	public EqualizerPanel() {
		if (equalizer == null) {
			equalizer = (EqualizerControl) GlobalManager
					.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
		}
		if (equalizer != null) {
			equalizer.setEnabled(true);
			bandCount = equalizer.getNumberOfBands();
			maxLevel = equalizer.getMaxBandLevel();
			minLevel = equalizer.getMinBandLevel();
			// Entries stay null until initImages fills them; without a control bandCount stays 0,
			// so every loop over it does nothing.
			bands = new ScaledImageBox[bandCount];
		}
	}

	public final void setSize(int maxHeight, int maxWidth) {
		height = maxHeight;
		width = maxWidth;
	}

	public final void initImages() {
		if (trackImage == null) {
			trackImage = loadImage("/240_320/1.png");
		}
		if (levelImage == null) {
			levelImage = loadImage("/240_320/2.png");
		}
		if (thumbImage == null) {
			// thumbImage is static, so the width at its first load picks the file for all later
			// instances.
			if (width == 320) {
				thumbImage = loadImage("/240_320/3.png");
			} else {
				thumbImage = loadImage("/176_220/3.png");
			}
		}
		if (shadowImage == null) {
			shadowImage = loadImage("/240_320/4.png");
		}
		// Used as horizontal spacing: height 240 with 5 bands gives 40, so slider centres fall at
		// x = 40, 80, 120, 160, 200.
		int bandHeight = height / (bandCount + 1);
		for (int i = 0; i < bandCount; i++) {
			ScaledImageBox bandSlider = new ScaledImageBox();
			if (width == 320) {
				bandSlider.left = bandHeight * (i + 1);
				bandSlider.top = 35;
				bandSlider.baseMax = 220;
				bandSlider.normalImage = trackImage;
				bandSlider.pressedImage = levelImage;
				bandSlider.disabledImage = thumbImage;
				bandSlider.scaledImage = shadowImage;
				bandSlider.setLevel(bandSlider.scaleMax / 2);
			} else {
				bandSlider.left = bandHeight * (i + 1);
				bandSlider.top = 25;
				bandSlider.baseMax = 168;
				bandSlider.normalImage = trackImage;
				bandSlider.pressedImage = levelImage;
				bandSlider.disabledImage = thumbImage;
				bandSlider.scaledImage = shadowImage;
				bandSlider.setLevel(bandSlider.scaleMax / 2);
			}
			bands[i] = bandSlider;
		}
	}

	private static Image loadImage(String path) {
		Image sliderImage = null;
		try {
			sliderImage = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sliderImage;
	}

	/**
	 * The knob is drawn at y = top + baseMax - level * baseMax / scaleMax, with normalImage for
	 * the selected band and pressedImage for the others. With top 35 and baseMax 220, level 0
	 * gives 255 and level scaleMax gives 35.
	 */
	public final void paint(Graphics graphics) {
		for (int i = 0; i < bandCount; i++) {
			if (i == selectedBand) {
				bands[i].visible = true;
			} else {
				bands[i].visible = false;
			}
			ScaledImageBox bandSlider = bands[i];
			if (bandSlider.disabledImage != null) {
				graphics.drawImage(bandSlider.disabledImage,
						bandSlider.left, bandSlider.top, Graphics.HCENTER
								| Graphics.TOP);
			}
			if (bandSlider.scaledImage != null && bandSlider.enabled) {
				graphics.drawImage(bandSlider.scaledImage,
						bandSlider.left, bandSlider.top
								+ bandSlider.baseMax - bandSlider.level
								* bandSlider.baseMax / bandSlider.scaleMax - 1,
						Graphics.HCENTER | Graphics.TOP);
			}
			if (bandSlider.visible) {
				if (bandSlider.normalImage != null) {
					graphics.drawImage(bandSlider.normalImage,
							bandSlider.left, bandSlider.top
									+ bandSlider.baseMax - bandSlider.level
									* bandSlider.baseMax / bandSlider.scaleMax,
							Graphics.VCENTER | Graphics.HCENTER);
				}
			} else if (bandSlider.pressedImage != null) {
				graphics.drawImage(bandSlider.pressedImage,
						bandSlider.left, bandSlider.top
								+ bandSlider.baseMax - bandSlider.level
								* bandSlider.baseMax / bandSlider.scaleMax,
						Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Only the audio control is switched; the sliders' enabled flags, which paint reads, are left
	 * untouched.
	 */
	public final void setEnabled(boolean enabled) {
		if (equalizer != null) {
			equalizer.setEnabled(enabled);
		}
	}

	/**
	 * -4 and -3 select the next or previous band and wrap around at either end. -2 and -1 step the
	 * selected band down or up within 0..scaleMax and push the new level to the control.
	 */
	protected final void handleKey(int key) {
		switch (key) {
		case -4:
			if (selectedBand < bandCount - 1) {
				selectedBand++;
			} else {
				selectedBand = 0;
			}
			return;
		case -3:
			if (selectedBand > 0) {
				selectedBand--;
			} else {
				selectedBand = bandCount - 1;
			}
			return;
		case -2:
			if (selectedBand >= 0 && selectedBand < bandCount) {
				if (bands[selectedBand].level > 0) {
					ScaledImageBox bandSlider = bands[selectedBand];
					bandSlider.setLevel(bandSlider.level - 1);
					if (equalizer != null) {
						// Example: level 49 with scaleMax 100 and range -1200..1200 gives 49 *
						// 2400 / 100 - 1200 = -24.
						equalizer.setBandLevel(
								bands[selectedBand].level
										* (maxLevel - minLevel)
										/ bands[selectedBand].scaleMax
										+ minLevel, selectedBand);
					}
				}
			}
			return;
		case -1:
			if (selectedBand >= 0 && selectedBand < bandCount) {
				if (bands[selectedBand].level < bands[selectedBand].scaleMax) {
					ScaledImageBox bandSlider = bands[selectedBand];
					bandSlider.setLevel(bandSlider.level + 1);
					if (equalizer != null) {
						equalizer.setBandLevel(
								bands[selectedBand].level
										* (maxLevel - minLevel)
										/ bands[selectedBand].scaleMax
										+ minLevel, selectedBand);
					}
				}
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Only the first five bands are set, one per preset column; a presetIndex outside 0..6 makes
	 * the array access throw.
	 */
	public final void setPreset(int presetIndex) {
		for (int i = 0; i < bandCount && i < 5; i++) {
			bands[i].setLevel(presets[presetIndex][i]);
			equalizer.setBandLevel(
					presets[presetIndex][i] * (maxLevel - minLevel)
							/ bands[i].scaleMax + minLevel, i);
		}
	}

	/**
	 * levels needs at least min(bandCount, 5) values on the slider scale; each is mapped onto the
	 * control as in handleKey.
	 */
	public final void setBands(int[] levels) {
		for (int i = 0; i < bandCount && i < 5; i++) {
			bands[i].setLevel(levels[i]);
			equalizer.setBandLevel(levels[i] * (maxLevel - minLevel)
					/ bands[i].scaleMax + minLevel, i);
		}
	}

	public final int[] getBands() {
		int[] levels = new int[5];
		for (int i = 0; i < bandCount && i < 5; i++) {
			levels[i] = bands[i].level;
		}
		return levels;
	}
}
