package com.elnovik.profile;

import com.elnovik.utilities.CommonUtilities;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Makes CommonUtilities.randInt, the feeds' chance of a grow card, a roll the test chooses. */
@Implements(value = CommonUtilities.class, isInAndroidSdk = false)
public class ShadowRoll {
    /** The number randInt gives, held within its range; 10 never passes the 1-in-5 chance. */
    static int roll = 10;

    @Implementation
    protected static int randInt(int min, int max) {
        return Math.max(min, Math.min(max, roll));
    }
}
