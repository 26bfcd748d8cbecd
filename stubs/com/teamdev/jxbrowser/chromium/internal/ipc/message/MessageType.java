// Stand-in for the browser engine's IPC message types.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public enum MessageType {
  OnPaint, OnCursorChange, OnRenderViewGone, OnRenderViewCreated, OnTakeFocus, OnTooltipChange,
  OnStartDragging, OnShowPopupWidget, OnGetParentForWindowlessPlugin, SetBounds, Focus, Unfocus,
  ForwardMouse, ForwardMouseWheel, ForwardKeyboard, DragTarget, DragEnded, DisposePopup,
  ScreenChanged
}
