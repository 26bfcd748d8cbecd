/*
 * Shows a web page that another process draws into shared memory, and passes this component's
 * input back to that process over an IPC channel. The constructor builds the input handlers and
 * registers a channel listener. That listener copies each painted region into a MemoryImage and
 * schedules a repaint, and also handles cursor, tooltip, focus, popup and drag messages. attach()
 * and detach() add and remove the input listeners and show or hide the image; they are driven by
 * render-view created or gone messages, by addNotify/removeNotify and by removal of this view's
 * channel. Key events pass the pressed key's code to the typed event through pendingKeyCode, and
 * DragHandler turns AWT drop-target events into DragTargetMessage traffic.
 */
package com.teamdev.jxbrowser.chromium.swing.internal;

import com.teamdev.jxbrowser.chromium.KeyFilter;
import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.internal.DragAndDropData;
import com.teamdev.jxbrowser.chromium.internal.Environment;
import com.teamdev.jxbrowser.chromium.internal.MacShortcutSupport;
import com.teamdev.jxbrowser.chromium.internal.MouseDragEventConverter;
import com.teamdev.jxbrowser.chromium.internal.ReflectionUtil;
import com.teamdev.jxbrowser.chromium.internal.SharedMemory;
import com.teamdev.jxbrowser.chromium.internal.SharedMemoryLibrary;
import com.teamdev.jxbrowser.chromium.internal.TaskExecutor;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelAdapter;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.DragEndedMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.DragTargetMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.FocusMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardKeyboardMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardMouseMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardMouseWheelMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageType;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageUIDGenerator;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnCursorChangeMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnGetParentForWindowlessPluginMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnPaintMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnRenderViewCreatedMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnRenderViewGoneMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnShowPopupWidgetMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnStartDraggingMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnTakeFocusMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnTooltipChangeMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ScreenChangedMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.SetBoundsMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.UnfocusMessage;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.peer.ComponentPeer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

@SuppressWarnings({"UnusedDeclaration"})
public class WidgetView extends JComponent {
  // Used only to log failures when reading or writing the KeyEvent "rawCode" field by reflection.
  private final static Logger logger = LoggerProvider.getBrowserLogger();

  private IPC ipc;
  // Every outgoing message goes over this channel; ipc is used only to add and remove the channel
  // removal listener.
  private Channel channel;
  private KeyCodes keyCodes;
  // Holds the pixels copied from shared memory. Its visible flag also serves as the attached state
  // that attach() checks, so listeners are not added twice.
  private MemoryImage memoryImage;
  private KeyListener keyHandler;
  private FocusListener focusHandler;
  private MouseHandler mouseHandler;
  // Runs the deferred SetBoundsMessage sends from setBounds. It is started in the constructor and
  // stopped only by dispose().
  private TaskExecutor resizeExecutor;
  private ComponentListener resizeHandler;
  private ComponentListener moveListener;
  // Kept in a field so that dispose() removes the same instance that the constructor added.
  private IPCChannelListener channelRemovalListener;

  private DragAndDropSupport dragAndDropSupport;
  // forwardMouseEvent resets this whenever an event goes out as an ordinary mouse message rather
  // than as converted wheel events.
  private MouseDragEventConverter mouseDragEventConverter;

  // Code of the last pressed key: the raw native code on Windows and the Java VK code elsewhere.
  // KEY_TYPED events carry no key code, so forwardKeyTypedEvent reads this instead. A value of 0
  // means nothing is pending, and key release resets it to 0.
  private int pendingKeyCode;

  // When set and filter() returns true for an event, KeyHandler does not forward that event.
  private KeyFilter<KeyEvent> keyFilter;

  // When true, only the KEY_TYPED event for '\n' is held back; the press and release of Enter are
  // still forwarded.
  private boolean suppressEnter;
  // Stays null unless it is set. When set, it receives every key press, whether or not the press
  // was forwarded.
  private MacShortcutSupport<KeyEvent> macShortcutSupport;

