// Stand-in for the browser engine's OnPaintMessage: a frame is ready in shared memory.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnPaintMessage extends Message {

  private final long pid;
  private final long sharedMemoryHandle;
  private final int sharedMemoryCapacity;
  private final int clientWidth;
  private final int clientHeight;
  private final int rectX;
  private final int rectY;
  private final int rectWidth;
  private final int rectHeight;
  private final String memoryFilePath;
  private final double deviceScaleFactor;

  public OnPaintMessage(int uid, long pid, long sharedMemoryHandle, int sharedMemoryCapacity,
      int clientWidth, int clientHeight, int rectX, int rectY, int rectWidth, int rectHeight,
      String memoryFilePath, double deviceScaleFactor) {
    super(uid, MessageType.OnPaint);
    this.pid = pid;
    this.sharedMemoryHandle = sharedMemoryHandle;
    this.sharedMemoryCapacity = sharedMemoryCapacity;
    this.clientWidth = clientWidth;
    this.clientHeight = clientHeight;
    this.rectX = rectX;
    this.rectY = rectY;
    this.rectWidth = rectWidth;
    this.rectHeight = rectHeight;
    this.memoryFilePath = memoryFilePath;
    this.deviceScaleFactor = deviceScaleFactor;
  }

  public long getPid() {
    return pid;
  }

  public long getSharedMemoryHandle() {
    return sharedMemoryHandle;
  }

  public int getSharedMemoryCapacity() {
    return sharedMemoryCapacity;
  }

  public int getClientWidth() {
    return clientWidth;
  }

  public int getClientHeight() {
    return clientHeight;
  }

  public int getRectX() {
    return rectX;
  }

  public int getRectY() {
    return rectY;
  }

  public int getRectWidth() {
    return rectWidth;
  }

  public int getRectHeight() {
    return rectHeight;
  }

  public String getMemoryFilePath() {
    return memoryFilePath;
  }

  public double getDeviceScaleFactor() {
    return deviceScaleFactor;
  }
}
