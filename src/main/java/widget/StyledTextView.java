package widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.e1_2;

import attrs.AppearanceAttrs;
import attrs.Styleables;
import resources.AttrReader;
import resources.ThemeAttrs;
import theme.ThemeWrapperFactory;

/**
 * Line height from the text appearance is applied only when the view's own attributes and default
 * style set none; a later setTextAppearance call applies it again.
 */
public class StyledTextView extends e1_2 {
    public StyledTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    public StyledTextView(Context baseContext, AttributeSet attributeSet, int defStyleAttr) {
        // The themed context is built inline because nothing may run before the super call;
        // getContext() returns it afterwards, so applyAppearance reads that theme.
        super(ThemeWrapperFactory.createThemedContext(baseContext, attributeSet, defStyleAttr, 0), attributeSet, defStyleAttr);
        applyAppearance(attributeSet, defStyleAttr, 0);
    }

    private void applyLineHeight(Resources.Theme theme, int styleId) {
        TypedArray styledAttrs = theme.obtainStyledAttributes(styleId, Styleables.LINE_HEIGHT_ATTRS);
        int lineHeight = readFirstInt(getContext(), styledAttrs, Styleables.LINE_HEIGHT_ATTR_1, Styleables.LINE_HEIGHT_ATTR_2);
        styledAttrs.recycle();
        // -1 means neither attribute was set; zero still counts as a value and is applied.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    private static boolean isAppearanceEnabled(Context context) {
        return ThemeAttrs.getBoolean(context, AppearanceAttrs.APPEARANCE_ENABLED, true);
    }

    private static int readTextAppearanceResId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttrs = theme.obtainStyledAttributes(attrs, Styleables.TEXT_APPEARANCE_ATTRS, defStyleAttr, defStyleRes);
        int resId = styledAttrs.getResourceId(Styleables.TEXT_APPEARANCE_RES_ID, -1);
        styledAttrs.recycle();
        return resId;
    }

    private void applyAppearance(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (isAppearanceEnabled(context)) {
            Resources.Theme theme = context.getTheme();
            boolean hasLineHeightAttributes = hasLineHeightAttributes(context, theme, attrs, defStyleAttr, defStyleRes);
            // A line height given on the view or its default style wins, so the text appearance is
            // consulted only when that read gives -1.
            if (!hasLineHeightAttributes) {
                int styleId = readTextAppearanceResId(theme, attrs, defStyleAttr, defStyleRes);
                if (styleId != -1) {
                    applyLineHeight(theme, styleId);
                }
            }
        }
    }

    /**
     * Tries the attributes in order and stops at the first non-negative value; a negative read
     * counts as unset. Returns -1 when the list is empty.
     */
    private static int readFirstInt(Context context, TypedArray typedArray, int... attrs) {
        int value = -1;
        int index = 0;
        while (index < attrs.length && value < 0) {
            value = AttrReader.readInt(context, typedArray, attrs[index], -1);
            index++;
        }
        return value;
    }

    private static boolean hasLineHeightAttributes(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttrs = theme.obtainStyledAttributes(attrs, Styleables.TEXT_APPEARANCE_ATTRS, defStyleAttr, defStyleRes);
        int lineHeight = readFirstInt(context, styledAttrs, Styleables.APPEARANCE_ATTR_1, Styleables.APPEARANCE_ATTR_2);
        styledAttrs.recycle();
        return lineHeight != -1;
    }

    @Override
    public void setTextAppearance(Context context, int styleId) {
        super.setTextAppearance(context, styleId);
        // The style here is explicit, so its line height is applied without the check for
        // attributes set on the view.
        if (isAppearanceEnabled(context)) {
            applyLineHeight(context.getTheme(), styleId);
        }
    }
}
