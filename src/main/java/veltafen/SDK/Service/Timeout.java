package veltafen.SDK.Service;

/**
 * A stopwatch with a limit: isTimeout is true once the set time has passed since the last reset.
 */
public class Timeout {

    private long time;
    private long start = System.currentTimeMillis();

    public void setTime(long ms) {
        time = ms;
    }

    public void reset() {
        start = System.currentTimeMillis();
    }

    public boolean isTimeout() {
        return System.currentTimeMillis() - start >= time;
    }
}
