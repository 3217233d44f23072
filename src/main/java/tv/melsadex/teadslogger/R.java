package tv.melsadex.teadslogger;

public final class R {
    private R() {}
}
