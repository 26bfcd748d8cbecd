package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.internal.SharedMemory;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.nio.ByteBuffer;

import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * The JavaFX twin of the Swing MemoryImage: a WritableImage filled from shared memory. Methods
 * lock this instance, so size reads and pixel updates never interleave.
 */
public class MemoryImage {

  private SharedMemory memory;
  private WritableImage image;
  private boolean visible;

  public synchronized boolean isVisible() {
    return visible;
  }

  public synchronized void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * A new image is made only when the client size changes.
   */
  public synchronized void resetMemory(SharedMemory sharedMemory) {
    memory = sharedMemory;
    Dimension size = sharedMemory.getClientSize();
    if (image == null || image.getWidth() != size.width || image.getHeight() != size.height) {
      image = new WritableImage(size.width, size.height);
    }
  }

  public synchronized boolean isInitialized() {
    return memory != null;
  }

  public synchronized int getWidth() {
    return (int) image.getWidth();
  }

  public synchronized int getHeight() {
    return (int) image.getHeight();
  }

  public synchronized double getDeviceScaleFactor() {
    return memory == null ? 1.0 : memory.getDeviceScaleFactor();
  }

  /**
   * Only the damaged rectangle is refreshed from memory.
   */
  public synchronized void updatePixels(Rectangle damagedRect) {
    int stride = memory.getClientSize().width * 4;
    ByteBuffer buffer = memory.getBuffer().duplicate();
    buffer.position(damagedRect.y * stride + damagedRect.x * 4);
    image.getPixelWriter().setPixels(damagedRect.x, damagedRect.y, damagedRect.width,
        damagedRect.height, PixelFormat.getByteBgraInstance(), buffer, stride);
  }

  public synchronized WritableImage getImage() {
    return image;
  }
}
