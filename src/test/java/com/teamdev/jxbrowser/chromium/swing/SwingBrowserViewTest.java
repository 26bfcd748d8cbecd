/*
 * Runs a BrowserView in a real frame between two text fields, talking to the Browser's IPC
 * channel. Each test feeds the view Swing events, through fire or the Robot, or incoming messages,
 * through post. It then checks what the view sent back on the channel (sent, last, types) or what
 * it paints (pixel), and how focus, cursor, tooltip and popups change. show builds everything on
 * the EDT and waits for a focused frame and a painted view, and hide disposes the frame. received
 * is filled by a second channel listener, and post waits on it.
 */
package com.teamdev.jxbrowser.chromium.swing;

import static com.teamdev.jxbrowser.chromium.ViewTests.of;
import static com.teamdev.jxbrowser.chromium.ViewTests.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.KeyFilter;
import com.teamdev.jxbrowser.chromium.internal.ReflectionUtil;
import com.teamdev.jxbrowser.chromium.internal.ipc.*;
import com.teamdev.jxbrowser.chromium.internal.ipc.Renderer;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.*;
import com.teamdev.jxbrowser.chromium.swing.internal.CursorType;
import com.teamdev.jxbrowser.chromium.swing.internal.WidgetView;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;

import javax.swing.*;

import org.junit.jupiter.api.*;

class SwingBrowserViewTest {

  private static final int PRESS = MouseEvent.MOUSE_PRESSED;
  private static final int B1 = InputEvent.BUTTON1_DOWN_MASK;

  /**
   * Written by the channel listener and read by the test thread in post, so a copy-on-write list
   * lets reads go on while adds happen.
   */
  private final List<Message> received = new CopyOnWriteArrayList<Message>();
  private Robot robot;
  private Browser browser;
  private IPC ipc;
  private Channel channel;
  private BrowserView view;
  private JTextField before, after;
  private JFrame frame;

