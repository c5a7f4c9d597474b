// Stand-in for the maker's widget library: a ListView with pull-down-to-refresh (and, when
// enabled, pull-up-to-load-more at the end of the list).
package com.library.android.widget.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Dragging down while the list is at its top opens a text header; releasing it once it is taller
 * than 60dp calls IXListViewListener.onRefresh() and keeps the header open until stopRefresh().
 */
public class PullListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final TextView header;
    private final int threshold;
    private IXListViewListener listener;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private String refreshTime;
    private float lastY = -1;
    private float downY;
    private boolean pulled;

    public PullListView(Context context) {
        this(context, null);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        // A list measures a header of height 0 at its natural size; a holder gives the text its exact height.
        LinearLayout holder = new LinearLayout(context);
        holder.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(holder, null, false);
    }

    public void setXListViewListener(IXListViewListener l) {
        listener = l;
    }

    /** Whether pulling up at the end of the list calls onLoadMore(). */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    /** The time shown in the header as the last refresh. */
    public void setRefreshTime(String time) {
        refreshTime = time;
        showText();
    }

    /** Ends a refresh: closes the header. */
    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = downY = ev.getRawY();
                pulled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY < 0) {
                    lastY = downY = ev.getRawY();
                }
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int h = header.getLayoutParams().height;
                if (!refreshing && getFirstVisiblePosition() == 0 && (h > 0 || dy > 0)) {
                    setHeaderHeight(Math.max(0, h + (int) dy));
                    pulled = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (!refreshing) {
                    if (header.getLayoutParams().height >= threshold) {
                        refreshing = true;
                        setHeaderHeight(threshold);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                        if (pullLoadEnable && listener != null && downY - ev.getRawY() >= threshold
                                && getLastVisiblePosition() >= getCount() - 1) {
                            listener.onLoadMore();
                        }
                    }
                }
                if (pulled) {
                    // The gesture was a pull, not a tap: the list must not click a row.
                    pulled = false;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        lp.height = height;
        header.setLayoutParams(lp);
        showText();
    }

    private void showText() {
        String state;
        if (refreshing) {
            state = "正在刷新...";
        } else if (header.getLayoutParams().height >= threshold) {
            state = "松开刷新";
        } else {
            state = "下拉刷新";
        }
        header.setText(refreshTime == null ? state : state + "\n上次更新：" + refreshTime);
    }
}
