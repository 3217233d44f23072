/*
 * Holds a poll's vote tally as a map from option text to count, along with a success flag, an
 * error, a read token and vote counts, and turns the counts into whole-number percentages.
 * percentOf builds on getTotalVotes and countOf: it rounds each option down, then gives back the
 * lost points so the shares add up closer to 100. isValid requires both the success flag and a
 * present map.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class PollResult implements Parcelable {
    public boolean success;
    public HashMap<String, Integer> votes;
    public String  error;
    public String  readToken;
    public int downVotes;
    public int upVotes;

    public int getTotalVotes() {
        // A null map counts as zero votes, which also makes percentOf return 0 before it reads the
        // map.
        if (null == votes) return 0;
        int total = 0;
        Collection<Integer> integers = votes.values();
        for (int val : integers) {
            total += val;
        }
        return total;

    }

    public int countOf(String option){
        if (null == votes) return 0;
        final Integer integer = votes.get(option);
        // An option missing from the map logs a warning and counts as zero instead of failing.
        if (null == integer) {
            LogUtils.LOGW(SoapboxManager.TAG, String.format("Could not find count for option %s", option));
            return 0;
        }
        return integer;
    }

    public int percentOf(String option) {
        // (numVotes / totalVotes)
        final int totalVotes = getTotalVotes();

        if (totalVotes == 0) return 0;


        final int size = votes.size();
        int[] percentages = new int[size];
        ArrayList<String> keyset = new ArrayList<>();
        for (String key :
                votes.keySet()) {
            keyset.add(key);
        }
        // Sorting the keys fixes which options get the leftover points, so the same tally always
        // gives the same percentages.
        Collections.sort(keyset);
        int pos = 0;
        int total = 0;
        for (String key :
                keyset) {
            final int count = countOf(key);
            // Truncates toward zero; for example 1 of 3 votes gives 33.33, which becomes 33.
            final int percentage = (int) (((float) count / totalVotes) * 100);
            total += percentage;
            percentages[pos] = percentage;
            pos++;
        }

        // Points lost to truncation. Example: three options with one vote each give 33+33+33=99,
        // so diff is 1 and the first option in sorted order gets 34.
        int diff = 100 - total;

        for (int i = 0; i < diff; i++) {
            // Options at 0 percent are skipped and do not pass their point on, so the sum can stay
            // below 100 when such options exist; i<size keeps the index inside the array.
            if(i<size && percentages[i] > 0) percentages[i]++;
        }

        final int index = keyset.indexOf(option);
        // An option not among the keys falls back to its own truncated share, which is 0 because
        // countOf returns 0 for it.
        if(index < 0){
            LogUtils.LOGW("PollResult", "Could not get accurate poll result");
            return (int) (((float) countOf(option) / totalVotes) * 100);
        }
        return percentages[index];
    }

    public boolean isValid() {
         return votes != null && success;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        // The map is written as a Serializable and cast back, unchecked, on read.
        dest.writeSerializable(this.votes);
        dest.writeString(this.error);
        dest.writeString(this.readToken);
        dest.writeInt(this.downVotes);
        dest.writeInt(this.upVotes);
    }

    public PollResult() {
    }

    protected PollResult(Parcel in) {
        this.success = in.readByte() != 0;
        this.votes = (HashMap<String, Integer>) in.readSerializable();
        this.error = in.readString();
        this.readToken = in.readString();
        this.downVotes = in.readInt();
        this.upVotes = in.readInt();
    }

    public static final Parcelable.Creator<PollResult> CREATOR = new Parcelable.Creator<PollResult>() {
        @Override
        public PollResult createFromParcel(Parcel source) {
            return new PollResult(source);
        }

        @Override
        public PollResult[] newArray(int size) {
            return new PollResult[size];
        }
    };
}
