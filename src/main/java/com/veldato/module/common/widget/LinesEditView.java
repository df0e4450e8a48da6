package com.veldato.module.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 多行输入框，限制最多字数，右下角显示 "已输入/上限"。
 */
public class LinesEditView extends LinearLayout {
    private final EditText editText;
    private final TextView counter;
    /**
     * Applied by the constructor's setMaxCount call, so the counter shows "0/100" before any text
     * is typed.
     */
    private int maxCount = 100;

    public LinesEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        editText = new EditText(context);
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setMinLines(5);
        editText.setHint("请输入内容");
        editText.setBackgroundColor(Color.TRANSPARENT);
        // The editor is added first, so the counter sits below it on the right.
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        counter = new TextView(context);
        counter.setTextColor(Color.GRAY);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END;
        addView(counter, lp);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged fires for typing and for text set in code, keeping the counter
                // current.
                updateCounter();
            }
        });
        setMaxCount(maxCount);
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        // setFilters replaces any existing filters. LengthFilter blocks or truncates new input
        // past the limit, but text already longer is not trimmed and can show, for example,
        // 120/100.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCount)});
        updateCounter();
    }

    public String getContentText() {
        return editText.getText().toString();
    }

    private void updateCounter() {
        // length() counts UTF-16 chars, so an emoji made of a surrogate pair counts as 2.
        counter.setText(editText.length() + "/" + maxCount);
    }
}
