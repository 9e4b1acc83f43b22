/*
 * Stand-in for the popup menu library's QuickAction (net.londatiga.android), written from CustomWebView's calls:
 * a PopupWindow listing the action items as clickable TextViews, built in code. A click closes it and hands
 * the item's position and action id to the listener.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context mContext;
    private final LinearLayout mItems;
    private final PopupWindow mWindow;
    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;

    /**
     * Built from plain views on a fixed dark background; the library's popup inflates its own
     * layout with an arrow pointing at the anchor.
     */
    public QuickAction(Context context) {
        mContext = context;
        mItems = new LinearLayout(context);
        mItems.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroller = new ScrollView(context);
        scroller.addView(mItems);
        mWindow = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.setBackgroundDrawable(new ColorDrawable(0xEE333333));
        mWindow.setOutsideTouchable(true);
        mWindow.setOnDismissListener(() -> {
            if (mDismissListener != null) {
                mDismissListener.onDismiss();
            }
        });
    }

    public void addActionItem(final ActionItem action) {
        final int pos = mItems.getChildCount();
        TextView item = new TextView(mContext);
        item.setText(action.getTitle());
        item.setTextColor(Color.WHITE);
        int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        item.setPadding(2 * pad, pad, 2 * pad, pad);
        item.setOnClickListener(v -> {
            dismiss();
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(this, pos, action.getActionId());
            }
        });
        mItems.addView(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    /** Opens below rect, whose coordinates are taken from the anchor's top left corner. */
    public void show(View anchor, Rect rect) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + rect.left,
                location[1] + rect.bottom);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
