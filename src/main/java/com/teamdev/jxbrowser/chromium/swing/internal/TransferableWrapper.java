/*
 * Reads a Transferable's URL, plain text and HTML as strings. The two MIME flavors defined here
 * are the same ones DragAndDropSupport offers on outgoing drags. A missing flavor, a null value or
 * any exception while reading yields an empty string.
 */
package com.teamdev.jxbrowser.chromium.swing.internal;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Reads the URL, text and HTML of a Transferable; a flavor it doesn't offer gives an empty string.
 */
public class TransferableWrapper {

  static final DataFlavor urlFlavor = flavor("application/x-java-url;class=java.net.URL");
  static final DataFlavor htmlFlavor = flavor("text/html;class=java.lang.String");

  private final Transferable transferable;

  public TransferableWrapper(Transferable transferable) {
    this.transferable = transferable;
  }

  public String getURL() {
    return read(urlFlavor);
  }

  public String getText() {
    return read(DataFlavor.stringFlavor);
  }

  public String getHTML() {
    return read(htmlFlavor);
  }

  private String read(DataFlavor flavor) {
    try {
      if (transferable.isDataFlavorSupported(flavor)) {
        Object data = transferable.getTransferData(flavor);
        // A URL object is turned into text through its toString form.
        return data == null ? "" : data.toString();
      }
    } catch (Exception ignored) {
    }
    return "";
  }

  /**
   * Both MIME types name JDK classes. If class lookup fails, the error surfaces as an unchecked
   * exception while this class initializes.
   */
  private static DataFlavor flavor(String mimeType) {
    try {
      return new DataFlavor(mimeType);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
