/**
 * Sleeps five seconds on the running thread, then sets the canvas's fetching flag and clears
 * dimTimerStarted; an interrupt skips both assignments.
 */
final class DelayTask implements Runnable {

    private MainCanvas canvas;
    
    DelayTask(MainCanvas canvas) {
        this.canvas = canvas;
    }
    
    public final void run() {
        try {
            Thread.sleep(5000);
            canvas.fetching = true;
            canvas.dimTimerStarted = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
