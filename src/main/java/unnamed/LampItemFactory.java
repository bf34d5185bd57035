/*
 * Builds recycler view holders and list items for lamp screens. View type 0 is a device row and 1
 * a group row. The filter methods split home items into those two kinds and keep their order.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.tuya.smart.home.lamp.bean.LampDeviceItemData;
import com.tuya.smart.home.lamp.bean.LampGroupItemData;

import java.util.ArrayList;
import java.util.List;

public class LampItemFactory {

    public static RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 0:
                holder = new LampDeviceItemData().a(inflater, parent);
                break;
            case 1:
                holder = new LampGroupItemData().a(inflater, parent);
                break;
            // Any other view type yields a null holder.
            default:
                break;
        }

        return holder;
    }

    public List<BaseHomeUiItem> filterDeviceItems(List<HomeItemUiBean> myDevices) {
        ArrayList<BaseHomeUiItem> itemBeans = new ArrayList<>();
        for(HomeItemUiBean bean: myDevices){
            // Devices are picked by id prefix, so "dev-7" is kept and "group-3" is not. Groups are
            // picked by isGroup instead, so an item can match neither filter.
            if (bean.getId().startsWith("dev-")) {
                BaseHomeUiItem itemBean = new LampDeviceItemData(bean);
                itemBeans.add(itemBean);
            }
        }
        return itemBeans;
    }

    public List<BaseHomeUiItem> filterGroupItems(List<HomeItemUiBean> myDevices) {
        ArrayList<BaseHomeUiItem> itemBeans = new ArrayList<>();
        for(HomeItemUiBean bean: myDevices){
            if (bean.isGroup()) {
                BaseHomeUiItem itemBean = new LampGroupItemData(bean);
                itemBeans.add(itemBean);
            }
        }
        return itemBeans;
    }
}
