// Stand-in for the browser engine's DragTargetMessage: a drag over the page.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class DragTargetMessage extends Message {

  public enum Flag {
    DragTargetDragEnter, DragTargetDragOver, DragTargetDragLeave, DragTargetDrop
  }

  public enum WebDragOperation {
    WebDragOperationNone, WebDragOperationEvery
  }

  private final Flag flag;
  private final String url;
  private final String text;
  private final String html;

  public DragTargetMessage(int uid, Flag flag, int x, int y, int globalX, int globalY,
      WebDragOperation operation, int modifiers, String url, String urlTitle, String text,
      String html, String htmlBaseURL) {
    super(uid, MessageType.DragTarget);
    this.flag = flag;
    this.url = url;
    this.text = text;
    this.html = html;
  }

  public Flag getFlag() {
    return flag;
  }

  public String getURL() {
    return url;
  }

  public String getText() {
    return text;
  }

  public String getHTML() {
    return html;
  }
}
