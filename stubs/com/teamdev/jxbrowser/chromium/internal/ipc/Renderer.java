// Stand-in for the browser engine's renderer process, one per channel: it paints a plain page of
// the size the view reports, one background colour and a mark at the last mouse press, into a
// frame file, and posts OnPaint for it. DisposePopup removes its channel.
package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.internal.ipc.message.DisposePopupMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardMouseMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageUIDGenerator;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnPaintMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.SetBoundsMessage;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class Renderer {

  /** ARGB colours of the page. */
  public static final int BACKGROUND = 0xFF3366CC;
  public static final int MARK = 0xFFFF0000;
  public static final int MARK_SIZE = 10;

  private static final int MOUSE_PRESSED = 501;

  private final Channel channel;
  private File frameFile;
  private int width;
  private int height;
  private int markX = -MARK_SIZE;
  private int markY = -MARK_SIZE;

  Renderer(Channel channel) {
    this.channel = channel;
  }

  void onMessage(Message message) {
    if (message instanceof SetBoundsMessage) {
      Rectangle bounds = ((SetBoundsMessage) message).getBounds();
      if (!bounds.isEmpty()) {
        width = bounds.width;
        height = bounds.height;
        paint();
      }
    } else if (message instanceof ForwardMouseMessage) {
      ForwardMouseMessage mouse = (ForwardMouseMessage) message;
      if (mouse.getEventType() == MOUSE_PRESSED) {
        markX = mouse.getX();
        markY = mouse.getY();
        paint();
      }
    } else if (message instanceof DisposePopupMessage) {
      channel.getIPC().removeChannel(channel);
    }
  }

  private void paint() {
    if (width == 0) {
      return;
    }
    int size = width * height * 4;
    try {
      if (frameFile == null) {
        frameFile = File.createTempFile("frame-" + channel.getChannelId() + "-", ".bgra");
        frameFile.deleteOnExit();
      }
      RandomAccessFile file = new RandomAccessFile(frameFile, "rw");
      try {
        // The file only grows, so a view that still maps an older, larger frame stays valid.
        if (file.length() < size) {
          file.setLength(size);
        }
        MappedByteBuffer pixels = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size);
        for (int y = 0; y < height; y++) {
          for (int x = 0; x < width; x++) {
            boolean mark = x >= markX && x < markX + MARK_SIZE && y >= markY
                && y < markY + MARK_SIZE;
            int argb = mark ? MARK : BACKGROUND;
            pixels.put((byte) argb).put((byte) (argb >> 8)).put((byte) (argb >> 16))
                .put((byte) (argb >>> 24));
          }
        }
      } finally {
        file.close();
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    channel.post(new OnPaintMessage(MessageUIDGenerator.generate(), 0, 0, size, width, height,
        0, 0, width, height, frameFile.getAbsolutePath(), 1.0));
  }
}
