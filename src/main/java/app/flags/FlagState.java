/*
 * Holds mutable per-flag state: a byte failure count, an int PIN and a separate flag saying
 * whether a PIN was set; the constructor zeroes all three.
 */
package app.flags;

public class FlagState {

    private byte failures;

    private int pin;

    private boolean pinSet;

    public FlagState() {
        this.pin = 0;
        this.pinSet = false;
        this.failures = 0;
    }

    public byte getFailures() {
        return failures;
    }

    public int getPin() {
        return pin;
    }

    public void setFailures(byte failures) {
        this.failures = failures;
    }

    /**
     * Storing a PIN does not touch pinSet, so callers must update the two separately.
     */
    public void setPin(int pin) {
        this.pin = pin;
    }

    public void setPinSet(boolean pinSet) {
        this.pinSet = pinSet;
    }

    public boolean isPinSet() {
        return pinSet;
    }
}
