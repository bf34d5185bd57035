/*
 * Base holder that stores the view handed in so subclasses can bind it.
 */
package unnamed;

import android.view.View;

public abstract class BaseViewHolder<T> {

    protected View itemView;

    public BaseViewHolder(View contentView) {
        itemView = contentView;
    }
}
