/*
 * Shows a web page rendered by another process on a JavaFX Canvas and sends the user's input back
 * over an IPC channel. A channel listener reacts to page messages: paint messages copy pixels from
 * shared memory into memoryImage, which is then drawn on the JavaFX thread; other messages change
 * the cursor, tooltip, focus, popups and drag state. The mouse, key, scroll and drag handlers and
 * the size and focus listeners are attached by addListeners and detached by removeListeners. These
 * calls follow the parent property, render-view creation and loss, and channel removal. The
 * dragging and dragData fields are shared between the channel listener, MouseHandler and
 * DragHandler.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.sun.glass.ui.Application;
import com.sun.javafx.scene.NodeHelper;
import com.sun.javafx.scene.traversal.Direction;
import com.sun.javafx.stage.WindowHelper;
import com.teamdev.jxbrowser.chromium.KeyFilter;
import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.internal.DragAndDropData;
import com.teamdev.jxbrowser.chromium.internal.MacShortcutSupport;
import com.teamdev.jxbrowser.chromium.internal.SharedMemory;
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
import com.teamdev.jxbrowser.chromium.internal.ipc.message.SetBoundsMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.UnfocusMessage;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.transform.Affine;

import javax.swing.SwingUtilities;

/**
 * This view is designed for rendering browser view as JavaFX application node.
 */
public class WidgetView extends Canvas {

    /**
     * Process-wide IPC object. ipcChannelListener watches it for removal of this view's channel
     * until dispose is called.
     */
    private final IPC ipc;
    /**
     * Per-view channel. Page messages arrive on it, and it carries every forwarded input, bounds
     * and focus message.
     */
    private final Channel channel;

    /**
     * Converts a JavaFX KeyCode into the native key code put into ForwardKeyboardMessage.
     */
    private final KeyCodes keyCodes;

    /**
     * Holds the pixels of the latest paint. Its visible flag also records whether the input
     * handlers are attached, because addListeners tests it and removeListeners clears it.
     */
    private final MemoryImage memoryImage;

    private final IPCChannelListener ipcChannelListener;

    /**
     * Two instances of the same listener; each one sends the full current width and height,
     * whichever property changed.
     */
    private final SizeListener widthListener;
    private final SizeListener heightListener;
    private final FocusListener focusListener;

    private final MouseHandler mouseHandler;

    private final KeyHandler keyHandler;

    private final ScrollHandler scrollHandler;

    private final DragHandler dragHandler;

    /**
     * Created later by a runnable posted to the JavaFX thread, so it is null until that runnable
     * has run.
     */
    private Tooltip tooltip;
    /**
     * When set and filter returns true for an event, KeyHandler does not forward that event.
     */
    private KeyFilter<KeyEvent> keyFilter;

    /**
     * Becomes true when the page reports OnStartDragging and false on DRAG_DONE. While it is true,
     * MouseHandler turns mouse drags into a JavaFX drag-and-drop.
     */
    private boolean dragging;
    /**
     * Filled from OnStartDragging for drags leaving the page, or from the Dragboard on
     * DRAG_ENTERED for drags coming in.
     */
    private DragAndDropData dragData;

    /**
     * While true, KeyHandler drops KEY_TYPED events whose character is Enter.
     */
    private boolean ready;

    /**
     * Gets every KEY_PRESSED event after forwarding; null disables it.
     */
    private MacShortcutSupport<KeyEvent> macShortcutSupport;

