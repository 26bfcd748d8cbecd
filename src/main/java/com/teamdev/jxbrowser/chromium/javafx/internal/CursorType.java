/*
 * Translates integer cursor ids into JavaFX cursors. An id picks an enum constant by its
 * declaration position, and each constant carries the JavaFX cursor to use, with many falling back
 * to the default arrow. The custom kind builds an image cursor from raw pixel bytes instead.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.internal.Environment;

import javafx.geometry.Dimension2D;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

/**
 * Internal enumeration, not part of the public API.
 */
public enum CursorType {
  /**
   * The order of the constants is the id mapping, because toJavaCursor indexes values() by id: id
   * 0 is TypePointer and id 43 is TypeCustom. Inserting, removing or reordering constants changes
   * the cursor that each later id gets.
   */
  TypePointer(Cursor.DEFAULT),
  TypeCross(Cursor.CROSSHAIR),
  TypeHand(Cursor.HAND),
  TypeIBeam(Cursor.TEXT),
  TypeWait(Cursor.WAIT),
  TypeHelp(Cursor.DEFAULT),
  TypeEastResize(Cursor.E_RESIZE),
  TypeNorthResize(Cursor.N_RESIZE),
  TypeNorthEastResize(Cursor.NE_RESIZE),
  TypeNorthWestResize(Cursor.NW_RESIZE),
  TypeSouthResize(Cursor.S_RESIZE),
  TypeSouthEastResize(Cursor.SE_RESIZE),
  TypeSouthWestResize(Cursor.SW_RESIZE),
  TypeWestResize(Cursor.W_RESIZE),
  TypeNorthSouthResize(Cursor.DEFAULT),// Bidirectional resize cursor.
  TypeEastWestResize(Cursor.DEFAULT),// Bidirectional resize cursor.
  TypeNorthEastSouthWestResize(Cursor.CROSSHAIR),// Bidirectional resize cursor.
  TypeNorthWestSouthEastResize(Cursor.CROSSHAIR),// Bidirectional resize cursor.
  TypeColumnResize(Cursor.W_RESIZE),// Bidirectional resize cursor.
  TypeRowResize(Cursor.N_RESIZE),// Bidirectional resize cursor.
  TypeMiddlePanning(Cursor.DEFAULT),// Scrolling (4-Directional).
  TypeEastPanning(Cursor.DEFAULT),// Scrolling (Right).
  TypeNorthPanning(Cursor.DEFAULT),// Scrolling (Up).
  TypeNorthEastPanning(Cursor.DEFAULT),// Scrolling (Upper right).
  TypeNorthWestPanning(Cursor.DEFAULT),// Scrolling (Upper left).
  TypeSouthPanning(Cursor.DEFAULT),// Scrolling (Down).
  TypeSouthEastPanning(Cursor.DEFAULT),// Scrolling (Lower right).
  TypeSouthWestPanning(Cursor.DEFAULT),// Scrolling (Lower left).
  TypeWestPanning(Cursor.DEFAULT),// Scrolling (Left).
  TypeMove(Cursor.MOVE),
  TypeVerticalText(Cursor.DEFAULT),
  TypeCell(Cursor.DEFAULT),
  TypeContextMenu(Cursor.DEFAULT),
  TypeAlias(Cursor.DEFAULT),
  TypeProgress(Cursor.DEFAULT),
  TypeNoDrop(Cursor.DEFAULT),
  TypeCopy(Cursor.DEFAULT),
  TypeNone(Cursor.DEFAULT),
  TypeNotAllowed(Cursor.DEFAULT),
  TypeZoomIn(Cursor.DEFAULT),
  TypeZoomOut(Cursor.DEFAULT),
  TypeGrab(Cursor.DEFAULT),
  TypeGrabbing(Cursor.DEFAULT),
  TypeCustom(Cursor.DEFAULT);

  private final Cursor cursor;

  private CursorType(Cursor cursor) {
    this.cursor = cursor;
  }

  public final Cursor getCursor() {
    return cursor;
  }

  public static Cursor toJavaCursor(int id, byte[] cursorData, int width, int height) {
    CursorType[] javaCursor = CursorType.values();
    // An id past the last constant, such as 44 or higher, gets the default cursor.
    if (id < javaCursor.length) {
      CursorType type = javaCursor[id];
      if (type == TypeCustom) {
        // The platform's preferred cursor size for the requested dimensions only affects the image
        // size on Windows.
        Dimension2D size = ImageCursor.getBestSize(width, height);
        int cursorWidth = (int) size.getWidth();
        int cursorHeight = (int) size.getHeight();
        WritableImage writableImage;
        if (Environment.isWindows()) {
          // The image is at least the best cursor size; the pixel data fills its top-left area.
          int imageWidth = width >= cursorWidth ? width : cursorWidth;
          int imageHeight = height >= cursorHeight ? height : cursorHeight;
          // For example, 16x16 data with a best size of 32x32 gives a 32x32 image, while 40x40
          // data stays 40x40 because each side takes the larger value.
          writableImage = new WritableImage(imageWidth, imageHeight);
        } else {
          writableImage = new WritableImage(width, height);
        }
        PixelWriter writer = writableImage.getPixelWriter();
        // Pixels are BGRA at four bytes each, so the row stride is width << 2. A 16-pixel-wide
        // cursor uses 64 bytes per row, and cursorData must hold at least width * height * 4
        // bytes.
        writer.setPixels(0, 0, width, height,
                         PixelFormat.getByteBgraInstance(), cursorData, 0, width << 2);
        return new ImageCursor(writableImage);
      } else {
        return type.getCursor();
      }
    }
    return Cursor.DEFAULT;
  }
}
