/*
 * Immutable outcome of a PIN check, made up of a success flag, a status code and the number of
 * attempts left.
 */
package app.profile;

public class OperationResult {
    private boolean success;
    private short code;
    private int remaining;
    OperationResult(boolean success, short code, int remaining) {
        this.success = success; this.code = code; this.remaining = remaining;
    }
    /**
     * Successes always report the full allowance of 5 attempts, which matches the failure limit
     * used in ProfileManager.verifyPin.
     */
    static OperationResult ofSuccess(short code) { return new OperationResult(true, code, 5); }
    static OperationResult ofFailure(short code, int remaining) { return new OperationResult(false, code, remaining); }
    public int getRemaining() { return remaining; }
    public boolean isSuccess() { return success; }

}
