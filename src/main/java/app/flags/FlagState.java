package app.flags;

public class FlagState {

    private byte flags;

    private int counter;

    private boolean enabled;

    public FlagState() {
        this.counter = 0;
        this.enabled = false;
        this.flags = 0;
    }

    public byte getFlags() {
        return flags;
    }

    public int getCounter() {
        return counter;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
