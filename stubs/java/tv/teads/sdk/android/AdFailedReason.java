/*
 * Stand-in for the in-read ad SDK's AdFailedReason (tv.teads.sdk.android), which no registry
 * serves: why an in-read ad did not load.
 */
package tv.teads.sdk.android;

public class AdFailedReason {

    public static final int INVALID_PID = 1;

    private final int code;
    private final String message;

    public AdFailedReason(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdFailedReason{" + code + ": " + message + "}";
    }
}
