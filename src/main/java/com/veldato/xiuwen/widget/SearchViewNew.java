/*
 * Search input that is used in place: an editable field with a search button and a clear button.
 * The field and the search button are public, so the host reads the query and supplies the search
 * action; this class only handles clearing. When Constant reports a loaded configuration, Glide
 * fetches the configured icon into bt_search. A text watcher shows the clear button only while the
 * field holds non-blank text.
 */
package com.veldato.xiuwen.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.utils.MyTarget;
import com.veldato.xiuwen.R;

public class SearchViewNew extends LinearLayout implements TextWatcher, View.OnClickListener{
    public String type="";
    private Context context;
    public EditText et_search;
    public Button bt_search;
    private Button bt_clear;


    public SearchViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.layout_search_new, this, true);
        et_search = findViewById(R.id.et_search);
        bt_clear = findViewById(R.id.bt_clear);
        bt_search= findViewById(R.id.bt_search);
        if((Constant.isConfiguration)&&(Constant.config!=null)){
            Glide.with(context)
                    .load(Constant.frame.getSearch_icon())
                    .asBitmap()
                    .into(new MyTarget(bt_search,context));
        }
        bt_clear.setVisibility(GONE);

        et_search.addTextChangedListener(this);
        // onClick reacts only to bt_clear, so a search action comes from a listener the host sets
        // on bt_search, which replaces this one.
        bt_search.setOnClickListener(this);
        bt_clear.setOnClickListener(this);

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text is trimmed, so input made only of spaces keeps the clear button hidden.
        if(et_search.getText().toString().trim().isEmpty()){
            bt_clear.setVisibility(GONE);
        }else {
            bt_clear.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
         if(v==bt_clear){
            // Setting empty text fires afterTextChanged, which hides the clear button again.
            et_search.setText("");
        }

    }


}
