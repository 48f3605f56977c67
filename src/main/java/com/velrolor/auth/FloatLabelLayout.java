/*
 * Wraps a single EditText in a frame that moves its hint into a label TextView and draws a 1dp
 * underline, both pinned to the bottom. The constructor adds the label and line first, so the
 * addView override can style the label from the EditText when the inflated EditText arrives.
 * setEditText then installs the focus listener that swaps the label text and line color as focus
 * comes and goes. The layout's tag, if it is a String, becomes the EditText's own hint, and
 * mLabelText keeps the label text for restoring on blur.
 */
package com.velrolor.auth;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FloatLabelLayout extends FrameLayout {
    private static final long ANIMATION_DURATION = 150;

    private static final float DEFAULT_PADDING_LEFT_RIGHT_DP = 12f;

    private TextView mLabel;
    // The label's text, shown again on blur when the field is left empty.
    private String mLabelText;
    private EditText mEditText;

    EditText childText;

    private View line;

    public FloatLabelLayout(Context context) {
        this(context, null);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatLabelLayout);

        final int defLeftRightPaddingPixelsDef = dipsToPix(DEFAULT_PADDING_LEFT_RIGHT_DP);
        a.getDimensionPixelSize(R.styleable.FloatLabelLayout_floatLabelSidePadding, defLeftRightPaddingPixelsDef);

        // Create the child TextView
        mLabel = new TextView(context);
        // Label style comes from the floatLabelTextAppearance attribute, defaulting to the small
        // platform text appearance.
        mLabel.setTextAppearance(context, a.getResourceId(R.styleable.FloatLabelLayout_floatLabelTextAppearance, android.R.style.TextAppearance_Small));

        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        parms.gravity = Gravity.BOTTOM;
        addView(mLabel, -1, parms);


        line = new View(context);
        line.setBackgroundColor(getResources().getColor(R.color.line_color));
        parms = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dipsToPix(1f));
        parms.gravity = Gravity.BOTTOM;
        addView(line, -1, parms);

        a.recycle();
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {

        // The label and line pass through here too but are not EditText, so only the EditText
        // child gets the special handling.
        if (child instanceof EditText) {

            // Only one EditText is allowed because the label, line and focus listener all track
            // mEditText.
            if (mEditText != null) {
                throw new IllegalArgumentException("We already have an EditText, can only have one");
            }
            mEditText = (EditText) child;

            childText = (EditText) child;


            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(params);

            // Set edit text field color
            mLabel.setTextColor(mEditText.getHintTextColors());

            mEditText.setTextColor(mEditText.getHintTextColors());

            if (!TextUtils.isEmpty(mEditText.getHint())) {
                String hint = mEditText.getHint().toString();

                mLabel.setText(hint);
                mLabelText = hint;

                flp.leftMargin = mEditText.getPaddingLeft();

                // The hint now lives in the label; the EditText shows the tag string as its hint,
                // or no hint at all.
                Object tag = this.getTag();
                if (tag instanceof String) {
                    mEditText.setHint(tag.toString());
                } else {
                    mEditText.setHint(null);
                }
                // getTextSize is in pixels and setTextSize takes sp, so dividing by scaledDensity
                // keeps the sizes equal; for example, 42px at scaledDensity 3 sets 14sp.
                mLabel.setTextSize(mEditText.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
                // Uses the same padding as the EditText so the label text sits where the
                // EditText's own text starts.
                mLabel.setPadding(mEditText.getPaddingLeft(), mEditText.getPaddingTop(),
                        mEditText.getPaddingRight(), mEditText.getPaddingBottom());
            }

            setEditText();
            super.addView(child, index, flp);

        } else {
            // Carry on adding the View...
            super.addView(child, index, params);
        }

    }

    public void setHint(String hint) {
        mLabel.setText(hint);
        // Also updates mLabelText, so a later blur on an empty field restores the new text.
        mLabelText = hint;
    }

    private void setEditText() {

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    // With no tag hint, the label is blanked on focus so it does not sit over the
                    // typed text; with a tag hint it stays.
                    if (TextUtils.isEmpty(mEditText.getHint())) {
                        mLabel.setText("");
                    }
                    line.setBackgroundColor(getResources().getColor(R.color.line_focous_color));

                } else {
                    EditText et = childText;

                    // The EditText's current hint (the tag string when one was set) is copied into
                    // the label, and the EditText hint is reset to the tag or cleared.
                    if (!TextUtils.isEmpty(et.getHint())) {
                        String hint = et.getHint().toString();


                        mLabel.setText(hint);
                        Object tag = FloatLabelLayout.this.getTag();
                        if (tag instanceof String) {
                            et.setHint(tag.toString());
                        } else {
                            et.setHint(null);
                        }

                    } else if (TextUtils.isEmpty(et.getText())) {
                        // No hint to move back (no String tag): the label blanked on focus returns.
                        mLabel.setText(mLabelText);
                    }


                    line.setBackgroundColor(getResources().getColor(R.color.line_color));
                }
            }
        });

        // Clears the EditText's own background so the added line serves as its underline.
        mEditText.setBackgroundResource(0);
        line.setPadding(mEditText.getPaddingLeft(), 0, mEditText.getPaddingRight(), mEditText.getPaddingBottom());

    }


    private void showLabel() {

    }

    private void hideLabel() {

    }

    public EditText getEditText() {
        return mEditText;
    }

    public TextView getLabel() {
        return mLabel;
    }

    private int dipsToPix(float dps) {
        // The int cast rounds down; for example, 1dp at density 2.75 gives 2px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
    }
}
