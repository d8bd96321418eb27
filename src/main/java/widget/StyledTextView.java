/*
 * Text view that applies a line height taken from its text appearance, unless the view's own
 * attributes or default style already set one. The constructor wraps the context in a Material
 * theme overlay. applyAppearance then checks the theme switch, looks for a direct line height and
 * only otherwise reads the appearance style. setTextAppearance repeats the appearance step
 * whenever the style changes later.
 */
package widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class StyledTextView extends AppCompatTextView {
    public StyledTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    public StyledTextView(Context baseContext, AttributeSet attributeSet, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(baseContext, attributeSet, defStyleAttr, 0), attributeSet, defStyleAttr);
        // Runs after super so getContext returns the overlay-wrapped context whose theme is
        // resolved below.
        applyAppearance(attributeSet, defStyleAttr, 0);
    }

    private void applyLineHeight(Resources.Theme theme, int styleId) {
        TypedArray styledAttrs = theme.obtainStyledAttributes(styleId, R.styleable.MaterialTextAppearance);
        int lineHeight = readFirstInt(getContext(), styledAttrs, R.styleable.MaterialTextAppearance_android_lineHeight, R.styleable.MaterialTextAppearance_lineHeight);
        styledAttrs.recycle();
        // -1 from readFirstInt means neither attribute was set, leaving the current line height
        // untouched.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    private static boolean isAppearanceEnabled(Context context) {
        // Defaults to true when the theme does not define the attribute.
        return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    private static int readTextAppearanceResId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttrs = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        // -1 signals that no android:textAppearance was given.
        int resId = styledAttrs.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        styledAttrs.recycle();
        return resId;
    }

    private void applyAppearance(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (isAppearanceEnabled(context)) {
            Resources.Theme theme = context.getTheme();
            boolean hasLineHeightAttributes = hasLineHeightAttributes(context, theme, attrs, defStyleAttr, defStyleRes);
            // A line height set directly on the view wins, so the appearance value is applied only
            // when none is found.
            if (!hasLineHeightAttributes) {
                int styleId = readTextAppearanceResId(theme, attrs, defStyleAttr, defStyleRes);
                if (styleId != -1) {
                    applyLineHeight(theme, styleId);
                }
            }
        }
    }

    private static int readFirstInt(Context context, TypedArray typedArray, int... attrs) {
        int value = -1;
        int index = 0;
        // Attributes are tried in order until one yields a non-negative pixel size; for example an
        // unset android:lineHeight gives -1, then a lineHeight resolving to 20 pixels ends the
        // loop with 20.
        while (index < attrs.length && value < 0) {
            value = MaterialResources.getDimensionPixelSize(context, typedArray, attrs[index], -1);
            index++;
        }
        return value;
    }

    private static boolean hasLineHeightAttributes(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttrs = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        int lineHeight = readFirstInt(context, styledAttrs, R.styleable.MaterialTextView_android_lineHeight, R.styleable.MaterialTextView_lineHeight);
        styledAttrs.recycle();
        return lineHeight != -1;
    }

    @Override
    public void setTextAppearance(Context context, int styleId) {
        super.setTextAppearance(context, styleId);
        if (isAppearanceEnabled(context)) {
            applyLineHeight(context.getTheme(), styleId);
        }
    }
}
