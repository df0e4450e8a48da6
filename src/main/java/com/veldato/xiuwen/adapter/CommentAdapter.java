/*
 * Lists comments followed by one blank footer row. getItemViewType picks the footer type for the
 * position just past the last comment. onCreateViewHolder inflates comment_item or blank_item by
 * that type, and onBindViewHolder fills only comment rows. With three comments there are four rows
 * and position 3 is the footer; with a null list the single row is the footer.
 */
package com.veldato.xiuwen.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.CommentItem;
import com.veldato.module.common.utils.DateUtils;
import com.veldato.xiuwen.R;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<CommentItem> comments;
    private Context context;
    /**
     * View type ids, where blank marks the footer and content marks a comment row. These ints are
     * separate from ItemHolder's content TextView.
     */
    private int blank = 0;
    private int content = 1;

    public CommentAdapter(List<CommentItem> comments, Context context) {
        this.comments = comments;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than content, including blank, gets the footer layout.
        if (viewType == content) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
            return new ItemHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blank_item, parent, false);
            return new BottomItemHolder(view);
        }
    }

    /**
     * Holds no views; the footer needs only its inflated layout.
     */
    public class BottomItemHolder extends RecyclerView.ViewHolder {

        public BottomItemHolder(View itemView) {
            super(itemView);
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        TextView username, time, content;
        ImageView comment_head;

        public ItemHolder(View itemView) {
            super(itemView);
            username = itemView.findViewById(R.id.comment_title);
            time = itemView.findViewById(R.id.comment_time);
            content = itemView.findViewById(R.id.comment_content);
            comment_head = itemView.findViewById(R.id.comment_head);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders are left untouched since they have nothing to bind.
        if (holder instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) holder;
            // A null nickname shows as empty text instead of null.
            itemHolder.username.setText(comments.get(position).getUser_nickname() == null ? "" : comments.get(position).getUser_nickname());
            itemHolder.time.setText(DateUtils.getTimeRange(comments.get(position).getAudit_time()));
            itemHolder.content.setText(comments.get(position).getComment_content());
            Glide.with(context).load(comments.get(position).getUser_head_url()).into(itemHolder.comment_head);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer, which exists even when comments is null.
        return comments == null ? 1 : comments.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is a blank footer
        if (comments == null || position == comments.size())
            return blank;
        return content;
    }
}
