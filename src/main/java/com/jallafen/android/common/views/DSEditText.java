/*
 * Lays out an EditText and a TextView in one vertically centred horizontal row, and passes text,
 * hint and change watchers through to them. Both constructors run setupUI, which inflates the
 * layout into this view and binds the two annotated fields. Every other method reads those fields,
 * so it needs setupUI to have run first.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * A text field with a label after it (e.g. a body weight and its unit).
 */
public class DSEditText extends LinearLayout {

    // No initializers: setupUI binds them from the constructor.
    @PIView
    private EditText inputEditText;
    @PIView
    private TextView label;

    public DSEditText(Context context) {
        super(context);
        setupUI(context);
    }

    public DSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    /**
     * Protected so a subclass can supply its own row. An override still has to bind both fields,
     * because every getter and setter here reads them.
     */
    protected void setupUI(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_ds_edit_text);
    }

    /**
     * Copies the current contents into a new String, so later edits in the field do not change the
     * value returned.
     */
    public String getInputText() {
        return inputEditText.getText().toString();
    }

    public void setInputText(String text) {
        inputEditText.setText(text);
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public TextView getLabel() {
        return label;
    }

    public void setHint(String hint) {
        inputEditText.setHint(hint);
    }

    /**
     * Watchers go on the inner EditText, so they see its Editable rather than this layout; there
     * is no matching remove here, so use getInputEditText for that.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        inputEditText.addTextChangedListener(watcher);
    }

    public EditText getInputEditText() {
        return inputEditText;
    }
}
