package welvabex;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class WelvaBexApp extends SingleFrameApplication {
  /**
   * Holds the command-line arguments for other classes to read.
   */
  public static String[] cl_args;

  /**
   * At startup create and show the main frame of the application.
   */
  @Override protected void startup() {
    show(new WelvaBexView(this));
  }

  /**
   * This method is to initialize the specified window by injecting resources.
   * Windows shown in our application come fully initialized from the GUI
   * builder, so this additional configuration is not needed.
   */
  @Override protected void configureWindow(Window root) {
  }

  /**
   * A convenient static getter for the application instance.
   * @return the instance of WelvaBexApp
   */
  public static WelvaBexApp getApplication() {
    return Application.getInstance(WelvaBexApp.class);
  }

  /**
   * Main method launching the application.
   */
  public static void main(String[] args) {
    // Stored before launch, so the arguments are available once startup runs.
    cl_args = args;
    launch(WelvaBexApp.class, args);
  }
}
