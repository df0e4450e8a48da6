/*
 * Shows up to three pictures from a URL array in a RecyclerView, one image_item cell each. Each
 * picture is loaded as a bitmap through Glide into the cell's image view.
 */
package com.veldato.xiuwen.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.veldato.xiuwen.R;

public class NewsPicAdapter extends RecyclerView.Adapter<NewsPicAdapter.ItemHolder> {


    public String[] images;
    public Context context;

    public NewsPicAdapter(String[] images, Context mContext) {
        this.images = images;
        context = mContext;
    }


    @Override
    public NewsPicAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final NewsPicAdapter.ItemHolder holder, final int position) {

        // The position stays below both 3 and the array length, so the index is always in range.
        Glide.with(context).load(images[position]).asBitmap().into(holder.articleImage);

    }

    @Override
    public int getItemCount() {
        int length = images == null ? 0 : images.length;
        // Caps the count at three, so five cover URLs fill only one row of three cells; a null
        // array gives no cells.
        return length > 3 ? 3 : length;
    }

    public class ItemHolder extends RecyclerView.ViewHolder {


        ImageView articleImage;

        public ItemHolder(View itemView) {
            super(itemView);

            articleImage = itemView.findViewById(R.id.news_pic);

        }
    }
}
