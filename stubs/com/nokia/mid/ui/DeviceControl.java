// Stand-in for the phone's Nokia UI DeviceControl: remembers the last backlight level set.
package com.nokia.mid.ui;

public class DeviceControl {
	private static int lightLevel = 100;

	/**
	 * Ignores num and checks no range, unlike Nokia's, which throws.
	 */
	public static void setLights(int num, int level) {
		lightLevel = level;
	}

	public static int getLights() {
		return lightLevel;
	}
}
