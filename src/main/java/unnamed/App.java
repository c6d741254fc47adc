/*
 * Holds the application's shared state and drives startup. The private constructor creates one
 * ResourceLoader and publishes it under four static names. init stores the MIDlet, loads
 * properties into that loader and builds the navigator from the MIDlet's Display. start shows the
 * startup popup through the Splash singleton and an optional welcome image. handleCommand reacts
 * only to the exit command while the Splash state is 1007.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Application glue: resources, startup splash and top-level command handling. */
public final class App {
   /**
    * Created lazily by getInstance; the constructor resets stopped and replaces the static loader.
    */
   private static App instance;
   public static MIDlet midlet;
   public static ResourceLoader resources;
   public static boolean stopped = false;
   private Splash screen;
   public ItemListener background;
   public AppContext navigator;
   public static String locale = "en-US";
   public static boolean enabled = true;
   /**
    * True only during the rest of start once a splash image was found; start clears it before
    * returning.
    */
   public static boolean hasSplash = false;

   private App() {
      stopped = false;
      resources = new ResourceLoader(100);
      // The controller reads the same loader under these names too.
      settings = shared = labels = resources;
   }

   public final void init(MIDlet m, String propsFile, String[] resParams, String[] resParamNames) {
      midlet = m;
      resources.load(propsFile, resParams, resParamNames);
      // Runs after midlet is stored above, since Display.getDisplay takes it.
      this.navigator = AppContext.create(Display.getDisplay(midlet));
   }

   public static App getInstance() {
      if (instance == null) {
         instance = new App();
      }

      return instance;
   }

   public static MIDlet getMidlet() {
      return midlet;
   }

   public final boolean handleCommand(Command cmd) {
      boolean result = false;
      // The Splash singleton is fetched and cached in screen on every call. Any command other than
      // exit under state 1007 returns false, leaving it to the caller.
      switch((this.screen = Splash.getInstance()).state) {
      case 1007:
         if (cmd == Resources.exitCommand) {
            try {
               this.screen.stop();
               String url;
               // An optional NEW_MIDLET_URL property makes the platform open that URL before the
               // MIDlet is destroyed; a null value skips the request.
               if ((url = resources.getString("NEW_MIDLET_URL")) != null) {
                  midlet.platformRequest(url);
               }

               midlet.notifyDestroyed();
               result = true;
            } catch (Exception e) {
               // A failure in any of these steps still reports the command as handled.
               result = true;
            }

            return result;
         }

         break;
      default:
         break;
      }

      return result;
   }

   /**
    * Wires a canvas to the background listener with its select and exit commands and sets the
    * shared background image. The menu command is added only when a menu is given, and an icon
    * only when a key is given.
    */
   public final void setupScreen(BaseCanvas c, CommandMenu m, String iconKey) {
      c.addItem(this.background, Resources.selectCommand);
      c.setItem(this.background, Resources.exitCommand);
      BaseCanvas.setBackground(resources.getImage("/background", false));
      if (m != null) {
         c.addCommand(Resources.menuCommand);
      }

      if (iconKey != null) {
         c.addImage(resources.getImage(iconKey));
      }

   }

   /**
    * Always returns false. The startup popup gets a duration of Integer.MAX_VALUE ms, which at 300
    * ms per tick is about 7.16 million ticks, so it lasts until it is stopped.
    */
   public final boolean start(ItemListener iHandler) {
      this.background = iHandler;
      this.screen = Splash.getInstance();
      BaseCanvas.setScrollArrows(resources.getImage("/downarrow"), resources.getImage("/uparrow"));
      String msg = resources.getString(653);
      resources.clearCache();
      // The splash image is probed with a false second argument first. It is fetched for display
      // only if it exists; otherwise the text message is shown animated in mode 3, with no soft
      // keys.
      if (resources.getImage("/splashscrn", false) != null) {
         Dispatcher.splashShown = true;
         Image logo = resources.getImage("/splashscrn");
         this.screen.showImage(logo, 2147483647L, 200);
         hasSplash = true;
      } else {
         this.screen.showAnimatedText(msg, 2147483647L, 200, 3);
      }

      CommandMenu.setArrowIcons(resources.getImage("/rightarrow"), resources.getImage("/rightdisabled"));
      int wheretofind = resources.getInt("WHERE_TO_FIND_CLIENT", 10);
      Image welcome;
      // Any nonzero WHERE_TO_FIND_CLIENT value, together with an existing /wheretofind image,
      // replaces the popup with a state-1012, mode-0 popup that has a single OK key.
      if (wheretofind != 0 && (welcome = resources.getImage("/wheretofind", false)) != null) {
         this.screen.showImageText(welcome, (String)null, 2147483647L, 1012, 0);
      }

      hasSplash = false;
      return false;
   }

   public static void showSplashScreen() {
      // Only releases the cached splash image; finishStartup calls it once startup is over.
      resources.releaseImage("/splashscrn");
   }

   // Other names the controller (AppContext2) uses.

   /** The resource loader (resources) under the controller's names; set with it. */
   public static ResourceLoader settings;
   public static ResourceLoader shared;
   public static ResourceLoader labels;

   /** Set once the application is shutting down (AppContext2.clearMessages). */
   public static boolean exiting = false;

   /** Set when the first-run setup was skipped; the setup gate in AppContext2.run() reads it. */
   public static boolean setupSkipped = false;

   /** Registers the command handler and shows the splash (start). */
   public final boolean attach(ItemListener handler) {
      return start(handler);
   }

   /** Startup is over: the splash image is dropped from the cache (showSplashScreen). */
   public static void finishStartup() {
      showSplashScreen();
   }
}
