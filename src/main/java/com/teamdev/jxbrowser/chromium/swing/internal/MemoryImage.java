/*
 * Exposes an AWT Image that is backed by a MemoryImageProducer. The Image is created once from the
 * producer, so memory resets and pixel updates reach the same Image object that getImage hands
 * out. Every method synchronizes on this instance, which serializes the update calls with the
 * reads made while painting. The visible flag is only stored and returned.
 */
package com.teamdev.jxbrowser.chromium.swing.internal;

import com.teamdev.jxbrowser.chromium.internal.SharedMemory;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;

public class MemoryImage {

  private final Image image;
  private final MemoryImageProducer producer = new MemoryImageProducer();
  private boolean visible;

  public MemoryImage() {
    image = Toolkit.getDefaultToolkit().createImage(producer);
  }

  public synchronized boolean isVisible() {
    return visible;
  }

  public synchronized void setVisible(boolean visible) {
    this.visible = visible;
  }

  public synchronized void resetMemory(SharedMemory sharedMemory) {
    producer.resetMemory(sharedMemory);
  }

  public synchronized boolean isInitialized() {
    return producer.isInitialized();
  }

  public synchronized int getWidth() {
    return producer.getWidth();
  }

  public synchronized int getHeight() {
    return producer.getHeight();
  }

  public synchronized double getDeviceScaleFactor() {
    return producer.getDeviceScaleFactor();
  }

  public synchronized void updatePixels(Rectangle damagedRect) {
    // Passes the damaged rectangle's components on to the producer.
    producer.updatePixels(damagedRect.x, damagedRect.y, damagedRect.width, damagedRect.height);
  }

  public synchronized Image getImage() {
    return image;
  }

}
