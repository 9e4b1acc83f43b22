/*
 * Stand-in for the drag library's DragListener (com.blahti.drag), written from CustomWebView's calls:
 * what DragController tells while a drag runs.
 */
package com.blahti.drag;

public interface DragListener {
    void onDragStart(DragSource source, Object info, int dragAction);

    /** The dragged view has moved. */
    void onDrag();

    /** The finger is up (or the gesture cancelled): the drag is over. */
    void onDragEnd();
}
