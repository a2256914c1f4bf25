/*
 * Declares an EditText subclass whose three constructors pass straight to EditText; the class adds
 * no font handling or other behaviour of its own.
 */
package com.lorretor.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText counterpart of {@link TypefacedTextView}.
 */
public class TypefacedEditText extends EditText {

    public TypefacedEditText(Context context) {
        super(context);
    }

    public TypefacedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypefacedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
