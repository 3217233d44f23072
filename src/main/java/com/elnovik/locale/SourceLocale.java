/*
 * One content language the app can show: its language code and the hosts and subsystem its
 * feeds, items and community are fetched from. The app config lists them under "locales" (read
 * by Gson), and LocaleManager builds one from the config's own hosts when none matches.
 */
package com.elnovik.locale;

public class SourceLocale {
    private String lang;
    private String staticContentHost;
    private String contentHost;
    private String subsystem;

    public SourceLocale(String lang, String staticContentHost, String contentHost, String subsystem) {
        this.lang = lang;
        this.staticContentHost = staticContentHost;
        this.contentHost = contentHost;
        this.subsystem = subsystem;
    }

    public String getLang() {
        return lang;
    }

    public String getStaticContentHost() {
        return staticContentHost;
    }

    public String getContentHost() {
        return contentHost;
    }

    public String getSubsystem() {
        return subsystem;
    }

    @Override
    public String toString() {
        return "SourceLocale{" +
                "lang='" + lang + '\'' +
                ", staticContentHost='" + staticContentHost + '\'' +
                ", contentHost='" + contentHost + '\'' +
                ", subsystem='" + subsystem + '\'' +
                '}';
    }
}
