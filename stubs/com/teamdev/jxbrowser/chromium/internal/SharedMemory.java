// Stand-in for the browser engine's shared memory: maps the frame file that the renderer stand-in
// writes, BGRA pixels of the client size, row after row.
package com.teamdev.jxbrowser.chromium.internal;

import java.awt.Dimension;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class SharedMemory {

  private final Dimension clientSize;
  private final String memoryFilePath;
  private final double deviceScaleFactor;
  private ByteBuffer buffer;

  public SharedMemory(long pid, long handle, int capacity, Dimension clientSize,
      String memoryFilePath, double deviceScaleFactor) {
    this.clientSize = clientSize;
    this.memoryFilePath = memoryFilePath;
    this.deviceScaleFactor = deviceScaleFactor;
  }

  public Dimension getClientSize() {
    return clientSize;
  }

  public double getDeviceScaleFactor() {
    return deviceScaleFactor;
  }

  public synchronized ByteBuffer getBuffer() {
    if (buffer == null) {
      try {
        RandomAccessFile file = new RandomAccessFile(memoryFilePath, "r");
        try {
          buffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0,
              4L * clientSize.width * clientSize.height);
        } finally {
          file.close();
        }
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return buffer;
  }
}
