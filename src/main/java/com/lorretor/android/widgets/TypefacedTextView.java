package com.lorretor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorretor.android.util.FZLog;

/**
 * TextView that can draw its text with a font file from the app's assets.
 */
public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context) {
        super(context);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loads the font at {@code fontName} (a path under assets/, such as "fonts/X.ttf") and applies
     * it with {@code style} (a {@link Typeface} style). A font that cannot be loaded is logged and
     * the current typeface kept, restyled.
     */
    public void setFontName(String fontName, int style) {
        Typeface typeface = getTypeface();
        try {
            typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
        } catch (RuntimeException e) {
            FZLog.e("TypefacedTextView", "Font not loaded: " + fontName);
        }
        setTypeface(typeface, style);
    }
}
