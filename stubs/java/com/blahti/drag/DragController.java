/*
 * Stand-in for the drag library's DragController (com.blahti.drag), written from CustomWebView's calls:
 * moves the dragged view's MyAbsoluteLayout.LayoutParams x, y by the finger's movement (kept inside its drop
 * target) and tells the DragListener. The DragLayer hands it the touch events.
 */
package com.blahti.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DragController {
    public static final int DRAG_ACTION_MOVE = 0;

    private DragListener mListener;
    private final ArrayList<View> mDropTargets = new ArrayList<View>();
    private View mDragView;
    private float mDownX;
    private float mDownY;
    private int mStartX;
    private int mStartY;

    public DragController(Context context) {
    }

    public void setDragListener(DragListener listener) {
        mListener = listener;
    }

    /** A view the dragged view is kept inside while it is that view's child. */
    public void addDropTarget(View target) {
        mDropTargets.add(target);
    }

    /** Called while the finger that went down on v is still down; v's parent is a MyAbsoluteLayout. */
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) v.getLayoutParams();
        mDragView = v;
        mStartX = lp.x;
        mStartY = lp.y;
        if (mListener != null) {
            mListener.onDragStart(source, dragInfo, dragAction);
        }
    }

    /** From the DragLayer: notes where the finger went down; takes over the gesture once a drag runs. */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            return false;
        }
        return onTouchEvent(ev);
    }

    /** From the DragLayer, coordinates in its own space. */
    boolean onTouchEvent(MotionEvent ev) {
        if (mDragView == null) {
            return false;
        }
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            moveTo(ev.getX(), ev.getY());
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (mListener != null) {
                mListener.onDrag();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mDragView = null;
            if (mListener != null) {
                mListener.onDragEnd();
            }
        }
        return true;
    }

    private void moveTo(float x, float y) {
        MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) mDragView.getLayoutParams();
        lp.x = mStartX + Math.round(x - mDownX);
        lp.y = mStartY + Math.round(y - mDownY);
        Object parent = mDragView.getParent();
        if (mDropTargets.contains(parent)) {
            View target = (View) parent;
            lp.x = Math.max(0, Math.min(lp.x, target.getWidth() - mDragView.getWidth()));
            lp.y = Math.max(0, Math.min(lp.y, target.getHeight() - mDragView.getHeight()));
        }
        mDragView.setLayoutParams(lp);
    }
}
