/*
 * Turns a numeric cursor code into an AWT Cursor. Each constant stores one of java.awt.Cursor's
 * predefined type ids. The static toJavaCursor(int, byte[], int, int) treats the code as an index
 * into the constants and returns a predefined Cursor for every constant except TypeCustom. For
 * TypeCustom it builds an image cursor from a BGRA pixel buffer, fitted to the toolkit's best
 * cursor size. Codes at or past the number of constants fall back to the default cursor.
 */
package com.teamdev.jxbrowser.chromium.swing.internal;

import com.teamdev.jxbrowser.chromium.internal.Environment;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * Constant order is significant because incoming codes are looked up by ordinal, so inserting or
 * reordering constants changes which cursor each code selects.
 */
public enum CursorType {

  TypePointer(Cursor.DEFAULT_CURSOR),
  TypeCross(Cursor.CROSSHAIR_CURSOR),
  TypeHand(Cursor.HAND_CURSOR),
  TypeIBeam(Cursor.TEXT_CURSOR),
  TypeWait(Cursor.WAIT_CURSOR),
  /**
   * Kinds with no close AWT counterpart reuse DEFAULT_CURSOR or a nearby resize or crosshair
   * cursor.
   */
  TypeHelp(Cursor.DEFAULT_CURSOR),
  TypeEastResize(Cursor.E_RESIZE_CURSOR),
  TypeNorthResize(Cursor.N_RESIZE_CURSOR),
  TypeNorthEastResize(Cursor.NE_RESIZE_CURSOR),
  TypeNorthWestResize(Cursor.NW_RESIZE_CURSOR),
  TypeSouthResize(Cursor.S_RESIZE_CURSOR),
  TypeSouthEastResize(Cursor.SE_RESIZE_CURSOR),
  TypeSouthWestResize(Cursor.SW_RESIZE_CURSOR),
  TypeWestResize(Cursor.W_RESIZE_CURSOR),
  TypeNorthSouthResize(Cursor.N_RESIZE_CURSOR),
  TypeEastWestResize(Cursor.E_RESIZE_CURSOR),
  TypeNorthEastSouthWestResize(Cursor.CROSSHAIR_CURSOR),
  TypeNorthWestSouthEastResize(Cursor.CROSSHAIR_CURSOR),
  TypeColumnResize(Cursor.W_RESIZE_CURSOR),
  TypeRowResize(Cursor.N_RESIZE_CURSOR),
  TypeMiddlePanning(Cursor.DEFAULT_CURSOR),
  TypeEastPanning(Cursor.DEFAULT_CURSOR),
  TypeNorthPanning(Cursor.DEFAULT_CURSOR),
  TypeNorthEastPanning(Cursor.DEFAULT_CURSOR),
  TypeNorthWestPanning(Cursor.DEFAULT_CURSOR),
  TypeSouthPanning(Cursor.DEFAULT_CURSOR),
  TypeSouthEastPanning(Cursor.DEFAULT_CURSOR),
  TypeSouthWestPanning(Cursor.DEFAULT_CURSOR),
  TypeWestPanning(Cursor.DEFAULT_CURSOR),
  TypeMove(Cursor.MOVE_CURSOR),
  TypeVerticalText(Cursor.DEFAULT_CURSOR),
  TypeCell(Cursor.DEFAULT_CURSOR),
  TypeContextMenu(Cursor.DEFAULT_CURSOR),
  TypeAlias(Cursor.DEFAULT_CURSOR),
  TypeProgress(Cursor.DEFAULT_CURSOR),
  TypeNoDrop(Cursor.DEFAULT_CURSOR),
  TypeCopy(Cursor.DEFAULT_CURSOR),
  TypeNone(Cursor.DEFAULT_CURSOR),
  TypeNotAllowed(Cursor.DEFAULT_CURSOR),
  TypeZoomIn(Cursor.DEFAULT_CURSOR),
  TypeZoomOut(Cursor.DEFAULT_CURSOR),
  TypeGrab(Cursor.DEFAULT_CURSOR),
  TypeGrabbing(Cursor.DEFAULT_CURSOR),
  TypeCustom(Cursor.DEFAULT_CURSOR);

  /**
   * AWT predefined cursor id, later passed to new Cursor(int).
   */
  private final int javaCursor;

  private CursorType(int cursorType) {
    this.javaCursor = cursorType;
  }

  public final int toJavaCursor() {
    return javaCursor;
  }

  /**
   * The buffer, width and height are read only when the code selects TypeCustom.
   */
  public static Cursor toJavaCursor(int type, byte[] buffer, int width, int height) {
    CursorType[] vals = values();
    if (type >= vals.length) {
      return Cursor.getDefaultCursor();
    }
    CursorType cursorType = vals[type];
    if (cursorType == CursorType.TypeCustom) {
      // getBestCursorSize returns the nearest supported size, and 0×0 means custom cursors are
      // unsupported, so the default cursor is used.
      Dimension cursorSize = Toolkit.getDefaultToolkit()
          .getBestCursorSize(width, height);
      int w = cursorSize.width;
      int h = cursorSize.height;
      if (w == 0 && h == 0) {
        return Cursor.getDefaultCursor();
      }
      // Pixels arrive as BGRA bytes; pack them into ARGB ints.
      int splittedBytesSize = buffer.length / 4;
      int[] splittedBytes = new int[splittedBytesSize];
      // Each 4 bytes become one pixel, e.g. bytes 0x10, 0x20, 0x30, 0xFF give 0xFF302010.
      for (int i = 0, j = 0; i < buffer.length; ) {
        int blue = buffer[i++] & 0xFF;
        int green = buffer[i++] & 0xFF;
        int red = buffer[i++] & 0xFF;
        int alpha = buffer[i++] & 0xFF;
        splittedBytes[j++] = ((alpha << 24) | (red << 16) | (green << 8) | (blue));
      }
      BufferedImage result = null;
      // On Windows the canvas is at least the best size, and any area beyond the source pixels is
      // filled with a fully transparent color.
      if (Environment.isWindows()) {
        result = new BufferedImage((width >= w) ? width : w, (height >= h) ? height : h,
            BufferedImage.TYPE_INT_ARGB);
        if (width < w || height < h) {
          final Graphics2D g = (Graphics2D) result.getGraphics();
          g.setColor(new Color(0, 0, 0, 0));
          g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OVER));
          g.fillRect(0, 0, w, h);
        }
      } else {
        result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      }
      // Copies the source row by row, where pixel (3, 2) of a 20-wide cursor is index 3 + 2 * 20 =
      // 43, so the buffer must hold width * height pixels.
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          result.setRGB(x, y, splittedBytes[x + y * width]);
        }
      }
      BufferedImage img = result;
      // Scales to the exact best size. A 20×20 source with a 32×32 best size is stretched on other
      // platforms, but on Windows the 32×32 canvas is drawn 1:1, leaving the cursor unscaled in
      // the top-left corner.
      if (width != w || height != h) {
        img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) img.getGraphics();
        g.drawImage(result, 0, 0, w, h, null);
      }
      // The hotspot is the top-left pixel (0, 0).
      return Toolkit.getDefaultToolkit()
          .createCustomCursor(img, new Point(), "customCursor");
    }
    return new Cursor(cursorType.toJavaCursor());
  }

}
