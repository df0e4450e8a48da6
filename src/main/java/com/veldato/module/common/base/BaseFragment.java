/*
 * Gives fragments a template: subclasses supply initView and initData, and get the context
 * captured at attach plus toast and image-loading helpers.
 */
package com.veldato.module.common.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.veldato.module.common.utils.MyTarget;

/**
 * 页面碎片的基类：onCreateView 返回 initView()，视图建好后调用 initData()。
 */
public abstract class BaseFragment extends Fragment {
    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored at attach so toast and setTopbg have a context without calling getActivity.
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // inflater and container are not passed on, so initView has to build or inflate its own
        // root view.
        return initView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has returned, so getView already returns initView's result
        // inside initData.
        initData();
    }

    public BaseActivity getHoldingActivity() {
        // Unchecked cast: a host that is not a BaseActivity throws ClassCastException, and a
        // detached fragment gives null.
        return (BaseActivity) getActivity();
    }

    public void setTopbg(String url, View view) {
        // Glide.with(this) ties the load to this fragment's lifecycle, so it stops when the
        // fragment does.
        Glide.with(this).load(url).asBitmap().into(new MyTarget(view, mContext));
    }

    public void toast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public abstract View initView();

    public abstract void initData();
}
