/*
 * Checks PollResult.percentOf on results built by hand, with no server involved. result builds the
 * vote map from alternating option-and-count arguments, and percents joins each option's
 * percentage with spaces in the order given. The cases show whole-number percentages that add up
 * to 100 where any option has votes, and zeros everywhere when there are none.
 */
package com.elnovik.community;

import static org.junit.Assert.assertEquals;

import com.elnovik.model.PollResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** A poll's result percentages: whole numbers that add up to 100. */
@RunWith(RobolectricTestRunner.class)
public class PollResultTest {
    @Test
    public void percentagesAreWholeAndAddUpToAHundred() {
        // 3, 1 and 1 of 5 votes give an exact 60, 20 and 20.
        assertEquals("60 20 20", percents(result("Keep", 3, "Sell", 1, "Library", 1), "Keep", "Sell", "Library"));
        // Three equal votes give 33.3 each, which rounds to 99 in total; the spare point goes to
        // the first option, giving 34 33 33.
        assertEquals("34 33 33", percents(result("A", 1, "B", 1, "C", 1), "A", "B", "C"));
        // With 1, 0 and 2 of 3, plain rounding would give 33 0 67; the expected 34 0 66 shows the
        // spare point goes to A, not to the largest share.
        assertEquals("34 0 66", percents(result("A", 1, "B", 0, "C", 2), "A", "B", "C"));
        // With no votes at all, every option reads 0 rather than failing on a division by zero.
        assertEquals("0 0", percents(result("A", 0, "B", 0), "A", "B"));
        assertEquals("100 0", percents(result("A", 4, "B", 0), "A", "B"));
    }

    private static PollResult result(Object... optionsAndVotes) {
        PollResult result = new PollResult();
        result.success = true;
        result.votes = new HashMap<>();
        // Arguments come in pairs of option name and Integer count; an odd count runs off the
        // array, and a count that is not an Integer fails the cast.
        for (int i = 0; i < optionsAndVotes.length; i += 2) {
            result.votes.put((String) optionsAndVotes[i], (Integer) optionsAndVotes[i + 1]);
        }
        return result;
    }

    private static String percents(PollResult result, String... options) {
        StringBuilder text = new StringBuilder();
        for (String option : options) {
            text.append(text.length() == 0 ? "" : " ").append(result.percentOf(option));
        }
        return text.toString();
    }
}