    /**
     * Registers the channel and parent listeners at once. The input handlers and property
     * listeners are attached only later, by addListeners.
     */
    protected WidgetView(IPC ipc, Channel channel) {
        this.ipc = ipc;
        this.channel = channel;

        this.memoryImage = new MemoryImage();
        this.keyCodes = KeyCodesFactory.create();

        this.ipcChannelListener = new IPCListener();

        // Focus traversal lets the canvas take keyboard focus. This mouse-pressed handler stays
        // installed even while the other handlers are detached. Once FocusListener is attached,
        // the focus change it causes sends a FocusMessage.
        this.setFocusTraversable(true);
        this.setOnMousePressed(new EventHandler<MouseEvent>() {
            public final void handle(MouseEvent mouseEvent) {
                requestFocus();
            }
        });

        this.widthListener = new SizeListener();
        this.heightListener = new SizeListener();
        this.focusListener = new FocusListener();

        this.mouseHandler = new MouseHandler();
        this.keyHandler = new KeyHandler();
        this.scrollHandler = new ScrollHandler();
        this.dragHandler = new DragHandler();

        // Tooltip is a JavaFX control, so it is built on the JavaFX thread. setToolTipText posts
        // later runnables to the same FIFO queue, so they run after this one.
        Platform.runLater(new Runnable() {
            public final void run() {
                tooltip = new Tooltip();
            }
        });

        // Paired with the removal in dispose.
        getIPC().addIPCChannelListener(ipcChannelListener);
        // UI work is posted to the JavaFX thread, while dragData and dragging are written directly
        // on the thread that delivers the message.
        getChannel().addChannelListener(new ChannelListener() {
            public final void onMessageReceived(Message message) {
                final MessageType type;

                if ((type = message.getType()) == MessageType.OnPaint) {
                    final OnPaintMessage paintMessage = (OnPaintMessage) message;

                    final long pid = paintMessage.getPid();
                    final long sharedMemoryHandle = paintMessage.getSharedMemoryHandle();
                    final int sharedMemoryCapacity = paintMessage.getSharedMemoryCapacity();

                    final int clientWidth = paintMessage.getClientWidth();
                    final int clientHeight = paintMessage.getClientHeight();

                    final int rectX = paintMessage.getRectX();
                    final int rectY = paintMessage.getRectY();

                    final int rectWidth = paintMessage.getRectWidth();
                    final int rectHeight = paintMessage.getRectHeight();

                    final Rectangle rectangle = new Rectangle(rectX, rectY, rectWidth, rectHeight);
                    final Dimension dimension = new Dimension(clientWidth, clientHeight);
                    final String memoryFilePath = paintMessage.getMemoryFilePath();
                    final double deviceScaleFactor = paintMessage.getDeviceScaleFactor();

                    // Describes the producer's shared memory block by process id, handle,
                    // capacity, client size, file path and scale factor.
                    final SharedMemory memory = new SharedMemory(pid, sharedMemoryHandle,
                            sharedMemoryCapacity,
                            dimension,
                            memoryFilePath,
                            deviceScaleFactor);

                    // The dirty rectangle is copied now, on the delivering thread. The posted
                    // runnable draws whatever memoryImage holds when it runs.
                    memoryImage.resetMemory(memory);
                    memoryImage.updatePixels(rectangle);

                    // Drawing is skipped while the image is hidden (listeners detached) or not yet
                    // initialized.
                    Platform.runLater(new Runnable() {
                        public final void run() {
                            if (memoryImage.isVisible() && memoryImage.isInitialized()) {
                                final int width = memoryImage.getWidth();
                                final int height = memoryImage.getHeight();

                                final GraphicsContext context = getGraphicsContext2D();

                                // Don't forget that we need to consider current render view scale
                                final double scale = 1 / memoryImage.getDeviceScaleFactor();

                                // Only the two scale entries are replaced; translation and shear
                                // in the current transform are kept.
                                final Affine transform = context.getTransform();
                                transform.setMxx(scale);
                                transform.setMyy(scale);

                                context.setTransform(transform);
                                // The whole image is drawn from the origin, not only the dirty
                                // rectangle.
                                context.drawImage(memoryImage.getImage(), 0d, 0d, width, height);
                            }
                        }
                    });
                } else if (type == MessageType.OnCursorChange) {
                    final OnCursorChangeMessage cursorMessage = (OnCursorChangeMessage) message;

                    final int cursorType = cursorMessage.getCursorType();

                    final byte[] pixels = cursorMessage.getPixels();

                    final int width = cursorMessage.getWidth();
                    final int height = cursorMessage.getHeight();

                    Platform.runLater(new Runnable() {
                        public final void run() {
                            // CursorType turns the page's cursor type and pixel data into a JavaFX
                            // cursor.
                            setCursor(CursorType.toJavaCursor(cursorType, pixels, width, height));
                        }
                    });
                } else if (type == MessageType.OnRenderViewGone) {
                    // While no render view exists, input and size listeners stay detached and
                    // painting stops; OnRenderViewCreated attaches them again. Both run on the
                    // JavaFX thread, as the parent listener does.
                    Platform.runLater(new Runnable() {
                        public final void run() {
                            removeListeners();
                        }
                    });
                } else if (type == MessageType.OnRenderViewCreated) {
                    Platform.runLater(new Runnable() {
                        public final void run() {
                            addListeners();
                        }
                    });
                } else if (type == MessageType.OnTakeFocus) {
                    final OnTakeFocusMessage focusMessage = (OnTakeFocusMessage) message;

                    // A reverse request moves focus to the previous JavaFX node, otherwise to the
                    // next one, so focus leaves the page.
                    final Direction direction = focusMessage.isReverse() ?
                            Direction.PREVIOUS : Direction.NEXT;

                    Application.invokeLater(new Runnable() {
                        public final void run() {
                            NodeHelper.traverse(WidgetView.this, direction);
                        }
                    });
                } else if (type == MessageType.OnTooltipChange) {
                    final OnTooltipChangeMessage tooltipMessage =
                            (OnTooltipChangeMessage) message;

                    final String tooltipText = tooltipMessage.getTooltipText();

                    // Null or empty text removes the tooltip. setToolTipText then posts the work
                    // on to the JavaFX thread, so the change passes through the Swing event thread
                    // first.
                    SwingUtilities.invokeLater(new Runnable() {
                        public final void run() {
                            if (tooltipText != null && tooltipText.length() > 0) {
                                setToolTipText(tooltipText);
                            } else {
                                setToolTipText(null);
                            }
                        }
                    });
                } else if (type == MessageType.OnStartDragging) {
                    // A drag started inside the page. The next DRAG_DETECTED seen by MouseHandler
                    // starts a JavaFX drag carrying this data.
                    final OnStartDraggingMessage dragMessage = (OnStartDraggingMessage) message;

                    dragData = new DragAndDropData(
                            dragMessage.getURL(),
                            dragMessage.getURLTitle(),
                            dragMessage.getText(),
                            dragMessage.getHTML(),
                            dragMessage.getHTMLBaseURL());

                    dragging = true;
                } else if (type == MessageType.OnShowPopupWidget) {
                    final OnShowPopupWidgetMessage popupMessage =
                            (OnShowPopupWidgetMessage) message;

                    final int channelId = popupMessage.getChannelId();

                    final Rectangle popupBounds = popupMessage.getPopupBounds();

                    // Create and show new popup view.
                    final PopupView popupView = new PopupView(WidgetView.this, channelId, popupBounds);

                    // One-shot handler: the first scroll over this view disposes the popup and
                    // removes itself. It is separate from scrollHandler, so that scroll is still
                    // forwarded when scrollHandler is attached.
                    addEventHandler(ScrollEvent.SCROLL, new EventHandler<ScrollEvent>() {
                        public final void handle(ScrollEvent event) {
                            removeEventHandler(ScrollEvent.SCROLL, this);
                            popupView.dispose();
                        }
                    });

                    popupView.show();
                } else if (type == MessageType.OnGetParentForWindowlessPlugin) {
                    final OnGetParentForWindowlessPluginMessage parentMessage =
                            (OnGetParentForWindowlessPluginMessage) message;

                    // getNativeHandle blocks until the JavaFX thread has looked up the handle; the
                    // reply goes back with the same message object.
                    parentMessage.setHandle(getNativeHandle());

                    getChannel().send(parentMessage);
                }
            }
        });

        // Attaches handlers when the view gets a parent and detaches them when it is removed from
        // one.
        parentProperty().addListener(new ChangeListener<Parent>() {
            public void changed(ObservableValue<? extends Parent> observableValue,
                                Parent oldParent, Parent newParent) {
                if (getParent() != null) {
                    addListeners();
                } else {
                    removeListeners();
                }
            }
        });
    }

