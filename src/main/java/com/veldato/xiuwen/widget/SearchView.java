/*
 * Search bar that works as an entry point rather than a search box. Tapping the text field opens
 * SearchActivity and passes the public type as its "type" extra. When Constant reports a loaded
 * configuration, Glide fetches the configured search icon into common_search. A text watcher shows
 * the clear button only while the field holds non-blank text.
 */
package com.veldato.xiuwen.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.utils.MyTarget;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.SearchActivity;

public class SearchView extends LinearLayout implements TextWatcher, View.OnClickListener{
    public String type="";
    private Context context;
    private TextView et_search;
    private Button bt_clear;
    private Button common_search;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.layout_search, this, true);
        et_search = findViewById(R.id.et_search);
        bt_clear = findViewById(R.id.bt_clear);
        common_search= findViewById(R.id.common_search);
        // The icon loads only when both conditions hold; otherwise common_search keeps the image
        // from the layout.
        if((Constant.isConfiguration)&&(Constant.config!=null)){
            Glide.with(context)
                    .load(Constant.frame.getSearch_icon())
                    .asBitmap()
                    .into(new MyTarget(common_search,context));
        }
        bt_clear.setVisibility(GONE);

        et_search.addTextChangedListener(this);
        et_search.setOnClickListener(this);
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
        // The text is trimmed, so a field holding only spaces keeps the clear button hidden.
        if(et_search.getText().toString().trim().isEmpty()){
            bt_clear.setVisibility(GONE);
        }else {
            bt_clear.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if(v==et_search){
            // Every tap on the field starts a new SearchActivity.
            goSearch();
        }
    }
    public void goSearch(){
        Intent intent=new Intent(context, SearchActivity.class);
        // type defaults to "", so SearchActivity receives an empty string unless type is assigned
        // first.
        intent.putExtra("type",type);
        context.startActivity(intent);
    }
}
