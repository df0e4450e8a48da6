// Stand-in for AvatarImageView: a plain ImageView showing the user's head image.
package cn.carbs.android.avatarimageview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AvatarImageView extends ImageView {

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
