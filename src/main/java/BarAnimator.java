/*
 * Animates a 21-bar spectrum display in which each bar has a height and a peak marker that falls
 * toward it. step() moves the heights at random and paintBars() draws them, both using the same
 * per-bar arrays indexed 0 to 20. setActive(true) resets every bar to its base profile and lets it
 * jitter. setActive(false) hides the bars and lets only the peak markers drop with growing speed
 * until they reach zero. On screens narrower than 200 pixels, scale halves every height.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 频谱条动画
 * 绘制 21 根随机跳动的频谱柱及其峰值标记
 */
public final class BarAnimator {
    private int width;
    private int barWidth = 2;

    // 静态高度值表（21组值）
    private int[] baseHeights = {
            70, 60, 55, 50, 45, 40, 30, 25, 20, 20, 23, 25, 27, 30, 35, 35, 30, 25, 23, 20, 20
    };
    /**
     * Lower bound of the random bar height for each bar, divided by scale; the bar is drawn from
     * [jitterHeights[i]/scale, peak).
     */
    private int[] jitterHeights = {
            15, 13, 13, 11, 11, 10, 8, 6, 4, 4, 5, 7, 9, 10, 12, 12, 10, 9, 7, 5, 5
    };

    // 动画状态
    private int[] velocity = new int[21];   // 峰值下落速度
    /**
     * Column 0 is the peak marker and column 1 is the drawn bar; step keeps the peak at or above
     * the bar while active.
     */
    private int[][] heights = new int[21][2]; // 高度：[0]=峰值 [1]=柱高
    /**
     * True for a bar whose last step raised it to a new peak and zeroed its velocity; such a bar
     * always takes the falling branch on the next step.
     */
    private boolean[] settled = new boolean[21];
    private Random random;
    private boolean active = false;
    private int steps = 0;
    /**
     * Counts calls to step; only calls where the old value is odd change any state.
     */
    private int tick;
    private int scale;
    private boolean paused = false;
    private int speed = 1;

    public BarAnimator(final int width, final int height) {
        this.width = width;
        // Narrow screens use scale 2, so base heights such as 70 shrink to 35.
        if (this.width < 200) {
            scale = 2;
        } else {
            scale = 1;
        }
        // Fits 21 bars with a 2-pixel gap into the width minus a margin: a width of 240 gives 230
        // / 21 - 1 = 9 pixels per bar.
        barWidth = (this.width - 10) / 21 - 1;
        random = new Random(System.currentTimeMillis());
    }

    public final void reset() {
        for (int i = 0; i < 21; ++i) {
            // Both the peak and the bar start at the scaled base height, so the first active frame
            // shows the base profile.
            final int height = baseHeights[i] / scale;
            final int[] row = heights[i];
            heights[i][0] = height;
            row[1] = height;
        }
    }

    /**
     * Bars are filled only while active, but the 2-pixel peak marker just above each peak is drawn
     * in every state, so the falling peaks stay visible after deactivation.
     */
    protected final void paintBars(final Graphics graphics, final int xOff, final int yBase) {
        for (int i = 0; i < 21; ++i) {
            if (this.active) {
                graphics.setColor(16777215);
                // Bar i starts at 6 + i * (barWidth + 2); with barWidth 9, bar 20 starts at x =
                // 226.
                graphics.fillRect(6 + i * (barWidth + 2), yBase - heights[i][1], barWidth, heights[i][1]);
            }
            graphics.setColor(13421772);
            graphics.fillRect(6 + i * (barWidth + 2), yBase - heights[i][0] - 2, barWidth, 2);
        }
    }

    public final void step() {
        final int previousTick = tick++;
        // Skips every other call, so the animation runs at half the rate at which step is called.
        if (previousTick % 2 != 1) {
            return;
        }
        if (this.active) {
            for (int i = 0; i < 21; ++i) {
                // A settled bar always falls; an unsettled one falls when the coin
                // randomBetween(random, 2, 0) gives 0. Falling picks a bar height below the peak,
                // and the peak drops by velocity but never below the bar. The velocity then grows
                // by 3, so peaks fall faster each step.
                if (settled[i] || randomBetween(random, 2, 0) != 1) {
                    heights[i][1] = randomBetween(random, heights[i][0], jitterHeights[i] / scale);
                    heights[i][0] = Math.max(heights[i][1], heights[i][0] - velocity[i]);
                    velocity[i] += 3;
                    settled[i] = false;
                } else {
                    // Rising branch: the new height lies in [peak, base) when the base exceeds the
                    // peak, otherwise it equals the peak. Peak and bar become equal and the
                    // velocity restarts at 0.
                    heights[i][1] = randomBetween(random, baseHeights[i] / scale, heights[i][0]);
                    heights[i][0] = heights[i][1];
                    velocity[i] = 0;
                    settled[i] = true;
                }
            }
            int fallingCount = 0;
            for (int j = 0; j < 21; ++j) {
                if (!settled[j]) {
                    ++fallingCount;
                }
            }
            // When more than 10 bars are falling, there is a 1 in 19 chance (values 1 to 19, hit
            // on 8) that every bar resets to its base, or to its base minus 10, at once.
            if (fallingCount > 10 && randomBetween(random, 20, 1) == 8) {
                final int offset = randomBetween(random, 2, 0);
                for (int k = 0; k < 21; ++k) {
                    heights[k][0] = baseHeights[k] / scale - offset * 10;
                    velocity[k] = 0;
                    heights[k][1] = randomBetween(random, heights[k][0], jitterHeights[k] / scale);
                    settled[k] = true;
                }
            }
        } else {
            for (int l = 0; l < 21; ++l) {
                // Peaks fall with a velocity that grows by 6 per working step, clamped at 0; the
                // bars are not drawn in this state.
                heights[l][0] = Math.max(0, heights[l][0] - velocity[l]);
                velocity[l] += 6;
            }
        }
    }

    // 帮助方法：生成 [min, max) 内的随机值
    private static int randomBetween(final Random random, final int max, final int min) {
        // Returns min plus a non-negative random remainder, giving [min, max) when max > min; when
        // max <= min the modulus is 1, so min is returned. Note the argument order is (max, min).
        return min + (random.nextInt() >>> 1) % Math.max(1, max - min);
    }

    public final void setActive(final boolean active) {
        if (this.active == active) {
            return;
        }
        // Zeroing the velocities makes the peaks start their inactive fall from rest.
        if (!active) {
            this.active = false;
            int i = 0;
            while (i < 21) {
                velocity[i] = 0;
                ++i;
            }
        } else {
            this.active = true;
            // reset restores the base profile, so bars never resume from heights left by the
            // inactive fall.
            reset();
        }
    }
}
