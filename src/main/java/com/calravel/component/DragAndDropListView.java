/*
 * Adds a drag gesture to a list view. A touch-down in the grip strip at the right edge copies the
 * row under the finger into a bitmap, which dispatchDraw paints over the children. Later moves
 * shift that image and go to the drag listener, and lift-off clears the drag state and passes the
 * from and to positions to the drop listener. While mStartPosition is INVALID_POSITION no drag is
 * running, and touches go to normal list handling.
 */
package com.calravel.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are dragged by their right-hand grip (the last 48dp of the row): the row's
 * image follows the finger, and on release the drop listener gets the start and end positions.
 * Other touches work as in a plain list.
 */
public class DragAndDropListView extends ListView {
    private final int mGripWidth;
    private DropListener mDropListener;
    private DragListener mDragListener;
    private int mStartPosition = INVALID_POSITION;
    private View mDragView;
    private Bitmap mDragBitmap;
    private int mDragOffset;
    private int mDragY;

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48dp in pixels; a density of 2.0 gives a 96-pixel strip.
        mGripWidth = (int) (48 * getResources().getDisplayMetrics().density);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && x >= getWidth() - mGripWidth) {
            startDrag(pointToPosition(x, y), y);
        }
        // Also true when the touch-down in the grip hit no row, so that touch scrolls and clicks
        // as usual.
        if (mStartPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        mDragY = y;
        if (action == MotionEvent.ACTION_MOVE && mDragListener != null) {
            mDragListener.onDrag(x, y, this);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            final int from = mStartPosition;
            int to = pointToPosition(x, y);
            if (to == INVALID_POSITION) {
                // The finger was released outside any row. Above the view, the first visible row
                // is the target; any other miss gives the last visible row.
                to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
            }
            if (mDragListener != null) {
                mDragListener.onStopDrag(mDragView);
            }
            mStartPosition = INVALID_POSITION;
            mDragView = null;
            mDragBitmap = null;
            // A cancel ends the drag without a drop, and a release on the starting row changes
            // nothing.
            if (action == MotionEvent.ACTION_UP && from != to && mDropListener != null) {
                mDropListener.onDrop(from, to);
            }
        }
        invalidate();
        return true;
    }

    private void startDrag(int position, int y) {
        if (position == INVALID_POSITION) {
            return;
        }
        mStartPosition = position;
        mDragView = getChildAt(position - getFirstVisiblePosition());
        // The finger's distance below the row's top, kept so the image stays where it was grabbed
        // instead of jumping to put its top under the finger.
        mDragOffset = y - mDragView.getTop();
        mDragBitmap = Bitmap.createBitmap(mDragView.getWidth(), mDragView.getHeight(), Bitmap.Config.ARGB_8888);
        mDragView.draw(new Canvas(mDragBitmap));
        if (mDragListener != null) {
            mDragListener.onStartDrag(mDragView);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            // Drawn after the children so it sits on top; its top follows the finger minus the
            // grab offset.
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, null);
        }
    }
}
