package nl.daldevio.android.link.library.mailing.response;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The mailings an account wants (by name, on or off) and the language to mail in.
 */
public class MailingOptions {

    /**
     * LinkedHashMap keeps insertion order, so mailings come back in the order they were put.
     */
    private Map<String, Boolean> mailings = new LinkedHashMap<>();
    private String language;

    public MailingOptions() {
    }

    public MailingOptions(Pair<String, Boolean> mailing) {
        mailings.put(mailing.first, mailing.second);
    }

    public MailingOptions(Pair<String, Boolean> mailing, String language) {
        this(mailing);
        this.language = language;
    }

    /**
     * Returns the live map, not a copy: a caller's changes change these options.
     */
    public Map<String, Boolean> getMailings() {
        return mailings;
    }

    public String getLanguage() {
        return language;
    }
}
