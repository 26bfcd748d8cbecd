package com.teamdev.jxbrowser.chromium.swing.internal;

import com.teamdev.jxbrowser.chromium.internal.SharedMemory;

import java.awt.Dimension;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Produces the frames of shared memory for an image: each update sends the damaged area to the
 * consumers. A consumer that starts later gets the whole frame.
 */
public class MemoryImageProducer implements ImageProducer {

  /**
   * Packs 32-bit ARGB to match updatePixels: alpha in bits 24-31, red in 16-23, green in 8-15 and
   * blue in 0-7.
   */
  private static final ColorModel colorModel =
      new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF, 0xFF000000);

  private final List<ImageConsumer> consumers = new ArrayList<ImageConsumer>();
  private SharedMemory memory;
  private int width;
  private int height;
  /**
   * Row-major, with width*height entries. It stays empty until resetMemory sees a non-zero size.
   */
  private int[] pixels = new int[0];

  public synchronized void resetMemory(SharedMemory sharedMemory) {
    memory = sharedMemory;
    Dimension size = sharedMemory.getClientSize();
    // A frame of the same size keeps the array and the consumer setup. A new size reallocates the
    // array, which holds zeros until the next update.
    if (size.width != width || size.height != height) {
      width = size.width;
      height = size.height;
      pixels = new int[width * height];
      for (ImageConsumer consumer : consumers) {
        initConsumer(consumer);
      }
    }
  }

  public synchronized boolean isInitialized() {
    return memory != null;
  }

  public synchronized int getWidth() {
    return width;
  }

  public synchronized int getHeight() {
    return height;
  }

  public synchronized double getDeviceScaleFactor() {
    return memory == null ? 1.0 : memory.getDeviceScaleFactor();
  }

  /**
   * Reads the BGRA bytes of the area into ARGB pixels and sends them to the consumers.
   */
  public synchronized void updatePixels(int x, int y, int w, int h) {
    // Absolute get(index) reads leave the shared buffer's position untouched.
    ByteBuffer buffer = memory.getBuffer();
    for (int row = y; row < y + h; row++) {
      for (int column = x; column < x + w; column++) {
        // Gives the byte offset of the pixel, at 4 bytes each with rows width pixels apart. For
        // example, with width 300, row 2 and column 5, the offset is (2*300+5)*4 = 2420, so B, G,
        // R and A are bytes 2420 to 2423. The rectangle must lie inside the frame.
        int i = (row * width + column) * 4;
        pixels[row * width + column] = (buffer.get(i + 3) & 0xFF) << 24
            | (buffer.get(i + 2) & 0xFF) << 16 | (buffer.get(i + 1) & 0xFF) << 8
            | (buffer.get(i) & 0xFF);
      }
    }
    // Iterates over a copy, because a consumer that removes itself from inside setPixels or
    // imageComplete would otherwise modify the list mid-loop on the same thread.
    for (ImageConsumer consumer : new ArrayList<ImageConsumer>(consumers)) {
      sendPixels(consumer, x, y, w, h);
    }
  }

  private void initConsumer(ImageConsumer consumer) {
    consumer.setDimensions(width, height);
    consumer.setColorModel(colorModel);
    consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES);
  }

  private void sendPixels(ImageConsumer consumer, int x, int y, int w, int h) {
    // Offset y*width+x with scan width as the stride points the consumer at the rectangle's corner
    // within the full array.
    consumer.setPixels(x, y, w, h, colorModel, pixels, y * width + x, width);
    // SINGLEFRAMEDONE marks this frame as complete while leaving room for more frames.
    consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
  }

  @Override
  public synchronized void addConsumer(ImageConsumer consumer) {
    // A consumer that is already present is ignored, so repeated startProduction calls send
    // nothing again.
    if (!consumers.contains(consumer)) {
      consumers.add(consumer);
      initConsumer(consumer);
      sendPixels(consumer, 0, 0, width, height);
    }
  }

  @Override
  public synchronized boolean isConsumer(ImageConsumer consumer) {
    return consumers.contains(consumer);
  }

  @Override
  public synchronized void removeConsumer(ImageConsumer consumer) {
    consumers.remove(consumer);
  }

  @Override
  public void startProduction(ImageConsumer consumer) {
    addConsumer(consumer);
  }

  @Override
  public void requestTopDownLeftRightResend(ImageConsumer consumer) {
  }
}
