package tv.teads.teadslogger;

public final class R {
    private R() {}
}
