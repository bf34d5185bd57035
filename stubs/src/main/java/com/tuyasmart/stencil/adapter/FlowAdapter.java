package com.tuyasmart.stencil.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's flow adapter (obfuscated names kept): its items are laid into a
 * container, b being the container's width and c the spacing between items.
 */
public abstract class FlowAdapter {
    protected int b;
    protected int c;
    private final List<Object> data = new ArrayList<>();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Object item);
    }

    public abstract a b(ViewGroup parent);

    public void setData(List<?> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    /** Replaces the container's children by one view per item. */
    public void bindTo(ViewGroup container) {
        container.removeAllViews();
        b = container.getWidth();
        for (final Object item : data) {
            a holder = b(container);
            holder.b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                }
            });
            holder.a(item);
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = c;
            container.addView(holder.b, lp);
        }
    }

    public static abstract class a<T> {
        protected View b;

        public a(View v) {
            b = v;
        }

        protected abstract void a(T model);
    }
}
