/*
 * Keeps the per-view drag flags and the page's drag data, and wires them into AWT drag and drop.
 * registerDragGestureHandler installs a copy-gesture recognizer and adds the given drop target
 * listener to the component's existing drop target. unregisterDragGestureHandler undoes both. The
 * caller sets dragStarted and data when the page begins a drag, and the recognizer turns the next
 * gesture into a system drag. Its Transferable offers the page's URL, text and HTML.
 */
package com.teamdev.jxbrowser.chromium.swing.internal;

import com.teamdev.jxbrowser.chromium.internal.DragAndDropData;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.TooManyListenersException;

/**
 * Drag and drop state of a view. A page drag goes out as a system drag once Swing recognizes the
 * gesture; drags coming in reach the drop target listener.
 */
public class DragAndDropSupport {

  private final DragSourceListener dragSourceListener;
  private final DropTargetListener dropTargetListener;
  private DragGestureRecognizer recognizer;
  private DropTarget dropTarget;
  /**
   * Only stored here: neither the gesture listener nor registration reads it.
   */
  private boolean dragAndDropEnabled = true;
  /**
   * Set by the caller when the page begins a drag. Together with data, it decides whether a
   * recognized gesture becomes a system drag.
   */
  private boolean dragStarted;
  /**
   * Becomes true only when a system drag actually starts. Callers can use it to tell a page drag
   * that went out from one that never left.
   */
  private boolean dragGestureRecognized;
  private DragAndDropData data;

  public DragAndDropSupport(DragSourceListener dragSourceListener,
      DropTargetListener dropTargetListener) {
    this.dragSourceListener = dragSourceListener;
    this.dropTargetListener = dropTargetListener;
  }

  public boolean isDragAndDropEnabled() {
    return dragAndDropEnabled;
  }

  public void setDragAndDropEnabled(boolean enabled) {
    dragAndDropEnabled = enabled;
  }

  public boolean isDragStarted() {
    return dragStarted;
  }

  public void setDragStarted(boolean dragStarted) {
    this.dragStarted = dragStarted;
  }

  public boolean isDragGestureRecognized() {
    return dragGestureRecognized;
  }

  public void setDragGestureRecognized(boolean recognized) {
    dragGestureRecognized = recognized;
  }

  public DragAndDropData getData() {
    return data;
  }

  public void setData(DragAndDropData data) {
    this.data = data;
  }

  /**
   * The drop target listener joins the drop target that the component's TransferHandler set.
   */
  public void registerDragGestureHandler(Component component) {
    // Reacts to copy gestures only. The listener ignores every gesture until the page has flagged
    // a drag and supplied data, so ordinary mouse drags start nothing.
    recognizer = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(component,
        DnDConstants.ACTION_COPY, new DragGestureListener() {
          @Override
          public void dragGestureRecognized(DragGestureEvent event) {
            if (dragStarted && data != null) {
              dragGestureRecognized = true;
              // A null cursor lets AWT pick the drag cursors. The source listener then follows the
              // drag through to its end.
              event.startDrag(null, createTransferable(data), dragSourceListener);
            }
          }
        });
    // Precondition: the component must already have a drop target, because the next call
    // dereferences it.
    dropTarget = component.getDropTarget();
    try {
      dropTarget.addDropTargetListener(dropTargetListener);
    } catch (TooManyListenersException e) {
      // A DropTarget holds a single extra listener, so registering twice on the same target ends
      // up here.
      throw new IllegalStateException(e);
    }
  }

  public void unregisterDragGestureHandler() {
    // The recognizer doubles as the registered flag, so unregistering twice, or before
    // registering, does nothing.
    if (recognizer != null) {
      // Detaching the component stops the recognizer from seeing further gestures.
      recognizer.setComponent(null);
      dropTarget.removeDropTargetListener(dropTargetListener);
      recognizer = null;
    }
  }

  private static Transferable createTransferable(final DragAndDropData data) {
    return new Transferable() {
      @Override
      public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{TransferableWrapper.urlFlavor, DataFlavor.stringFlavor,
            TransferableWrapper.htmlFlavor};
      }

      @Override
      public boolean isDataFlavorSupported(DataFlavor flavor) {
        // A flavor counts as supported only if it equals one of the three listed.
        return Arrays.asList(getTransferDataFlavors()).contains(flavor);
      }

      @Override
      public Object getTransferData(DataFlavor flavor)
          throws UnsupportedFlavorException, IOException {
        if (flavor.equals(TransferableWrapper.urlFlavor)) {
          // new URL throws MalformedURLException, which is an IOException, when the page's URL
          // string can't be parsed.
          return new URL(data.getURL());
        } else if (flavor.equals(DataFlavor.stringFlavor)) {
          return data.getText();
        } else if (flavor.equals(TransferableWrapper.htmlFlavor)) {
          return data.getHTML();
        }
        throw new UnsupportedFlavorException(flavor);
      }
    };
  }
}