    /**
     * Set from outside; it only changes how KeyHandler treats typed Enter.
     */
    final void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isResizable() {
        // Marks the canvas as resizable so parent layouts size it through resize instead of
        // leaving it at a fixed size.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public double maxWidth(double height) {
        // No upper bound, so a layout may stretch the view to fill all available space.
        return Double.MAX_VALUE;
    }

    /**
     * {@inheritDoc}
     */
    public double maxHeight(double width) {
        return Double.MAX_VALUE;
    }

    /**
     * {@inheritDoc}
     */
    public double prefWidth(double height) {
        // The view asks for no space of its own; its size comes from the layout.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public double prefHeight(double width) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void resize(double width, double height) {
        // Changing width or height fires the SizeListeners once attached, which send a
        // SetBoundsMessage with the new size.
        this.setWidth(width);
        this.setHeight(height);
    }

    /**
     * Returns rendered image to paint.
     */
    public Image getImage() {
        return memoryImage.getImage();
    }

    /**
     * Returns device scale factor of the rendered image.
     */
    public double getDeviceScaleFactor() {
        return memoryImage.getDeviceScaleFactor();
    }

    public void setKeyFilter(KeyFilter<KeyEvent> keyFilter) {
        this.keyFilter = keyFilter;
    }

    protected void setMacShortcutSupport(MacShortcutSupport<KeyEvent> macShortcutSupport) {
        this.macShortcutSupport = macShortcutSupport;
    }

