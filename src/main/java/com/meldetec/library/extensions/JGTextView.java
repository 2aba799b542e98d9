/*
 * Text view that styles itself from layout attributes using the JGTextManager singleton. While the
 * view is constructed from XML, it applies a custom font named in attributes and sets its text,
 * either as HTML or as a translated plain string. Both steps need JGTextManager.init to have run
 * first, and they are skipped in the editor preview.
 */
package com.meldetec.library.extensions;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class JGTextView extends AppCompatTextView {
    /**
     * Fallback attribute read when no HTML text attribute is set.
     */
    private final static int[] textAttrs = new int[]{
            android.R.attr.text
    };

    public JGTextView(Context context) {
        super(context);

    }

    public JGTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public JGTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Skipped in editor preview, where the manager singleton does not exist.
        if (isInEditMode()) return;
        applyCustomFont(context, attrs);
        applyHtmlText(context, attrs);
    }

    /**
     * Looks up the font named by the array's first attribute; nothing changes when the manager or
     * the font is missing.
     */
    private void applyCustomTypeface(TypedArray attrs) {
        if (JGTextManager.getInstance() == null) {
            return;
        }
        Typeface customFont = JGTextManager.getInstance().getTypeface(attrs.getString(attrs.getIndex(0)));
        if (customFont != null) {
            setTypeface(customFont);
            getPaint().setSubpixelText(true);
        }
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        // Attributes in Styleable.customFont take priority; Styleable.customAndroidFont is read
        // only when none are present. The finally block recycles the first array before the early
        // return.
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, Styleable.customFont);
        try {
            if (attrsArray.getIndexCount() > 0) {
                applyCustomTypeface(attrsArray);
                return;
            }
        } finally {
            attrsArray.recycle();
        }
        attrsArray = context.obtainStyledAttributes(attrs, Styleable.customAndroidFont);
        if (attrsArray.getIndexCount() > 0) {
            applyCustomTypeface(attrsArray);
        }
        attrsArray.recycle();
    }

    private void applyHtmlText(Context context, AttributeSet attrs) {
        // HTML text is parsed and set only when it resolves to a non-empty string; otherwise
        // android:text is set through getTypedString.
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, Styleable.htmlText);
        try {
            if (attrsArray.getIndexCount() > 0) {
                String text = JGTextManager.getTypedString(attrsArray, 0);
                if (text != null && text.length() > 0) {
                    setText(JGTextManager.fromHtml(text));
                    return;
                }
            }
        } finally {
            attrsArray.recycle();
        }
        attrsArray = context.obtainStyledAttributes(attrs, textAttrs);
        if (attrsArray.getIndexCount() > 0) {
            setText(JGTextManager.getTypedString(attrsArray, 0));
        }
        attrsArray.recycle();
    }
}
