// Stand-in for the browser engine's channel types.
package com.teamdev.jxbrowser.chromium.internal.ipc;

public enum ChannelType {
  Browser
}
