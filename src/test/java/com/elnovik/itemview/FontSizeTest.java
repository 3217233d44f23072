/*
 * Checks that the item view's font size popup changes the size of the story's preview text and
 * keeps it within a range. openPopup clicks the font size menu item through the activity's shadow
 * and takes the latest popup window the application's shadow recorded; its plus and minus buttons
 * do the resizing. Sizes are compared in pixels, one step being scaledDensity pixels, that is one
 * sp.
 */
package com.elnovik.itemview;

import static com.elnovik.itemview.ItemViews.pageRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.viewadapters.v2.recyclermodels.SimplePreviewTextModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The font size popup of the item view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FontSizeTest {
    @Rule
    public final TestRule openedItems = ItemViews.forgetOpenedItems();

    static final String HOUSING = "Parliament passes revised housing bill";

    private static TextView previewText(ItemViewActivity item) {
        return pageRow(item, SimplePreviewTextModel.ViewHolder.class).findViewById(R.id.text_content);
    }

    private static View openPopup(ItemViewActivity item) {
        shadowOf(item).clickMenuItem(R.id.actionFontSize);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    @Test
    public void thePopupEnlargesTheOpenItemsText() throws Exception {
        ItemViewActivity item = ItemViews.openStory(ItemViews.launch(), HOUSING);
        TextView text = previewText(item);
        float before = text.getTextSize();

        openPopup(item).findViewById(R.id.imgFontPlus).performClick();
        // The new size may only be applied once the looper runs, so the test waits for it rather
        // than reading it at once.
        ItemViews.waitFor("the text to grow", () -> text.getTextSize() > before);

        float scaledDensity = item.getResources().getDisplayMetrics().scaledDensity;
        // The 0.5 px tolerance covers rounding. For example, at xhdpi with the default font scale,
        // scaledDensity is 2, so a 32 px text should become 34 px.
        assertEquals(before + scaledDensity, text.getTextSize(), 0.5f);
    }

    @Test
    public void theSizeStaysWithinThreeStepsEitherWay() throws Exception {
        ItemViewActivity item = ItemViews.openStory(ItemViews.launch(), HOUSING);
        TextView text = previewText(item);
        float base = text.getTextSize();
        float step = item.getResources().getDisplayMetrics().scaledDensity;
        View popup = openPopup(item);
        View plus = popup.findViewById(R.id.imgFontPlus);
        View minus = popup.findViewById(R.id.imgFontMinus);

        // Five plus clicks pass the cap, so the size should stop at three steps above the base.
        // Eight minus clicks then need six steps to go from +3 to -3, and the last two must have
        // no effect.
        for (int i = 0; i < 5; i++) {
            plus.performClick();
        }
        ItemViews.waitFor("the largest size", () -> Math.abs(text.getTextSize() - (base + 3 * step)) < 0.5f);
        for (int i = 0; i < 8; i++) {
            minus.performClick();
        }
        ItemViews.waitFor("the smallest size", () -> Math.abs(text.getTextSize() - (base - 3 * step)) < 0.5f);
    }
}
