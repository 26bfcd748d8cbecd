// Stand-in for the browser engine's drag and drop data.
package com.teamdev.jxbrowser.chromium.internal;

public class DragAndDropData {

  private final String url;
  private final String urlTitle;
  private final String text;
  private final String html;
  private final String htmlBaseURL;

  public DragAndDropData(String url, String urlTitle, String text, String html,
      String htmlBaseURL) {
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