    /**
     * Returns native handle assigned to '{@code this}' {@link WidgetView}.
     */
    public long getNativeHandle() {
        // The caller blocks until the JavaFX thread has run the lookup; the latch is counted down
        // in finally, so failures also release it.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicLong handle = new AtomicLong(0);

        Platform.runLater(new Runnable() {
            public final void run() {
                try {
                    // Reflection path: window peer, then its platform window, then that object's
                    // native handle.
                    final Object peer = WindowHelper.getPeer(getScene().getWindow());

                    // getDeclaredMethod finds only methods declared on the peer's own class;
                    // setAccessible allows calling one that is not public.
                    final Method getPlatformWindowMethod = peer.getClass()
                            .getDeclaredMethod("getPlatformWindow");

                    getPlatformWindowMethod.setAccessible(true);

                    final Object platformWindow = getPlatformWindowMethod.invoke(peer);

                    Method getNativeHandleMethod = platformWindow.getClass().getMethod("getNativeHandle");
                    getNativeHandleMethod.setAccessible(true);

                    final Object nativeHandle = getNativeHandleMethod.invoke(platformWindow);

                    // A result that is not a Long throws ClassCastException, which is caught below
                    // and leaves the handle at 0.
                    handle.set((Long) nativeHandle);
                } catch (Throwable throwable) {
                    // Every failure is logged and the method returns 0.
                    LoggerProvider.getIPCLogger().log(Level.WARNING,
                            "Failed to get native window handle.");
                } finally {
                    latch.countDown();
                }
            }
        });

        try {
            // If the waiting thread is interrupted, it returns the current value, which is 0 when
            // the lookup has not finished.
            latch.await();
        } catch (InterruptedException ignored) {
        }

        return handle.get();
    }

    public void setToolTipText(final String text) {
        Platform.runLater(new Runnable() {
            public final void run() {
                // Non-null text updates and installs the shared tooltip; null uninstalls it.
                if (text != null) {
                    tooltip.setText(text);

                    Tooltip.install(WidgetView.this, tooltip);
                } else {
                    Tooltip.uninstall(WidgetView.this, tooltip);
                }
            }
        });
    }

    protected void dispose() {
        // Stops watching for channel removal; the channel listener and input handlers are not
        // touched here.
        getIPC().removeIPCChannelListener(ipcChannelListener);
    }

    final void removeListeners() {
        // Hiding the image stops paint runnables from drawing. JavaFX ignores the removal of a
        // listener or handler that is not registered, so calling this twice does nothing more.
        memoryImage.setVisible(false);

        widthProperty().removeListener(widthListener);
        heightProperty().removeListener(heightListener);
        focusedProperty().removeListener(focusListener);

        removeEventHandler(MouseEvent.ANY, mouseHandler);
        removeEventHandler(KeyEvent.ANY, keyHandler);
        removeEventHandler(ScrollEvent.ANY, scrollHandler);
        removeEventHandler(DragEvent.ANY, dragHandler);
    }

