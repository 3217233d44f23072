/*
 * Callbacks a soapbox entry row raises for user actions on a SoapboxEntry: opening comments,
 * voting, choosing a poll option given as a string, expanding actions, opening the entry, and
 * reporting, editing, blocking or deleting it.
 */
package com.elnovik.viewadapters.v2;

import com.elnovik.model.SoapboxEntry;

public interface SoapboxActionListener {
    void onCommentsPressed(SoapboxEntry entry);
    void onSoapboxEntryVotePressed(SoapboxEntry entry, boolean upvoted);
    void onPollOptionPressed(SoapboxEntry entry, String option);
    void onSoapboxEntryActionExpand(SoapboxEntry entry);
    void onSoapboxEntryPressed(SoapboxEntry entry);
    void onEntryReportPressed(SoapboxEntry entry);
    void onEntryEditPressed(SoapboxEntry entry);
    void onEntryBlockPressed(SoapboxEntry entry);
    void onEntryDeletePressed(SoapboxEntry entry);
}
