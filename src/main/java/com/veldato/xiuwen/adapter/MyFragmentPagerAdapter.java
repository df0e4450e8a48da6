/*
 * Serves a view pager from a caller-built list of detail fragments, taking each page's title from
 * the channel list at the same index. The two lists are set in the constructor or through the
 * setters and must stay index-aligned. getItemPosition always answers POSITION_NONE, and page ids
 * come from each fragment's hash. After the lists are replaced and the pager is refreshed, each
 * page is therefore dropped and rebuilt rather than reused.
 */
package com.veldato.xiuwen.adapter;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.veldato.module.common.Model.ChannelItem;
import com.veldato.xiuwen.fragment.DemandDetailFragment;

import java.util.List;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter
{
   List<ChannelItem> items;
    List<DemandDetailFragment> fragments;
    public MyFragmentPagerAdapter(FragmentManager fm,  List<ChannelItem> mitems,List<DemandDetailFragment> mfragments)
    {
        super(fm);

        this.items= mitems;
        this.fragments=mfragments;
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    public void setItems(List<ChannelItem> items) {
        this.items = items;
    }

    public void setFragments(List<DemandDetailFragment> fragments) {
        this.fragments = fragments;
    }

    // 换了页面碎片的位置不再沿用旧页面：以碎片本身为页面标识，刷新时重建每一页
    @Override
    public long getItemId(int position)
    {
        return fragments.get(position).hashCode();
    }

    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    @Override
    public int getCount()
    {
        // A null fragment list counts as no pages, and items needs an entry at each index below
        // this count because the titles are read from it.
        return fragments == null ? 0 : fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position)
    {
        return items.get(position).getChannel_name();
    }
}
