/*
 * Checks that StyledTextView takes its line height from a text appearance, inside a themed
 * context. The line height is set through the constructor's attribute set, or later through
 * setTextAppearance. An explicit lineHeight attribute overrides the appearance's value. A theme
 * can stop setTextAppearance from applying the appearance's line height.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.telderix.mobile.hke.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Uses Material's own test styles: TestStyleWithLineHeight sets lineHeight 200px. */
@RunWith(RobolectricTestRunner.class)
public class StyledTextViewTest {

    /**
     * The theme decides whether an appearance's line height is applied, so each view is built in a
     * wrapped, themed context.
     */
    private static Context themed(int theme) {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
    }

    @Test
    public void takesTheLineHeightFromItsTextAppearance() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, "@style/TestStyleWithLineHeight").build();
        StyledTextView view = new StyledTextView(themed(R.style.TestThemeWithLineHeight), attrs);
        assertEquals(200, view.getLineHeight());

        // A line height set on the view itself wins over the appearance's.
        attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, "@style/TestStyleWithLineHeight")
                .addAttribute(R.attr.lineHeight, "100px").build();
        view = new StyledTextView(themed(R.style.TestThemeWithLineHeight), attrs);
        // The explicit 100px beats the appearance's 200.
        assertEquals(100, view.getLineHeight());
    }

    @Test
    public void setTextAppearanceAppliesTheLineHeightUnlessTheThemeTurnsItOff() {
        Context context = themed(R.style.TestThemeWithLineHeight);
        StyledTextView view = new StyledTextView(context, null);
        view.setTextAppearance(context, R.style.TestStyleWithLineHeight);
        assertEquals(200, view.getLineHeight());

        context = themed(R.style.TestThemeWithLineHeightDisabled);
        view = new StyledTextView(context, null);
        view.setTextAppearance(context, R.style.TestStyleWithLineHeight);
        // Only "not 200" is asserted, because the fallback height depends on font metrics.
        assertNotEquals(200, view.getLineHeight());
    }
}
