/*
 * Stand-in for the drag library's DragSource (com.blahti.drag), written from CustomWebView's calls:
 * the view a drag comes from; DragController hands it to DragListener.onDragStart.
 */
package com.blahti.drag;

public interface DragSource {
}
