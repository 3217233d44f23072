/*
 * Stores the user's local state for one soapbox item as an ORMLite table row: vote or report
 * status, poll read token, read flag and chosen option, tied to the item's server id and type.
 * Status holds a single value at a time.
 */
package com.elnovik.model;

import android.text.TextUtils;

import com.elnovik.utilities.Constants;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Constants.TableNames.SOAPBOXMETADATA)
public class SoapboxMetadata {
    public static int STATUS_UPVOTED = 1;
    public static int STATUS_DOWNVOTED = 2;

    public static int STATUS_REPORTED = 4;

    @DatabaseField(generatedId = true) public int id;
    @DatabaseField public int type;
    @DatabaseField public int status;
    @DatabaseField public String readToken;
    @DatabaseField public boolean isRead;
    @DatabaseField public String votedOption;
    @DatabaseField public long serverId;

    public SoapboxMetadata(long serverId, int type) {
        this.serverId = serverId;
        this.type = type;
    }

    /**
     * ORMLite builds rows through this no-argument constructor when it reads the table.
     */
    public SoapboxMetadata() {

    }

    public SoapboxMetadata(long serverId, int status, int type) {
        this.serverId = serverId;
        this.status = status;
        this.type = type;
    }

    public SoapboxMetadata(SoapboxMetadata other) {
        // A null source leaves every field at its default value.
        if (other == null) {
            return;
        }
        this.status = other.status;
        this.readToken = other.readToken;
        this.isRead = other.isRead;
        this.votedOption = other.votedOption;
        this.serverId = other.serverId;
        this.id = other.id;
        this.type = other.type;
    }

    public boolean isUpVoted() {
        return status == STATUS_UPVOTED;
    }

    public boolean isReported() {
        return status == STATUS_REPORTED;
    }
    public boolean isDownVoted() {
        return status == STATUS_DOWNVOTED;
    }

    public void upVote() {
        // upVote, downVote and report each replace status outright, so a report clears any vote,
        // and the is- checks compare with == instead of testing bits.
        status = STATUS_UPVOTED;
    }
    public void downVote() {
        status = STATUS_DOWNVOTED;
    }

    public void report() {
        status = STATUS_REPORTED;
    }

    public boolean userCastedPollVote() {
        // A stored read token is taken as proof of a poll vote; null or empty means none.
        return !TextUtils.isEmpty(readToken);
    }

    public static int typeOf(SoapboxEntry soapboxEntry) {
        // Checks isPost first, so an entry with both ids positive is typed as a post here.
        return soapboxEntry.isPost() ? SoapboxEntry.TYPE_POST: SoapboxEntry.TYPE_POLL;
    }
}
