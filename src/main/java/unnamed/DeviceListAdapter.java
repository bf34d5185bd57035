/*
 * Adapts HomeItemDeviceUiBean items for a FlowAdapter. Each holder inflates the theme's layout and
 * finds a title, a status and an icon-font TextView. Binding fills in the text and then colours
 * the row. When the index is in range, the theme's active colours are used if the item is online
 * with switch status 0 or 1, and the unable colours otherwise. The item is clickable only when
 * online.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tuya.smart.home.R;
import com.tuyasmart.stencil.adapter.FlowAdapter;
import com.tuyasmart.stencil.app.StencilApp;

public class DeviceListAdapter extends FlowAdapter {

    /**
     * Fixed at construction. Every holder reads its layout and colours from this one theme.
     */
    private final Theme theme;

    private final LayoutInflater inflater;

    /**
     * May be null. Holders only apply it to the icon view when it is non-null.
     */
    private Typeface typeface;

    @Override
    public a b(ViewGroup parent) {
        // Delegates to createViewHolder, so both entry points return the same holder type.
        return createViewHolder(parent);
    }

    public DeviceListAdapter(Context context, Typeface iconFontTypeface) {
        // Falls back to a default Theme, which uses the item_home_device_style layout and the
        // resource colours.
        this(context, iconFontTypeface, new Theme());
    }

    public DeviceListAdapter(Context context, Typeface iconFontTypeface, Theme itemTheme) {
        inflater = LayoutInflater.from(context);
        typeface = iconFontTypeface;
        theme = itemTheme;
    }

    public DeviceViewHolder createViewHolder(ViewGroup parent) {
        // Passing false leaves attaching to the caller, and the parent only supplies layout
        // params.
        return new DeviceViewHolder(inflater.inflate(theme.layoutRes, parent, false));
    }


    public static class Theme {
        /**
         * Icon colours chosen by item index, four entries where indexes 0 and 1 share one green.
         * An index outside 0–3 skips all recolouring.
         */
        static final int[] colors = new int[]{
                0xFF74D20E, 0xFF74D20E, 0xFFFECB2F, 0xFFFA6B41
        };

        int layoutRes = R.layout.item_home_device_style;
        /**
         * These colours are read from StencilApp.context when the Theme is built, so that context
         * must already be set.
         */
        int titleColor = ResourceUtils.getColor(StencilApp.context, R.color.devicelist_item_dp_name);
        int statusColor = ResourceUtils.getColor(StencilApp.context, R.color.item_home_device_name);
        int titleUnableColor = ResourceUtils.getColor(StencilApp.context, R.color.devicelist_item_unable);
        int statusUnableColor = ResourceUtils.getColor(StencilApp.context, R.color.devicelist_item_dp_atrr_unable);
        int iconUnableColor = ResourceUtils.getColor(StencilApp.context, R.color.devicelist_item_unable);

        public Theme() {

        }

        public Theme(int mLayoutRes) {
            layoutRes = mLayoutRes;
        }

        /**
         * The arguments are colour resource ids, which are resolved here into colours. Note the
         * order: title, title-unable, status, status-unable, icon-unable.
         */
        public void setResources(int titleColor, int titleUnableColor, int statusColor, int statusUnableColor, int iconColor) {
            this.titleColor = ResourceUtils.getColor(StencilApp.context, titleColor);
            this.statusColor = ResourceUtils.getColor(StencilApp.context, statusColor);
            this.titleUnableColor = ResourceUtils.getColor(StencilApp.context, titleUnableColor);
            this.statusUnableColor = ResourceUtils.getColor(StencilApp.context, statusUnableColor);
            this.iconUnableColor = ResourceUtils.getColor(StencilApp.context, iconColor);
        }

        public int getColor(int index) {
            return colors[index];
        }

        public int getIconUnableColor(int index) {
            // The index is ignored, so every item gets the same unable icon colour.
            return iconUnableColor;
        }

        public int getColorCount() {
            return colors.length;
        }
    }

    /**
     * An inner, non-static class, so it reads the adapter's typeface and theme directly.
     */
    class DeviceViewHolder extends a<HomeItemDeviceUiBean> {
        private TextView titleView;
        private TextView statusView;
        private TextView iconView;

        public DeviceViewHolder(View view) {
            super(view);
            // Writes the mg_8 dimension in pixels into the adapter's inherited field c each time a
            // holder is created.
            DeviceListAdapter.this.c = StencilApp.context.getResources().getDimensionPixelSize(R.dimen.mg_8);
            titleView = ((TextView) view.findViewById(R.id.tv_name));
            statusView = ((TextView) view.findViewById(R.id.tv_status));
            iconView = ((TextView) view.findViewById(R.id.tv_icon));
            if (typeface != null) {
                iconView.setTypeface(typeface);
            }
        }

        @Override
        protected void a(HomeItemDeviceUiBean model) {
            // Applies only when the inherited b is positive. For example, b = 1080 gives a minimum
            // width of 270.
            if (DeviceListAdapter.this.b > 0) {
                // one line shows 4 items
                b.setMinimumWidth(DeviceListAdapter.this.b / 4);
            }
            titleView.setText(model.getTitle());
            statusView.setText(model.getStatus());
            iconView.setText(Html.fromHtml(model.getIconFontContent()));
            // With an out-of-range index, the recycled view keeps whatever colours it last had.
            if (model.getIndex() >= 0 && model.getIndex() < theme.getColorCount()) {
                // Only switch status 0 or 1 counts as active. An online item with status 2 still
                // gets the unable colours.
                if (model.isOnline() && (model.getSwitchStatus() == 1 || model.getSwitchStatus() == 0)) {
                    iconView.setTextColor(theme.getColor(model.getIndex()));
                    titleView.setTextColor(theme.titleColor);
                    statusView.setTextColor(theme.statusColor);
                } else {
                    titleView.setTextColor(theme.titleUnableColor);
                    statusView.setTextColor(theme.statusUnableColor);
                    iconView.setTextColor(theme.getIconUnableColor(model.getIndex()));
                }
            }
            // Clickability follows the online flag alone, whatever the index or the switch status.
            b.setClickable(model.isOnline());
        }
    }
}
