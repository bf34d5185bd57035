package unnamed;

import com.tuyasmart.stencil.bean.IMenuBean;
import com.tuyasmart.stencil.bean.MenuBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the menu entries the models build into the rows the SDK's list screens show.
 */
public final class MenuBeanUtil {

    public static ArrayList<MenuBean> toMenuBeans(List<IMenuBean> menus) {
        ArrayList<MenuBean> rows = new ArrayList<>();
        for (IMenuBean m : menus) {
            MenuBean row = new MenuBean();
            row.setTitle(m.getTitle());
            row.setSubTitle(m.getSubTitle());
            row.setClickable("1".equals(m.getClick()));
            row.setTarget(m.getTarget() == null ? 0 : Integer.parseInt(m.getTarget()));
            rows.add(row);
        }
        return rows;
    }

    /** The sections one after another; the first row of each starts a section. */
    public static List<MenuBean> flattenMenus(List<? extends List<IMenuBean>> sections) {
        ArrayList<MenuBean> rows = new ArrayList<>();
        for (List<IMenuBean> section : sections) {
            ArrayList<MenuBean> part = toMenuBeans(section);
            if (!part.isEmpty()) {
                part.get(0).setSectionStart(true);
            }
            rows.addAll(part);
        }
        return rows;
    }
}
