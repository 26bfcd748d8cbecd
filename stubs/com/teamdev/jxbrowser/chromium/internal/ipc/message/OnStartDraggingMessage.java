// Stand-in for the browser engine's OnStartDraggingMessage: the page starts a drag.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnStartDraggingMessage extends Message {

  private final String url;
  private final String urlTitle;
  private final String text;
  private final String html;
  private final String htmlBaseURL;

  public OnStartDraggingMessage(int uid, String url, String urlTitle, String text, String html,
      String htmlBaseURL) {
    super(uid, MessageType.OnStartDragging);
    this.url = url;
    this.urlTitle = urlTitle;
    this.text = text;
    this.html = html;
    this.htmlBaseURL = htmlBaseURL;
  }

  public String getURL() {
    return url;
  }

  public String getURLTitle() {
    return urlTitle;
  }

  public String getText() {
    return text;
  }

  public String getHTML() {
    return html;
  }

  public String getHTMLBaseURL() {
    return htmlBaseURL;
  }
}
