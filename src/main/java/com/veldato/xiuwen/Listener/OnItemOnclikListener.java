/*
 * Callback pair that reports an item's view and position on click and long click.
 */
package com.veldato.xiuwen.Listener;

import android.view.View;

public interface OnItemOnclikListener {
    void OnItemClik(View view,int  position);
    void OnItemLongClik(View view,int  position);
}