  // Input listeners are not added here; attach() adds them, from addNotify or on
  // OnRenderViewCreated. The channel listener is registered at once, so paint messages update the
  // image even before the view is displayed.
  protected WidgetView(IPC ipc, Channel channel) {
    this.ipc = ipc;
    this.channel = channel;
    memoryImage = new MemoryImage();
    mouseHandler = new MouseHandler();
    keyHandler = new KeyHandler();
    resizeHandler = new ResizeHandler();
    focusHandler = new FocusHandler();

    moveListener = new MoveHandler();

    DragHandler dragHandler = new DragHandler();
    dragAndDropSupport = new DragAndDropSupport(dragHandler, dragHandler);

    mouseDragEventConverter = new MouseDragEventConverter();

    channelRemovalListener = new ChannelRemovalListener();

    keyCodes = KeyCodesFactory.create();
    resizeExecutor = new TaskExecutor("Swing WidgetView Resize Task Executor", 250, TimeUnit.MILLISECONDS);
    resizeExecutor.start();

    // The view must be focusable to get key events. Turning off traversal keys lets Tab and
    // Shift+Tab reach KeyHandler and be forwarded, and the page hands focus back with OnTakeFocus.
    setFocusable(true);
    setFocusTraversalKeysEnabled(false);

    // Accept imports whenever drag and drop is enabled.
    setTransferHandler(new TransferHandler() {
      @Override
      public final boolean canImport(TransferSupport support) {
        return dragAndDropSupport.isDragAndDropEnabled();
      }
    });

    // Detaches this view when the IPC layer reports that this view's channel was removed.
    getIPC().addIPCChannelListener(channelRemovalListener);

    // Some branches defer Swing work with invokeLater; others, such as setCursor, attach and
    // detach, run on the thread that delivers the message.
    getChannel().addChannelListener(new ChannelListener() {
      @Override
      public final void onMessageReceived(Message message) {
        MessageType type = message.getType();

        // Builds a SharedMemory descriptor from the message. Example: a 10x20 update at (5,5) in
        // an 800x600 client becomes Rectangle(5,5,10,20) for the dirty area and Dimension(800,600)
        // for the full surface.
        if (type == MessageType.OnPaint) {
          OnPaintMessage paintMessage = (OnPaintMessage) message;
          long pid = paintMessage.getPid();
          long sharedMemoryHandle = paintMessage.getSharedMemoryHandle();
          int sharedMemoryCapacity = paintMessage.getSharedMemoryCapacity();
          int clientWidth = paintMessage.getClientWidth();
          int clientHeight = paintMessage.getClientHeight();
          int rectX = paintMessage.getRectX();
          int rectY = paintMessage.getRectY();
          int rectWidth = paintMessage.getRectWidth();
          int rectHeight = paintMessage.getRectHeight();

          Rectangle rectangle = new Rectangle(rectX, rectY, rectWidth, rectHeight);
          Dimension dimension = new Dimension(clientWidth, clientHeight);
          String memoryFilePath = paintMessage.getMemoryFilePath();
          double deviceScaleFactor = paintMessage.getDeviceScaleFactor();
          SharedMemory sharedMemory = new SharedMemory(pid, sharedMemoryHandle, sharedMemoryCapacity, dimension, memoryFilePath, deviceScaleFactor);

          // Resetting comes before updating so that the dirty rectangle is read from the mapping
          // this message describes.
          memoryImage.resetMemory(sharedMemory);
          memoryImage.updatePixels(rectangle);

          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
              repaint();
            }
          });
        } else if (type == MessageType.OnCursorChange) {
          OnCursorChangeMessage cursorMessage = (OnCursorChangeMessage) message;
          setCursor(
              CursorType.toJavaCursor(cursorMessage.getCursorType(),
                  cursorMessage.getPixels(),
                  cursorMessage.getWidth(),
                  cursorMessage.getHeight()
              ));
        } else if (type == MessageType.OnRenderViewGone) {
          // Hides the image and drops input listeners while the renderer is gone.
          // OnRenderViewCreated restores them through attach(), which does nothing if the image is
          // already visible.
          detach();
        } else if (type == MessageType.OnRenderViewCreated) {
          attach();
        } else if (type == MessageType.OnTakeFocus) {
          OnTakeFocusMessage focusMessage = (OnTakeFocusMessage) message;
          // isReverse chooses between moving keyboard focus to the previous component and the next
          // one, done on the event dispatch thread.
          if (focusMessage.isReverse()) {
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public final void run() {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
              }
            });
          } else {
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public final void run() {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
              }
            });
          }
        } else if (type == MessageType.OnStartDragging) {
          OnStartDraggingMessage dragMessage = (OnStartDraggingMessage) message;
          // When drag and drop is off, the renderer's drag is ended at once with a
          // DragEndedMessage and no Swing drag is started.
          if(!dragAndDropSupport.isDragAndDropEnabled()){
            getChannel().send(new DragEndedMessage(MessageUIDGenerator.generate()));
            return;
          }
          DragAndDropData data = new DragAndDropData(dragMessage.getURL(),
              dragMessage.getURLTitle(),
              dragMessage.getText(),
              dragMessage.getHTML(),
              dragMessage.getHTMLBaseURL());
          // With dragStarted set, processMouseMotionEvent sends the following MOUSE_DRAGGED events
          // to Swing's gesture handling instead of forwarding them.
          dragAndDropSupport.setDragStarted(true);
          dragAndDropSupport.setData(data);
        } else if (type == MessageType.OnTooltipChange) {
          OnTooltipChangeMessage tooltipMessage = (OnTooltipChangeMessage) message;
          final String tooltipText = tooltipMessage.getTooltipText();
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
              // A null or empty text clears the tooltip by setting null rather than an empty
              // string.
              if (tooltipText != null && tooltipText.length() > 0) {
                setToolTipText(tooltipText);
              } else {
                setToolTipText(null);
              }
            }
          });
        } else if (type == MessageType.OnShowPopupWidget) {
          OnShowPopupWidgetMessage popupMessage = (OnShowPopupWidgetMessage) message;
          int channelId = popupMessage.getChannelId();
          Rectangle popupBounds = popupMessage.getPopupBounds();

          // The popup uses the channel id from the message. A one-shot wheel listener on this view
          // closes the popup on the next wheel movement and removes itself.
          final PopupView popupView = new PopupView(WidgetView.this, channelId, popupBounds);

          addMouseWheelListener(new MouseWheelListener() {
            @Override
            public final void mouseWheelMoved(MouseWheelEvent event) {
              WidgetView.this.removeMouseWheelListener(this);
              popupView.dispose();
            }
          });

          popupView.show();
        } else if (type == MessageType.OnGetParentForWindowlessPlugin) {
          // Answers by setting the handle on the received message object. getNativeHandle gives 0
          // when there is no window or peer.
          OnGetParentForWindowlessPluginMessage parentMessage = (OnGetParentForWindowlessPluginMessage)message;
          long parent = getNativeHandle();
          parentMessage.setHandle(parent);
        }
      }
    });
  }

  protected void setMacShortcutSupport(MacShortcutSupport<KeyEvent> support) {
    macShortcutSupport = support;
  }

  protected IPC getIPC() {
    return ipc;
  }

  protected Channel getChannel() {
    return channel;
  }

  final void setSuppressEnter(boolean suppressEnter) {
    this.suppressEnter = suppressEnter;
  }

  // Returns the image that paint() draws, backed by the latest shared-memory contents.
  public Image getImage() {
    return memoryImage.getImage();
  }

  public void setKeyFilter(KeyFilter<KeyEvent> keyFilter) {
    this.keyFilter = keyFilter;
  }

  public void setDragAndDropEnabled(boolean enabled) {
    dragAndDropSupport.setDragAndDropEnabled(enabled);
  }

  public boolean isDragAndDropEnabled() {
    return dragAndDropSupport.isDragAndDropEnabled();
  }

  /**
   * @return Device scale (DPI) for high resolution images
   */
  public double getDeviceScaleFactor() {
    return memoryImage.getDeviceScaleFactor();
  }

  // Moves go both to Swing listeners and to the renderer. Drags during a page-started drag go only
  // to super, so the drag gesture recognizer can see them; once a gesture is recognized, both
  // flags are cleared and later drags are forwarded again. Every other motion event is forwarded
  // without calling super, so mouse-motion listeners do not see it.
  @Override
  protected void processMouseMotionEvent(MouseEvent event) {
    if (event.getID() == MouseEvent.MOUSE_MOVED) {
      super.processMouseMotionEvent(event);
      forwardMouseEvent(event);
    } else if (event.getID() == MouseEvent.MOUSE_DRAGGED && dragAndDropSupport.isDragStarted()) {
      super.processMouseMotionEvent(event);
      if (dragAndDropSupport.isDragGestureRecognized()) {
        dragAndDropSupport.setDragStarted(false);
        dragAndDropSupport.setDragGestureRecognized(false);
      }
    } else {
      forwardMouseEvent(event);
    }
  }

  // Removes the focus, resize, key, mouse and wheel listeners and hides the image, so paint()
  // stops drawing it. The window move listener and the channel listener stay, so paint messages
  // keep updating pixels.
  private void detach() {
    memoryImage.setVisible(false);
    removeFocusListener(focusHandler);
    removeComponentListener(resizeHandler);
    removeKeyListener(keyHandler);
    removeMouseListener(mouseHandler);
    removeMouseWheelListener(mouseHandler);
    dragAndDropSupport.unregisterDragGestureHandler();
    repaint();
  }

  private void attach() {
    if (!memoryImage.isVisible()) {
      // Sends the current bounds to the renderer again through the setBounds override before input
      // resumes.
      setBounds(getBounds());
      addFocusListener(focusHandler);
      addMouseListener(mouseHandler);
      addMouseWheelListener(mouseHandler);
      addKeyListener(keyHandler);
      addComponentListener(resizeHandler);
      memoryImage.setVisible(true);
      dragAndDropSupport.registerDragGestureHandler(this);
      repaint();
    }
  }

  // On Mac the window's move listener is added and the current screen is reported, so the renderer
  // knows which display it is on.
  @Override
  public void addNotify() {
    super.addNotify();
    attach();

    if (Environment.isMac()) {
      Window window = SwingUtilities.getWindowAncestor(this);
      if (window != null) {
        window.addComponentListener(moveListener);
      }

      notifyScreenChanged();
    }
  }

  // On removal from the hierarchy, the renderer gets empty bounds (0,0,0,0) before input listeners
  // are removed.
  @Override
  public void removeNotify() {
    if (Environment.isMac()) {
      Window window = SwingUtilities.getWindowAncestor(this);
      if (window != null) {
        window.removeComponentListener(moveListener);
      }
    }

    setBounds(new Rectangle());
    detach();
    super.removeNotify();
  }

  // Stops only the channel-removal notifications and the resize executor; listeners and the
  // channel itself are left as they are.
  protected void dispose() {
    getIPC().removeIPCChannelListener(channelRemovalListener);
    resizeExecutor.stop();
  }

  // Calls the peer's getHWnd method by reflection. The result is 0 when there is no window, no
  // peer, or a non-Long result. If the peer has no such method, or the call fails, a
  // RuntimeException is thrown.
  public long getNativeHandle() {
    Window window = SwingUtilities.windowForComponent(this);

    if (window != null) {
      ComponentPeer peer = window.getPeer();
      if (peer != null) {
        Method getHWndMethod = null;
        try {
          getHWndMethod = peer.getClass().getMethod("getHWnd");
          Object result = getHWndMethod.invoke(peer);

          if (!(result instanceof Long)) {
            return 0;
          }

          return (Long) result;

        } catch (NoSuchMethodException e) {
          throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
          throw new RuntimeException(e);
        }
      }
    }
    return 0;
  }

  @Override
  public void paint(Graphics g) {
    super.paint(g);

    // Draws only when attached and after the first paint message. The image is drawn at its pixel
    // size after scaling by 1/factor; with factor 2.0, a 1600x1200 image covers 800x600 user-space
    // units.
    if (memoryImage.isVisible() && memoryImage.isInitialized()) {
      int w = memoryImage.getWidth();
      int h = memoryImage.getHeight();

      double deviceScaleFactor = memoryImage.getDeviceScaleFactor();
      Graphics2D g2 = (Graphics2D) g;
      g2.scale(1/deviceScaleFactor, 1/deviceScaleFactor);
      g2.drawImage(memoryImage.getImage(), 0, 0, w, h, null);
    }
  }

  // The two callers of forwardMouseWheel pass different fixed values as the message's last
  // argument: 33 here and 1 for converted touch drags.
  public void forwardMouseWheelEvent(MouseWheelEvent event) {
    forwardMouseWheel(event, 33);
  }

  // Unlike forwardMouseEvent, the screen coordinates sent are the component's on-screen origin,
  // not that origin plus the event point. The absolute coordinates equal the local ones.
  // wheelDelta is the negated units to scroll, so a scroll reported as 3 units is sent as -3.
  private void forwardMouseWheel(MouseWheelEvent event, int type) {
    Component component = event.getComponent();
    Point screenPoint = component.getLocationOnScreen();

    int screenX = screenPoint.x;
    int screenY = screenPoint.y;
    int x = event.getX();
    int y = event.getY();
    int absoluteX = event.getX();
    int absoluteY = event.getY();
    int wheelDelta = -event.getUnitsToScroll();
    int wheelDeltaX = -event.getWheelRotation();

    int scrollType = event.getScrollType();
    long when = event.getWhen();
    int modifiersEx = event.getModifiersEx();
    boolean hasPreciseScrollingDeltas = event.isShiftDown();

    ForwardMouseWheelMessage msg =
        new ForwardMouseWheelMessage(MessageUIDGenerator.generate(),
            x, y, absoluteX, absoluteY, screenX, screenY,
            scrollType, wheelDeltaX, wheelDelta, when, modifiersEx, hasPreciseScrollingDeltas, type);

    getChannel().send(msg);
  }

  // The converter can yield any number of wheel events for one drag, and each is sent as its own
  // wheel message.
  public void forwardTouchMoveEvent(MouseEvent event) {
    List<MouseWheelEvent> wheelEventList = mouseDragEventConverter.getMouseWheelEvents(event);
    for (MouseWheelEvent wheelEvent : wheelEventList) {
      forwardMouseWheel(wheelEvent, 1);
    }
  }

  public void forwardMouseEvent(MouseEvent event) {
    // Drag events while the cursor is hidden (touch input) are forwarded as mouse wheel messages
    if (event.getID() == MouseEvent.MOUSE_DRAGGED && Environment.isWindows()) {
      boolean cursorVisible = SharedMemoryLibrary.getInstance().isCursorVisible();
      if (!cursorVisible) {
        forwardTouchMoveEvent(event);
        return;
      }
    }
    mouseDragEventConverter.reset();

    Component component = event.getComponent();
    // getLocationOnScreen needs a showing component, so a hidden one uses origin (0,0) and its
    // screen coordinates equal its local coordinates.
    Point screenPoint = component.isShowing() ? component.getLocationOnScreen() : new Point();

    int type = event.getID();
    int x = event.getX();
    int y = event.getY();
    // Example: a component at screen (100,200) with the event at (10,20) gives screen (110,220).
    int screenX = screenPoint.x + x;
    int screenY = screenPoint.y + y;
    int absoluteX = x;
    int absoluteY = y;

    // Checked in order left, middle, right, so if several buttons are held the left one wins; 0
    // means no button.
    int button = SwingUtilities.isLeftMouseButton(event) ? 1 :
        SwingUtilities.isMiddleMouseButton(event) ? 2 :
            SwingUtilities.isRightMouseButton(event) ? 3 : 0;
    int clickCount = event.getClickCount();
    long when = event.getWhen();
    int modifiersEx = event.getModifiersEx();

    ForwardMouseMessage msg =
        new ForwardMouseMessage(MessageUIDGenerator.generate(),
            type, x, y, screenX, screenY, absoluteX, absoluteY, button, clickCount, when, modifiersEx);

    getChannel().send(msg);
  }

  public void forwardKeyPressedEvent(KeyEvent event) {
    // Remembered for the typed event that may follow this press.
    pendingKeyCode = Environment.isWindows() ? getRawKeyCode(event) : event.getKeyCode();
    forwardKeyEvent(event, KeyEvent.KEY_PRESSED, event.getWhen());
  }

  // The typed event is rebuilt as a KEY_PRESSED event that carries the pending code, so
  // forwardKeyEvent can read a key code, and it is still sent as KEY_TYPED. If no press came
  // before it, the typed event's own raw code (Windows) or key code is used.
  public void forwardKeyTypedEvent(KeyEvent event) {
    KeyEvent newEvent;
    if (Environment.isWindows()) {
      int keyCode = pendingKeyCode != 0 ? pendingKeyCode : getRawKeyCode(event);
      newEvent = new KeyEvent(
          event.getComponent(),
          KeyEvent.KEY_PRESSED,
          event.getWhen(),
          event.getModifiers(),
          keyCode,
          event.getKeyChar(),
          event.getKeyLocation()
      );
      // Sets rawCode on the new event so that getRawKeyCode in forwardKeyEvent returns it. If this
      // fails, the error is logged, getRawKeyCode returns 0, and the keyCodes mapping of the
      // event's key code is sent instead.
      try {
        Field rawCodeField = newEvent.getClass().getDeclaredField("rawCode");
        rawCodeField.setAccessible(true);
        rawCodeField.setLong(newEvent, keyCode);
      } catch (IllegalAccessException e) {
        logger.log(Level.SEVERE, "Failed to set native key code.", e);
      } catch (NoSuchFieldException e) {
        logger.log(Level.SEVERE, "Failed to set native key code.", e);
      }
    } else {
      int keyCode = pendingKeyCode != 0 ? pendingKeyCode : event.getKeyCode();
      newEvent = new KeyEvent(
          event.getComponent(),
          KeyEvent.KEY_PRESSED,
          event.getWhen(),
          event.getModifiers(),
          keyCode,
          event.getKeyChar(),
          event.getKeyLocation()
      );
    }

    forwardKeyEvent(newEvent, KeyEvent.KEY_TYPED, event.getWhen());
  }

  public void forwardKeyReleasedEvent(KeyEvent event) {
    // Clearing the code here stops a later typed event without a press from reusing this key's
    // code.
    pendingKeyCode = 0;
    forwardKeyEvent(event, KeyEvent.KEY_RELEASED, event.getWhen());
  }

  // The native code comes from the keyCodes mapping. On Windows it is replaced by the event's raw
  // code whenever that code is non-zero.
  private void forwardKeyEvent(KeyEvent event, int type, long when) {
    char keyChar = event.getKeyChar();
    int modifiersEx = event.getModifiersEx();
    int keyCode = event.getKeyCode();
    int nativeKeyCode = keyCodes.toNativeKeyCode(keyCode);

    if(Environment.isWindows()) {
      int rawKeyCode = getRawKeyCode(event);
      if (rawKeyCode != 0) {
        nativeKeyCode = rawKeyCode;
      }
    }

    // On Windows, typed events carry the raw code from forwardKeyTypedEvent, where Enter is 13.
    // Elsewhere it is KeyEvent.VK_ENTER.
    boolean isEnter = Environment.isWindows() ? event.getKeyCode() == 13 : event.getKeyCode() == KeyEvent.VK_ENTER;

    ForwardKeyboardMessage msg =
        new ForwardKeyboardMessage(MessageUIDGenerator.generate(),
            type, nativeKeyCode, isEnter, keyChar, when, modifiersEx);

    getChannel().send(msg);
  }

  // Reads the private KeyEvent "rawCode" field and narrows it from long to int. It returns 0 and
  // logs at SEVERE if the field is missing or cannot be read.
  private static int getRawKeyCode(KeyEvent event) {
    int rawKeyCode = 0;
    try {
      Field rawCodeField = event.getClass().getDeclaredField("rawCode");
      rawCodeField.setAccessible(true);
      rawKeyCode = (int) rawCodeField.getLong(event);
    } catch (NoSuchFieldException e) {
      logger.log(Level.SEVERE, "Failed to get native key code.", e);
    } catch (IllegalAccessException e) {
      logger.log(Level.SEVERE, "Failed to get native key code.", e);
    }
    return rawKeyCode;
  }

  // This override does not call super, so it only tells the remote widget. The rectangle is copied
  // because the deferred task runs later and the caller may change the original. The send is
  // skipped if the channel has closed by then.
  @Override
  public void setBounds(Rectangle bounds) {
    final Rectangle newBounds = new Rectangle(bounds);

    resizeExecutor.invoke(new Runnable() {
      @Override
      public final void run() {
        if (!getChannel().isClosed()) {
          getChannel().send(new SetBoundsMessage(MessageUIDGenerator.generate(), newBounds));
        }
      }
    });
  }

  // Both focus() and unfocus() do nothing once the channel is closed.
  public void focus() {
    if (!getChannel().isClosed()) {
      getChannel().send(new FocusMessage(MessageUIDGenerator.generate()));
    }
  }

  public void unfocus() {
    if (!getChannel().isClosed()) {
      getChannel().send(new UnfocusMessage(MessageUIDGenerator.generate()));
    }
  }

  // Gets the native view pointer by reflection, using a different call chain for JRE 7/8 than for
  // JRE 6. With no window, or another JRE, the pointer stays 0 and is still passed to getScreenId.
  // A ScreenChangedMessage is sent on every call.
  private void notifyScreenChanged() {
    long nsViewPtr = 0;
    Window window = SwingUtilities.getWindowAncestor(this);
    if (window != null) {
      if (Environment.isJRE7() || Environment.isJRE8()) {
        ComponentPeer peer = window.getPeer();
        Object platformWindow = ReflectionUtil.invokeMethod(peer, "getPlatformWindow");
        Object contentView = ReflectionUtil.invokeMethod(platformWindow, "getContentView");
        Long nsView = (Long) ReflectionUtil.invokeMethod(contentView, "getAWTView");
        nsViewPtr = nsView.longValue();
      } else if (Environment.isJRE6()) {
        ComponentPeer peer = window.getPeer();
        Long viewPtr = (Long) ReflectionUtil.invokeMethod(peer, "getViewPtr");
        nsViewPtr = viewPtr.longValue();
      }
    }
    SharedMemoryLibrary library = SharedMemoryLibrary.getInstance();
    long screenId = library.getScreenId(nsViewPtr);
    getChannel().send(new ScreenChangedMessage(MessageUIDGenerator.generate(), screenId));
  }

  // Removal is reported for any channel, so both id and type must match this view's channel before
  // it detaches.
  final class ChannelRemovalListener extends IPCChannelAdapter {
    @Override
    public final void onChannelRemoved(Channel channel) {
      boolean idEquals =
          channel.getChannelId() == getChannel().getChannelId();
      boolean typeEquals =
          channel.getType() == getChannel().getType();

      if (idEquals && typeEquals) {
        detach();
      }
    }
  }

  // Turns Swing focus changes into FocusMessage and UnfocusMessage sends.
  final class FocusHandler extends FocusAdapter {
    @Override
    public final void focusGained(FocusEvent e) {
      focus();
    }

    @Override
    public final void focusLost(FocusEvent e) {
      unfocus();
    }
  }

  // Reports the source component's bounds through setBounds; an event with a null source is
  // ignored.
  final class ResizeHandler extends ComponentAdapter {
    @Override
    public final void componentResized(ComponentEvent e) {
      Component source = e.getComponent();
      if (source != null) {
        Rectangle bounds = source.getBounds();
        setBounds(bounds);
      }
    }
  }

  // The Mac shortcut handler sees each press even when isForwardable rejects it.
  final class KeyHandler extends KeyAdapter {
    @Override
    public final void keyPressed(KeyEvent e) {
      if (isForwardable(e)) {
        forwardKeyPressedEvent(e);
      }
      if (macShortcutSupport != null) {
        macShortcutSupport.handleKeyPress(e);
      }
    }

    @Override
    public final void keyTyped(KeyEvent e) {
      if (isForwardable(e)) {
        forwardKeyTypedEvent(e);
      }
    }

    @Override
    public final void keyReleased(KeyEvent e) {
      if (isForwardable(e)) {
        forwardKeyReleasedEvent(e);
      }
    }

    /**
     * Example: with suppressEnter true, pressing Enter forwards the press and the release but not
     * the typed '\n'. Any event the key filter accepts is held back.
     */
    private boolean isForwardable(KeyEvent e) {
      boolean pressEnter = e.getKeyChar() == '\n';
      boolean keyTyped = e.getID() == KeyEvent.KEY_TYPED;
      if (keyTyped && pressEnter && suppressEnter) {
        return false;
      }

      return !(keyFilter != null && keyFilter.filter(e));

    }
  }

  // Only press, release, enter, exit and wheel events come here; motion events go through
  // processMouseMotionEvent.
  final class MouseHandler extends MouseAdapter {
    @Override
    public final void mousePressed(MouseEvent e) {
      forwardMouseEvent(e);
      // Requesting focus on press makes FocusHandler send a FocusMessage, so clicking the page
      // gives it keyboard input.
      requestFocus();
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
      forwardMouseEvent(e);
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
      forwardMouseEvent(e);
    }

    @Override
    public final void mouseExited(MouseEvent e) {
      forwardMouseEvent(e);
    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent e) {
      forwardMouseWheelEvent(e);
      // Consumed after it has been forwarded to the renderer.
      e.consume();
    }
  }

  // Acts as both the drag-source listener for drags the page starts and the drop-target listener
  // for drags over this view. entered and exited record whether the pointer is currently over the
  // view.
  final class DragHandler extends DragSourceAdapter implements DropTargetListener {
    private boolean exited, entered;

    @Override
    public final void dragDropEnd(DragSourceDropEvent e) {
      // Only reports when the drag left the view; drops inside the view are handled by drop().
      // entered is passed as hasDropData, so when it is false only a DragEndedMessage is sent.
      if (exited) {
        Point screenPoint = e.getLocation();
        sendDrop(screenPoint, entered, dragAndDropSupport.getData());
      }
    }

    @Override
    public final void dragEnter(DropTargetDragEvent dtde) {
      if(!dragAndDropSupport.isDragAndDropEnabled()) {
        dtde.rejectDrag();
        return;
      }
      // Builds drag data from the incoming Transferable before the enter message is sent.
      updateData(dtde.getTransferable());
      if (dragAndDropSupport.getData() == null) {
        dtde.rejectDrag();
        return;
      }
      entered = true;
      exited = false;
      // The event location is relative to this view. It is turned into screen coordinates here,
      // and sendDragEnter turns it back. Example: view at (100,50) and drag at (10,10) give screen
      // (110,60) and local (10,10) again.
      Point widgetOffset = getLocationOnScreen();
      Point dtdeOffset = dtde.getLocation();
      Point screenPoint = new Point(widgetOffset.x + dtdeOffset.x, widgetOffset.y + dtdeOffset.y);
      sendDragEnter(screenPoint, dragAndDropSupport.getData());
    }

    @Override
    public final void dragExit(DropTargetEvent dte) {
      // A leave message is sent only after a matching enter. exited is always set, so dragDropEnd
      // knows the pointer left.
      if (entered) {
        DragAndDropData data = dragAndDropSupport.getData();
        getChannel().send(new DragTargetMessage(
                MessageUIDGenerator.generate(),
                DragTargetMessage.Flag.DragTargetDragLeave,
                0, 0, 0, 0,
                DragTargetMessage.WebDragOperation.WebDragOperationNone,
                0,
                data.getURL(),
                data.getURLTitle(), data.getText(), data.getHTML(), data.getHTMLBaseURL()
            )
        );
      }
      entered = false;
      exited = true;
    }

    @Override
    public final void drop(DropTargetDropEvent dtde) {
      Point widgetOffset = getLocationOnScreen();
      Point dtdeOffset = dtde.getLocation();
      Point screenPoint = new Point(widgetOffset.x + dtdeOffset.x, widgetOffset.y + dtdeOffset.y);
      // On Mac the drop is accepted first, the data is read again from the drop's Transferable,
      // and an enter message is sent before the drop.
      if (Environment.isMac()) {
        dtde.acceptDrop(dtde.getDropAction());
        updateData(dtde.getTransferable());
        sendDragEnter(screenPoint, dragAndDropSupport.getData());
      }
      // sendDrop clears the stored data, and entered is reset so the next drag begins fresh.
      sendDrop(screenPoint, entered, dragAndDropSupport.getData());
      dtde.dropComplete(true);
      entered = false;
    }

    @Override
    public final void dragOver(DropTargetDragEvent dtde) {
      Point widgetOffset = getLocationOnScreen();
      Point dtdeOffset = dtde.getLocation();
      Point screenPoint = new Point(widgetOffset.x + dtdeOffset.x, widgetOffset.y + dtdeOffset.y);
      // Sent only while entered. localX and localY come out equal to the event's own location,
      // because the same offset is added and then subtracted.
      if (entered) {
        Point localPoint = getLocationOnScreen();
        int localX = screenPoint.x - localPoint.x;
        int localY = screenPoint.y - localPoint.y;
        int screenX = screenPoint.x;
        int screenY = screenPoint.y;
        DragTargetMessage.WebDragOperation webOperation = DragTargetMessage.WebDragOperation.WebDragOperationEvery;
        DragAndDropData data = dragAndDropSupport.getData();
        getChannel().send(new DragTargetMessage(
                MessageUIDGenerator.generate(),
                DragTargetMessage.Flag.DragTargetDragOver,
                localX, localY, screenX, screenY,
                webOperation, 0,
                data.getURL(),
                data.getURLTitle(),
                data.getText(),
                data.getHTML(),
                data.getHTMLBaseURL()
        ));
      }
    }

    @Override
    public final void dropActionChanged(DropTargetDragEvent dtde) {
    }

    /**
     * The URL title and HTML base URL are always empty strings for drags that come from outside.
     */
    private void updateData(Transferable transferable){
        TransferableWrapper wrapper = new TransferableWrapper(transferable);
        dragAndDropSupport.setData(new DragAndDropData(
                wrapper.getURL(), "", wrapper.getText(), wrapper.getHTML(), ""));
    }

    private void sendDragEnter(Point screenPoint, DragAndDropData data) {
      // drag enter
      Point localPoint = getLocationOnScreen();
      int localX = screenPoint.x - localPoint.x;
      int localY = screenPoint.y - localPoint.y;
      int screenX = screenPoint.x;
      int screenY = screenPoint.y;
      DragTargetMessage.WebDragOperation webOperation = DragTargetMessage.WebDragOperation.WebDragOperationEvery;
      getChannel().send(new DragTargetMessage(
              MessageUIDGenerator.generate(),
              DragTargetMessage.Flag.DragTargetDragEnter,
              localX, localY, screenX, screenY,
              webOperation, 0,
              data.getURL(),
              data.getURLTitle(),
              data.getText(),
              data.getHTML(),
              data.getHTMLBaseURL()
      ));
    }

    /**
     * A DragTargetDrop is sent only when hasDropData is true. A DragEndedMessage is always sent,
     * with local coordinates 0,0 when there was no drop, and the stored data is then cleared.
     */
    private void sendDrop(Point screenPoint, boolean hasDropData, DragAndDropData data) {
      // drop data
      int localX = 0, localY = 0, screenX = screenPoint.x, screenY = screenPoint.y;
      DragTargetMessage.WebDragOperation webOperation = DragTargetMessage.WebDragOperation.WebDragOperationEvery;
      if (hasDropData) {
        Point localPoint = getLocationOnScreen();
        localX = screenPoint.x - localPoint.x;
        localY = screenPoint.y - localPoint.y;

        getChannel().send(new DragTargetMessage(
                MessageUIDGenerator.generate(),
                DragTargetMessage.Flag.DragTargetDrop,
                localX, localY, screenX, screenY,
                webOperation,
                0,
                data.getURL(),
                data.getURLTitle(),
                data.getText(),
                data.getHTML(),
                data.getHTMLBaseURL()
        ));
      }
      // drag ended
      getChannel().send(new DragEndedMessage(MessageUIDGenerator.generate(), localX, localY, screenX, screenY, webOperation.ordinal()));
      dragAndDropSupport.setData(null);
    }
  }

  // Added to the window on Mac only. Each move sends the current screen id again, so the renderer
  // follows the window across displays.
  final class MoveHandler extends ComponentAdapter {
    @Override
    public final void componentMoved(ComponentEvent e) {
      notifyScreenChanged();
    }
  }
}