  @BeforeEach
  void show() throws Exception {
    robot = new Robot();
    robot.setAutoDelay(20);
    // Parks the pointer at the screen corner, outside the frame, which spans 100..400 by 100..340,
    // so a stray pointer does not feed the view mouse events.
    robot.mouseMove(0, 0);
    browser = new Browser();
    // getIPC and getChannel are package-private on Browser, so they are reached by name through
    // reflection.
    ipc = (IPC) ReflectionUtil.invokeMethod(browser, "getIPC");
    channel = (Channel) ReflectionUtil.invokeMethod(browser, "getChannel");
    edt(new Runnable() {
      public void run() {
        view = new BrowserView(browser);
        // Added after the view's listener, so a message here has been handled by the view.
        channel.addChannelListener(new ChannelListener() {
          public void onMessageReceived(Message message) {
            received.add(message);
          }
        });
        before = new JTextField("before");
        after = new JTextField("after");
        after.setDragEnabled(true); // its selected text can be dragged
        // The whole "after" text is selected, so a press on it starts a text drag in
        // dragAndDropOffEndsPageDragsAndRefusesDrops.
        after.selectAll();
        frame = new JFrame();
        frame.add(before, BorderLayout.NORTH);
        frame.add(view, BorderLayout.CENTER);
        frame.add(after, BorderLayout.SOUTH);
        frame.setBounds(100, 100, 300, 240);
        frame.setVisible(true);
      }
    });
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // Every test starts only once the frame holds focus and the view paints
        // Renderer.BACKGROUND at 5,5.
        return frame.isFocused() && pixel(view, 5, 5) == Renderer.BACKGROUND;
      }
    });
  }

  @AfterEach
  void hide() throws Exception {
    edt(new Runnable() {
      public void run() {
        frame.dispose();
      }
    });
  }

  @Test
  void showsThePageScaledAndTheMarkOfAPress() throws Exception {
    fire(mouse(PRESS, 40, 50, B1, 1));
    // Screen point of the pixel checked on screen by the Robot, 2 pixels right of and below the
    // press.
    final Point mark = at(view, 42, 52);
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return pixel(view, 42, 52) == Renderer.MARK
            && robot.getPixelColor(mark.x, mark.y).getRGB() == Renderer.MARK;
      }
    });
    // The last paint the view handled provides the client size and memory file to reuse.
    List<OnPaintMessage> paints = of(received, OnPaintMessage.class);
    OnPaintMessage p = paints.get(paints.size() - 1);
    int w = p.getClientWidth(), h = p.getClientHeight();
    // Repaints the whole client area with 2.0 as the final argument; the mark is then expected
    // near half its old place, at 22,27, and 42,52 shows background again.
    post(new OnPaintMessage(0, 0, 0, 0, w, h, 0, 0, w, h, p.getMemoryFilePath(), 2.0));
    assertEquals(Arrays.asList(Renderer.MARK, Renderer.BACKGROUND),
        Arrays.asList(pixel(view, 22, 27), pixel(view, 42, 52)));
  }

  @Test
  void resizeSendsTheNewBoundsAndRemovalEmptyBounds() throws Exception {
    edt(new Runnable() {
      public void run() {
        frame.setSize(350, 260);
      }
    });
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        // Waits until the view has grown past its first width and the latest SetBoundsMessage
        // matches its new bounds.
        return view.getWidth() > 300
            && last(SetBoundsMessage.class).getBounds().equals(view.getBounds());
      }
    });
    edt(new Runnable() {
      public void run() {
        frame.remove(view);
      }
    });
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        // Taking the view out of the frame must send an empty Rectangle as bounds.
        return last(SetBoundsMessage.class).getBounds().equals(new Rectangle());
      }
    });
  }

  @Test
  void mouseIsForwardedAndAPressTakesFocus() throws Exception {
    int modifiers = InputEvent.SHIFT_DOWN_MASK | B1;
    fire(mouse(PRESS, 20, 30, modifiers, 2));
    ForwardMouseMessage m = last(ForwardMouseMessage.class);
    Point at = at(view, 20, 30);
    // 501 is MOUSE_PRESSED; the global point is the screen point, and button 1 comes from mouse()
    // because the modifiers are non-zero.
    assertEquals(Arrays.asList(501, 20, 30, at.x, at.y, 1, 2, modifiers),
        Arrays.asList(m.getEventType(), m.getX(), m.getY(), m.getGlobalX(), m.getGlobalY(),
            m.getButton(), m.getClickCount(), m.getModifiers()));
    waitFocus(view);
    // Exactly one FocusMessage, so the press-driven focus gain is reported once.
    waitSent(FocusMessage.class, 1);
    // Ids 502..506 are released, moved, entered, exited and dragged; each must be forwarded in the
    // order fired.
    for (int id = 502; id <= 506; id++) {
      fire(mouse(id, 1, 1, 0, 0));
    }
    assertEquals(Arrays.<Object>asList(501, 502, 503, 504, 505, 506),
        types(ForwardMouseMessage.class));
  }

  @Test
  void keysAreForwardedAndTypedCarriesThePressedCode() throws Exception {
    focusView();
    fire(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_COMMA, ','),
        key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, ','),
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_COMMA, ','));
    List<Object> got = new ArrayList<Object>();
    for (ForwardKeyboardMessage k : sent(ForwardKeyboardMessage.class)) {
      got.addAll(Arrays.asList(k.getEventType(), k.getNativeKeyCode(), k.getKeyChar()));
    }
    // 400, 401 and 402 are typed, pressed and released; the typed event has VK_UNDEFINED, yet it
    // must carry the press's native code 0xBC.
    assertEquals(Arrays.<Object>asList(401, 0xBC, ',', 400, 0xBC, ',', 402, 0xBC, ','), got);
  }

  @Test
  void wheelIsForwardedAndConsumed() throws Exception {
    MouseWheelEvent event = wheel();
    fire(event);
    // The view must consume the wheel event so it goes no further.
    assertTrue(event.isConsumed());
    ForwardMouseWheelMessage m = last(ForwardMouseWheelMessage.class);
    // Scroll amount 3 with rotation 1 must come out as type 33 and delta -3.
    assertEquals(Arrays.asList(33, -3), Arrays.asList(m.getEventType(), m.getWheelDelta()));
  }

  @Test
  void focusIsReportedAndTakeFocusMovesIt() throws Exception {
    focusView();
    waitSent(FocusMessage.class, 1);
    // false moves focus forward to the field below, and true (at 179) moves it back to the field
    // above.
    channel.post(new OnTakeFocusMessage(0, false));
    waitFocus(after);
    waitSent(UnfocusMessage.class, 1);
    focusView();
    channel.post(new OnTakeFocusMessage(0, true));
    waitFocus(before);
  }

  @Test
  void cursorFollowsThePageAndIsDefaultPastTheList() throws Exception {
    post(new OnCursorChangeMessage(0, CursorType.TypeHand.ordinal(), null, 0, 0));
    assertEquals(Cursor.HAND_CURSOR, view.getCursor().getType());
    byte[] bgra = {0, 0, -1, -1, 0, 0, -1, -1};
    // Eight bytes in bgra for a width of 2 and a height of 1.
    post(new OnCursorChangeMessage(0, CursorType.TypeCustom.ordinal(), bgra, 2, 1));
    assertEquals(Cursor.CUSTOM_CURSOR, view.getCursor().getType());
    // An ordinal one past the last CursorType must fall back to the default cursor.
    post(new OnCursorChangeMessage(0, CursorType.values().length, null, 0, 0));
    assertEquals(Cursor.DEFAULT_CURSOR, view.getCursor().getType());
  }

  @Test
  void tooltipIsSetAndCleared() throws Exception {
    post(new OnTooltipChangeMessage(0, "Hint"));
    assertEquals("Hint", view.getToolTipText());
    post(new OnTooltipChangeMessage(0, ""));
    // An empty tooltip text clears the tooltip to null.
    assertNull(view.getToolTipText());
  }

  @Test
  void popupShowsItsPageAndClosesOnWheelMoveRemovalFocusLossAndHiding() throws Exception {
    // Five rounds, each opening a popup on a fresh channel and closing it a different way: a wheel
    // event, moving the frame, removing the popup channel, showing a dialog, and hiding the view.
    for (int i = 0; i < 5; i++) {
      final int closer = i;
      final Channel popupChannel = ipc.createChannel(ChannelType.Browser);
      Window popup = showPopup(popupChannel);
      edt(new Runnable() {
        public void run() {
          switch (closer) {
            case 0: view.dispatchEvent(wheel()); break;
            case 1: frame.setLocation(120, 110); break;
            case 2: ipc.removeChannel(popupChannel); break;
            case 3: new JDialog(frame).setVisible(true); break;
            default: view.setVisible(false);
          }
        }
      });
      // DisposePopup is expected in each round but the one that removed the channel first.
      closed(popup, popupChannel, closer != 2);
    }
  }

  @Test
  void keyFilterStopsKeysAndOpenPopupHoldsBackTypedEnter() throws Exception {
    focusView();
    view.setKeyFilter(new KeyFilter<KeyEvent>() {
      public boolean filter(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.VK_B;
      }
    });
    fire(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_B, 'b'),
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_C, 'c'));
    // The filter stops the B press, so the C press is the last one forwarded.
    assertEquals(KeyEvent.VK_C, last(ForwardKeyboardMessage.class).getNativeKeyCode());
    Channel popupChannel = ipc.createChannel(ChannelType.Browser);
    Window popup = showPopup(popupChannel);
    enter();
    // With the popup open, Enter adds only its press and release; the typed event (400) is held
    // back.
    assertEquals(Arrays.<Object>asList(401, 401, 402), types(ForwardKeyboardMessage.class));
    ipc.removeChannel(popupChannel);
    closed(popup, popupChannel, false);
    enter();
    // After the popup closes, Enter is forwarded in full: 401, 400, 402.
    assertEquals(Arrays.<Object>asList(401, 401, 402, 401, 400, 402),
        types(ForwardKeyboardMessage.class));
  }

  @Test
  void renderViewGoneDetachesAndCreatedAttaches() throws Exception {
    post(new OnRenderViewGoneMessage(0));
    fire(mouse(PRESS, 20, 30, B1, 1));
    // After the render view is gone, a press is not forwarded and the view paints nothing, so the
    // ARGB image keeps 0.
    assertEquals(Arrays.asList(0, 0),
        Arrays.asList(sent(ForwardMouseMessage.class).size(), pixel(view, 5, 5)));
    post(new OnRenderViewCreatedMessage(0));
    fire(mouse(PRESS, 20, 30, B1, 1));
    assertEquals(Arrays.asList(1, Renderer.BACKGROUND),
        Arrays.asList(sent(ForwardMouseMessage.class).size(), pixel(view, 5, 5)));
  }

  @Test
  void channelRemovalDetachesAndBrowserDisposeDisposesTheView() throws Exception {
    ipc.removeChannel(channel);
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return pixel(view, 5, 5) == 0;
      }
    });
    fire(mouse(PRESS, 20, 30, B1, 1));
    assertEquals(0, sent(ForwardMouseMessage.class).size());
    // The view's channel listener stays registered after the channel is gone, until
    // browser.dispose clears it.
    assertEquals(1, ipc.getIPCChannelListeners().size());
    browser.dispose();
    assertTrue(ipc.getIPCChannelListeners().isEmpty());
  }

  @Test
  void pageDragGoesOutAndDropsBackIn() throws Exception {
    post(new OnStartDraggingMessage(0, "http://example.com/", "", "text", "<b>html</b>", ""));
    // The real pointer goes from the view into the lower field and back, so the page drag leaves
    // the view and re-enters it.
    drag(at(view, 50, 50), at(view, 80, 60), at(after, 20, 5), at(view, 100, 70));
    waitSent(DragEndedMessage.class, 1);
    String flags = "";
    for (DragTargetMessage m : sent(DragTargetMessage.class)) {
      // Strips the first ten characters of each flag name.
      String flag = m.getFlag().name().substring(10);
      // Consecutive repeats collapse, so a run of DragOver counts once.
      flags += flags.endsWith(flag) ? "" : " " + flag;
      assertEquals(Arrays.asList("http://example.com/", "text", "<b>html</b>"),
          Arrays.asList(m.getURL(), m.getText(), m.getHTML()));
    }
    // Every DragTargetMessage must carry the url, text and html given at the start.
    assertEquals(" DragEnter DragOver DragLeave DragEnter DragOver Drop", flags);
  }

  @Test
  void dragAndDropOffEndsPageDragsAndRefusesDrops() throws Exception {
    view.setDragAndDropEnabled(false);
    post(new OnStartDraggingMessage(0, "", "", "text", "", ""));
    // With drag and drop off, a page drag is ended at once with one DragEnded.
    assertEquals(1, sent(DragEndedMessage.class).size());
    // The selected text of the field below is dragged across the view into the field above.
    drag(at(after, 10, 8), at(after, 30, 8), at(view, 100, 70), at(before, 50, 8));
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return before.getText().contains("after");
      }
    });
    // The text drag crosses the view without a single DragTargetMessage.
    assertEquals(Arrays.asList(0, 1), Arrays.asList(sent(DragTargetMessage.class).size(),
        sent(DragEndedMessage.class).size()));
  }

  private Window showPopup(Channel popupChannel) throws Exception {
    // Asks for a popup of 120 by 80 at 10,20 within the view, on the given channel.
    channel.post(new OnShowPopupWidgetMessage(0, popupChannel.getChannelId(),
        new Rectangle(10, 20, 120, 80)));
    final Window[] popup = new Window[1];
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        for (Window window : Window.getWindows()) {
          // Takes the first showing JWindow and waits until its WidgetView paints background.
          if (window instanceof JWindow && window.isShowing()) {
            popup[0] = window;
            return pixel((WidgetView) ((JWindow) window).getContentPane().getComponent(0), 5,
                5) == Renderer.BACKGROUND;
          }
        }
        return false;
      }
    });
    // The popup must sit at the view's screen point offset by 10,20.
    assertEquals(at(view, 10, 20), popup[0].getLocationOnScreen());
    return popup[0];
  }

  /** Waits for the popup to hide; its channel is closed, by DisposePopup if disposed. */
  private void closed(final Window popup, Channel popupChannel, boolean disposed)
      throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return !popup.isShowing();
      }
    });
    assertEquals(disposed ? 1 : 0,
        of(popupChannel.getSentMessages(), DisposePopupMessage.class).size());
    assertTrue(popupChannel.isClosed());
  }

  private static Point at(Component component, int x, int y) {
    // Screen point of the component's top left, moved by x,y.
    Point point = component.getLocationOnScreen();
    point.translate(x, y);
    return point;
  }

  /** Drags along the path with the real mouse. */
  private void drag(Point... path) {
    robot.mouseMove(path[0].x, path[0].y);
    robot.mousePress(B1);
    for (int p = 1; p < path.length; p++) {
      Point from = path[p - 1], to = path[p];
      // Each leg is walked in ten steps with integer division; from 150 to 180 the x values are
      // 153, 156, ... 180.
      for (int i = 1; i <= 10; i++) {
        robot.mouseMove(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10);
      }
    }
    robot.mouseRelease(B1);
    // Waits until the events the Robot sent have been processed.
    robot.waitForIdle();
  }

  private void enter() throws Exception {
    fire(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n'),
        key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '\n'),
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_ENTER, '\n'));
  }

  private List<Object> types(Class<? extends Message> type) {
    List<Object> types = new ArrayList<Object>();
    for (Message message : sent(type)) {
      // By reflection, so any message class with a getEventType method can be listed.
      types.add(ReflectionUtil.invokeMethod(message, "getEventType"));
    }
    return types;
  }

  private void focusView() throws Exception {
    edt(new Runnable() {
      public void run() {
        view.requestFocusInWindow();
      }
    });
    waitFocus(view);
  }

  private void waitFocus(final Component component) throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return component.isFocusOwner();
      }
    });
  }

  private void waitSent(final Class<? extends Message> type, final int count) throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return sent(type).size() == count;
      }
    });
  }

  private MouseWheelEvent wheel() {
    return new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false,
        MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1);
  }

  private KeyEvent key(int id, int code, char c) {
    return new KeyEvent(view, id, 0, 0, code, c);
  }

  private MouseEvent mouse(int id, int x, int y, int modifiers, int clicks) {
    // The button is 1 when any modifier is set and 0 otherwise, so the loop in
    // mouseIsForwardedAndAPressTakesFocus sends no button.
    return new MouseEvent(view, id, 0, modifiers, x, y, clicks, false, modifiers == 0 ? 0 : 1);
  }

  /** Dispatches the events into the view on the EDT. */
  private void fire(final AWTEvent... events) throws Exception {
    // invokeAndWait returns only after the view has dispatched every event; with no events it just
    // flushes the EDT.
    edt(new Runnable() {
      public void run() {
        for (AWTEvent event : events) {
          view.dispatchEvent(event);
        }
      }
    });
  }

  /** What the view shows at the point, painted into an image. */
  private static int pixel(final WidgetView view, final int x, final int y) throws Exception {
    return edt(new Callable<Integer>() {
      public Integer call() {
        // The image is the view's size, so x,y must lie inside it; a view of zero width or height
        // makes the BufferedImage constructor throw.
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(),
            BufferedImage.TYPE_INT_ARGB);
        view.paint(image.getGraphics());
        // Untouched pixels of the ARGB image stay 0, which the tests read as nothing painted.
        return image.getRGB(x, y);
      }
    });
  }

  /** Posts a renderer message and waits until the view has handled it, on the EDT too. */
  private void post(final Message message) throws Exception {
    channel.post(message);
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        // The test's listener was added after the view's, so once it holds the message the view
        // has handled it.
        return received.contains(message);
      }
    });
    fire(); // flushes the EDT
  }

  private <T extends Message> List<T> sent(Class<T> type) {
    // Only messages the view sent on the main channel, filtered by type.
    return of(channel.getSentMessages(), type);
  }

  private <T extends Message> T last(Class<T> type) {
    List<T> messages = sent(type);
    // Throws IndexOutOfBoundsException when no message of the type was sent.
    return messages.get(messages.size() - 1);
  }

  private static <T> T edt(Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<T>(task);
    SwingUtilities.invokeAndWait(future);
    // get rethrows a failure of the task wrapped in ExecutionException.
    return future.get();
  }

  private static void edt(Runnable task) throws Exception {
    // A failure inside the task comes back as InvocationTargetException.
    SwingUtilities.invokeAndWait(task);
  }
}