    final void addListeners() {
        // The visibility test keeps handlers from being added twice when a parent change and
        // OnRenderViewCreated both call this.
        if (!memoryImage.isVisible()) {
            memoryImage.setVisible(true);

            widthProperty().addListener(widthListener);
            heightProperty().addListener(heightListener);
            focusedProperty().addListener(focusListener);

            addEventHandler(MouseEvent.ANY, mouseHandler);
            addEventHandler(KeyEvent.ANY, keyHandler);
            addEventHandler(ScrollEvent.ANY, scrollHandler);
            addEventHandler(DragEvent.ANY, dragHandler);
        }
    }

    public IPC getIPC() {
        return ipc;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Screen coordinates become the global position and local ones the widget position, all
     * truncated to int.
     */
    public void forwardMouseWheelEvent(final ScrollEvent event) {
        final int globalX = (int) event.getScreenX();
        final int globalY = (int) event.getScreenY();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int xAbsolute = (int) event.getX();
        final int yAbsolute = (int) event.getY();

        // Scroll amount in rows; rotation keeps only the direction.
        final int scrollAmount = (int) (event.getDeltaY() / 40.0 * 3.0);
        final int rotation = scrollAmount > 0 ? 1 : -1;
        final long timeStamp = 0;
        final int modifiersEx = FXUtil.getModifiers(event);
        // The Shift state is sent in the natural field.
        final boolean natural = event.isShiftDown();

        channel.send(new ForwardMouseWheelMessage(
                MessageUIDGenerator.generate(), x, y, xAbsolute, yAbsolute, globalX, globalY, 0,
                rotation, scrollAmount, timeStamp,
                modifiersEx, natural, 0x21));
    }

    /**
     * Local coordinates are sent as x and y and again in the later pair; screen coordinates are
     * the absolute pair.
     */
    public void forwardMouseEvent(MouseEvent event) {
        final int nativeEventType = FXUtil.getNativeEventType(event);

        final int x = (int) event.getX();
        final int y = (int) event.getY();

        final int xAbsolute = (int) event.getScreenX();
        final int yAbsolute = (int) event.getScreenY();

        final int button;

        final MouseButton mouseButton = event.getButton();
        // Primary, middle and secondary map to their MouseButtonType values; any other button,
        // including none, maps to NOBUTTON.
        if (mouseButton.compareTo(MouseButton.PRIMARY) == 0) {
            button = MouseButtonType.PRIMARY.getValue();
        } else if (mouseButton.compareTo(MouseButton.MIDDLE) == 0) {
            button = MouseButtonType.MIDDLE.getValue();
        } else if (mouseButton.compareTo(MouseButton.SECONDARY) == 0) {
            button = MouseButtonType.SECONDARY.getValue();
        } else {
            button = MouseButtonType.NOBUTTON.getValue();
        }

        final int clickCount = event.getClickCount();
        // Wall-clock milliseconds, unlike the zero timestamps of wheel and key messages.
        final long timeStamp = new Date().getTime();
        final int modifiersEx = FXUtil.getModifiers(event);

        channel.send(new ForwardMouseMessage(
                MessageUIDGenerator.generate(),
                nativeEventType,
                x, y, xAbsolute, yAbsolute, x, y, button,
                clickCount, timeStamp, modifiersEx));
    }

    public void forwardKeyEvent(KeyEvent event) {
        final int nativeEventType = FXUtil.getNativeEventType(event);
        final String typed = event.getCharacter();
        // Pressed and released events have an empty character string in JavaFX, so they send 0.
        final char unicodeChar = typed.isEmpty() ? 0 : typed.charAt(0);
        final long timeStamp = 0;
        final int modifiers = FXUtil.getModifiers(event);

        final KeyCode keyCode = event.getCode();
        final int nativeKeyCode = keyCodes.toNativeKeyCode(keyCode);

        // Only the Enter key code is flagged as a system key.
        final boolean isSystemKey = event.getCode() == KeyCode.ENTER;

        channel.send(new ForwardKeyboardMessage(MessageUIDGenerator.generate(),
                nativeEventType, nativeKeyCode, isSystemKey, unicodeChar, timeStamp, modifiers));
    }

    public void setBounds(Rectangle bounds) {
        // Once the channel is closed, bounds changes are dropped silently; focus and unfocus below
        // behave the same way.
        if (!channel.isClosed()) {
            channel.send(new SetBoundsMessage(MessageUIDGenerator.generate(), bounds));
        }
    }

    public void focus() {
        if (!channel.isClosed()) {
            channel.send(new FocusMessage(MessageUIDGenerator.generate()));
        }
    }

    public void unfocus() {
        if (!channel.isClosed()) {
            channel.send(new UnfocusMessage(MessageUIDGenerator.generate()));
        }
    }

    /**
     * Turns JavaFX drag events over this view into page drag messages: enter, over, leave, then
     * drop and end. The entered flag tracks whether the pointer is inside the view, and finished
     * keeps a drop from being reported twice in one drag.
     */
    final class DragHandler implements EventHandler<DragEvent> {

        private WidgetView owner;
        private boolean finished;
        private boolean entered;

        private DragHandler() {
            super();

            this.owner = WidgetView.this;
        }

        /**
         * A drop is sent only when the pointer is inside the view. The end message is always sent,
         * with the operation's ordinal.
         */
        private void finishDrag(Point2D screen, Point2D local, boolean entered, DragAndDropData data) {
            final int x = (int) local.getX();
            final int y = (int) local.getY();
            final int globalX = (int) screen.getX();
            final int globalY = (int) screen.getY();
            final DragTargetMessage.WebDragOperation operation =
                    DragTargetMessage.WebDragOperation.WebDragOperationEvery;

            if (entered) {
                owner.getChannel().send(new DragTargetMessage(MessageUIDGenerator.generate(),
                        DragTargetMessage.Flag.DragTargetDrop, x, y, globalX, globalY,
                        operation, 0, data.getURL(), data.getURLTitle(), data.getText(),
                        data.getHTML(), data.getHTMLBaseURL()));
            }

            owner.getChannel().send(new DragEndedMessage(
                    MessageUIDGenerator.generate(), x, y, globalX, globalY, operation.ordinal()));
        }

        private Point2D screenPosition(DragEvent event) {
            return new Point2D(event.getScreenX(), event.getScreenY());
        }

        private Point2D localPosition(DragEvent event) {
            return new Point2D(event.getX(), event.getY());
        }

        public final void handle(DragEvent event) {
            if (event.getEventType().equals(DragEvent.DRAG_ENTERED)) {
                final Dragboard dragboard = event.getDragboard();

                // Formats missing from the Dragboard stay empty strings; the URL title and HTML
                // base URL are always empty for drags coming from outside.
                String uri = "";
                String html = "";
                String text = "";

                if (dragboard.hasUrl()) {
                    uri = dragboard.getUrl();
                }
                if (dragboard.hasString()) {
                    text = dragboard.getString();
                }
                if (dragboard.hasHtml()) {
                    html = dragboard.getHtml();
                }

                owner.dragData = new DragAndDropData(uri, "", text, html, "");

                final Point2D screen = screenPosition(event);
                final Point2D local = localPosition(event);

                final DragAndDropData data = owner.dragData;

                final int x = (int) local.getX();
                final int y = (int) local.getY();
                final int globalX = (int) screen.getX();
                final int globalY = (int) screen.getY();
                final DragTargetMessage.WebDragOperation operation =
                        DragTargetMessage.WebDragOperation.WebDragOperationEvery;

                owner.getChannel().send(new DragTargetMessage(MessageUIDGenerator.generate(),
                        DragTargetMessage.Flag.DragTargetDragEnter, x, y, globalX, globalY,
                        operation, 0, data.getURL(), data.getURLTitle(), data.getText(),
                        data.getHTML(), data.getHTMLBaseURL()));

                // Resets finished so a new drag can be completed even after a previous drop.
                entered = true;
                finished = false;
            } else if (event.getEventType().equals(DragEvent.DRAG_OVER)) {
                if (!finished) {
                    // Accepts whatever mode the source offers, so JavaFX allows a drop on this
                    // view.
                    event.acceptTransferModes(event.getTransferMode());

                    final Point2D screen = screenPosition(event);
                    final Point2D local = localPosition(event);

                    final DragAndDropData data = owner.dragData;

                    if (entered) {
                        final int x = (int) local.getX();
                        final int y = (int) local.getY();
                        final int globalX = (int) screen.getX();
                        final int globalY = (int) screen.getY();
                        final DragTargetMessage.WebDragOperation operation =
                                DragTargetMessage.WebDragOperation.WebDragOperationEvery;

                        owner.getChannel().send(new DragTargetMessage(MessageUIDGenerator.generate(),
                                DragTargetMessage.Flag.DragTargetDragOver, x, y, globalX, globalY,
                                operation, 0, data.getURL(), data.getURLTitle(), data.getText(),
                                data.getHTML(), data.getHTMLBaseURL()));
                    }
                }
            } else if (event.getEventType().equals(DragEvent.DRAG_EXITED)) {
                if (!finished) {
                    final DragAndDropData data = owner.dragData;

                    if (entered) {
                        owner.getChannel().send(new DragTargetMessage(MessageUIDGenerator.generate(),
                                DragTargetMessage.Flag.DragTargetDragLeave, 0, 0, 0, 0,
                                DragTargetMessage.WebDragOperation.WebDragOperationNone, 0,
                                data.getURL(), data.getURLTitle(), data.getText(),
                                data.getHTML(), data.getHTMLBaseURL()));
                    }
                }

                // Cleared even after finishing, so a later DRAG_DONE sends no drop message.
                entered = false;
            } else if (event.getEventType().equals(DragEvent.DRAG_DONE)) {
                // DRAG_DONE reaches the drag source. It finishes the drag only if DRAG_DROPPED has
                // not already done so, then ends the page-side drag state.
                if (!finished) {
                    finishDrag(screenPosition(event), localPosition(event), entered, owner.dragData);
                    finished = true;
                }

                owner.dragging = false;
            } else if (event.getEventType().equals(DragEvent.DRAG_DROPPED)) {
                // A drop on this view always finishes the drag; the flag stops the later DRAG_DONE
                // from repeating the messages.
                finishDrag(screenPosition(event), localPosition(event), entered, owner.dragData);
                finished = true;
            }
        }
    }

    /**
     * Forwards every scroll event as a wheel message.
     */
    final class ScrollHandler implements EventHandler<ScrollEvent> {

        private WidgetView owner;

        private ScrollHandler() {
            super();

            this.owner = WidgetView.this;
        }

        public final void handle(ScrollEvent event) {
            owner.forwardMouseWheelEvent(event);
        }
    }

    /**
     * Decides which key events reach the page. Tab is consumed so the scene does not move focus on
     * its own; focus leaves the page when it sends OnTakeFocus.
     */
    final class KeyHandler implements EventHandler<KeyEvent> {

        private WidgetView owner;
        private WeakReference<KeyEvent> previousEvent;

        private KeyHandler() {
            super();

            this.owner = WidgetView.this;

            previousEvent = new WeakReference<KeyEvent>(null);
        }

        public final void handle(KeyEvent event) {
            // Consume TAB key events.
            if (event.getCode() == KeyCode.TAB) {
                event.consume();
            }

            final String typed = event.getCharacter();
            final char character = typed.isEmpty() ? 0 : typed.charAt(0);

            // Character code 13 is a carriage return, which a typed Enter produces.
            final boolean enter = character == 13;

            final boolean forward;

            if (event.getEventType().equals(KeyEvent.KEY_TYPED) && enter && owner.ready) {
                forward = false;
            } else {
                final KeyEvent lastEvent = previousEvent.get();

                // A typed Tab is forwarded only if the event just before it was a Tab KEY_PRESSED
                // seen by this handler; otherwise it is dropped.
                final boolean previousWasTabKey = lastEvent != null &&
                        lastEvent.getEventType().equals(KeyEvent.KEY_PRESSED) && lastEvent.getCode() == KeyCode.TAB;

                final boolean typedTab = "\t".equals(event.getCharacter()) &&
                        event.getEventType().equals(KeyEvent.KEY_TYPED);

                if (!typedTab || previousWasTabKey) {
                    // With no filter every event passes; a filter returning true blocks the event.
                    forward = owner.keyFilter == null || !owner.keyFilter.filter(event);
                } else {
                    forward = false;
                }
            }

            if (forward) {
                owner.forwardKeyEvent(event);
            }
            // A weak reference lets the previous event be collected instead of being kept alive by
            // this handler.
            previousEvent = new WeakReference<KeyEvent>(event);

            // Shortcut support sees every KEY_PRESSED, whether or not it was forwarded.
            if (owner.macShortcutSupport != null) {
                if (event.getEventType().equals(KeyEvent.KEY_PRESSED)) {
                    owner.macShortcutSupport.handleKeyPress(event);
                }
            }
        }
    }

    /**
     * Forwards mouse events, except that a DRAG_DETECTED arriving while the page is dragging
     * starts a JavaFX COPY drag instead.
     */
    final class MouseHandler implements EventHandler<MouseEvent> {

        private WidgetView owner;

        private MouseHandler() {
            super();

            this.owner = WidgetView.this;
        }

        public final void handle(MouseEvent event) {
            if (event.getEventType().equals(MouseEvent.MOUSE_DRAGGED)) {
                // JavaFX sends DRAG_DETECTED only when drag detection is on, so it is on only
                // while the page reports a drag.
                event.setDragDetect(owner.dragging);
            }

            if (owner.dragging && event.getEventType().equals(MouseEvent.DRAG_DETECTED)) {
                // Create Dragboard and its content.
                final Dragboard dragboard = owner.startDragAndDrop(TransferMode.COPY);

                // Copies the page's URL, text and HTML into the Dragboard for the target
                // application.
                final Map<DataFormat, Object> map = new HashMap<DataFormat, Object>();
                map.put(DataFormat.URL, owner.dragData.getURL());
                map.put(DataFormat.PLAIN_TEXT, owner.dragData.getText());
                map.put(DataFormat.HTML, owner.dragData.getHTML());

                dragboard.setContent(map);
            } else {
                // DRAG_DETECTED while not dragging is forwarded like any other mouse event.
                owner.forwardMouseEvent(event);
            }
        }
    }

    final class FocusListener implements ChangeListener<Boolean> {

        private WidgetView owner;

        private FocusListener() {
            super();

            this.owner = WidgetView.this;
        }

        /**
         * Reads the current focus state rather than newValue and sends focus or unfocus to the
         * page.
         */
        public final void changed(ObservableValue<? extends Boolean> observableValue,
                                  Boolean oldValue, Boolean newValue) {
            if (owner.isFocused()) {
                owner.focus();
            } else {
                owner.unfocus();
            }
        }
    }

    final class SizeListener implements ChangeListener<Number> {

        private WidgetView owner;

        private SizeListener() {
            super();

            this.owner = WidgetView.this;
        }

        /**
         * Sizes are truncated and a zero size is skipped: 300.7 x 200.2 sends a 300 x 200
         * rectangle at 0,0, while 300.7 x 0 sends nothing.
         */
        public final void changed(ObservableValue<? extends Number> observableValue,
                                  Number oldValue, Number newValue) {
            final int width = (int) owner.getWidth();
            final int height = (int) owner.getHeight();

            if (width > 0 && height > 0) {
                owner.setBounds(new Rectangle(width, height));
            }
        }
    }

    /**
     * Detaches the handlers when the IPC layer removes a channel whose id and type both match this
     * view's channel.
     */
    final class IPCListener extends IPCChannelAdapter {

        private WidgetView owner;

        private IPCListener() {
            super();

            this.owner = WidgetView.this;
        }

        public final void onChannelRemoved(Channel channel) {
            final Channel ownChannel = owner.getChannel();
            final boolean equalChannels = channel.getChannelId() == ownChannel.getChannelId();
            if (equalChannels && channel.getType() == ownChannel.getType()) {
                // The detach is posted to the JavaFX thread, because the handlers and properties
                // belong to the scene graph.
                Platform.runLater(new Runnable() {
                    public final void run() {
                        owner.removeListeners();
                    }
                });
            }
        }
    }
}
