/*
 * Opens two windows, each onto its own Browser: a JavaFX stage built on the FX thread that
 * Platform.startup launches, and a Swing frame built on the event dispatch thread. Each view is
 * created inside its own toolkit's thread, and the two windows share nothing.
 */
import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.BorderLayout;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows a stand-in Browser in a JavaFX BrowserView and another in a Swing BrowserView. A click
 * moves the page's mark.
 */
public class BrowserViewExample {

  public static void main(String[] args) {
    final Browser fxBrowser = new Browser();
    Platform.startup(new Runnable() {
      @Override
      public void run() {
        Stage stage = new Stage();
        stage.setTitle("JavaFX BrowserView");
        StackPane root = new StackPane(
            new com.teamdev.jxbrowser.chromium.javafx.BrowserView(fxBrowser));
        stage.setScene(new Scene(root, 640, 480));
        stage.show();
      }
    });

    final Browser swingBrowser = new Browser();
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        JFrame frame = new JFrame("Swing BrowserView");
        frame.add(new com.teamdev.jxbrowser.chromium.swing.BrowserView(swingBrowser),
            BorderLayout.CENTER);
        frame.setSize(640, 480);
        // EXIT_ON_CLOSE ends the whole JVM, so closing the Swing frame also takes down the JavaFX
        // stage.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
      }
    });
  }
}
