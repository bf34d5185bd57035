/*
 * Abstract row model for a RecyclerView. It wraps one HomeItemUiBean and a selection flag.
 * Subclasses report how many adapter positions they take and bind a view holder at a given
 * position.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

public abstract class BaseHomeUiItem {

    protected HomeItemUiBean homeUiBean;
    private boolean selected;

    public BaseHomeUiItem(HomeItemUiBean homeUiBean) {
        this.homeUiBean = homeUiBean;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public abstract int getItemCount();


    public HomeItemUiBean getHomeUiBean() {
        return homeUiBean;
    }

    public abstract void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position);
}
