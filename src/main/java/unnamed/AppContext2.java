package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Application controller: holds the UI and session state, runs the startup sequence on its own
 * thread, and receives commands from the shared CommandMenu and the account grid.
 */
public final class AppContext2 implements Runnable, ItemListener, ResourceHolder, ItemHandler, ItemObserver {
    private static final String RECORD_STORE_IM_ARCHIVE = "TS_IM_ARCHIVE";
    private static final String IM_HEADER_IMAGE = "/im_header";
   public boolean active = false;
   private boolean busy2 = false;
   private boolean started = false;
   public Contact currentContact = null;
   public String statusText = null;
   public String pendingText = null;
   public boolean alertsEnabled = true;
   public int selectedIndex = 0;
   public static App app;
   private ItemMenuScreen mainMenu;
   private ItemMenuScreen settingsScreen;
   private ItemMenuScreen chatMenu;
   public static String[] accountNames = null;
   public static String lastError = null;
   private TextBox inputBox;
   private ImageListMenu quickTextList;
    private Object aboutView;
   private ItemMenuScreen alertForm;
   private InputField dialog;
    private Object activePanel;
    private MessagePanel infoView;
   private ImageListMenu contactList;
    private Object helpView2;
   private CommandMenu accounts;
    private Object toolbar;
    private Object statusBar;
   private MessagePanel messagePanel;
   public ImageListMenu choiceList;
    public ImageListMenu contactsList;
   public ImageListMenu archiveList;
   public Vector contactItems = null;
   /**
    * Fixed once, when the class is loaded, at 40% of BaseCanvas.height. The multiply comes before
    * the integer divide, so a height of 320 gives 128.
    */
    public static final int panelHeight;
   public int caretPosition = 0;
   private GridPickerCanvas smileyGrid;
    private Object infoPanel;
   private CheckableItem oviItem;
   private InputField greetingInput;
   private InputField awayMessageInput;
   private InputField errorLog;
   private InputField groupNameInput;
   private InputField emailInput;
   private InputField phoneInput;
   private CheckableItem signatureItem;
   private CheckableItem rosterItem;
   private ItemMenuScreen backScreen;
   private ImageListMenu galleryList;
   private TextBox messageBox;
   public GridPickerCanvas baseScreen;
   public static ArrowBar appLabels;
    public static ChatEntry statusInfo;
   public static int pendingCount = 0;
   public boolean needsRefresh = true;
   private ItemMenuScreen accountMenu;
   private CheckableItem activeDialog;
    private Object statusPanel;
   private CheckableItem vibrateItem;
   public MessagePanel messageView;
   public MenuCommand lastCommand;
   public byte[] avatarBytes;
   private InputField inputField2;
   public CheckableItem autoLogin;
   public CheckableItem cancelIcon;
    public Object viewPanel;
   public CheckableItem bannerItem;
   private String[] contactNames = null;
   private static ListItem2 fontCache;
   private static ListItem2 bigFont;
   private String[] groupNames = null;
   private static ListItem2 oviDomainChoice;
   private String[] hintTexts = null;
   public byte[] avatarData = null;
   private String[] errorTexts = null;
   private static ListItem2 defaultStore;
   private InputField bannerPanel;
   private ImageListMenu backActionList;
   public static int activeSlot = 0;
   private static byte[] msnDomainIndexes;
   private static byte[] gtaDomainIndexes;
   private static byte[] oviDomainIndexes;
   private InputField customInput;
   private ListItem2 defaultField;
   private InputField pendingInput = null;
    public CheckableItem checkItem;
   private static AppContext2 instance = null;
   public ContactListScreen chatList;
    public ResourceLoader images;
   public ContactGroups contactStore;
   private Thread workerThread;
   public AppContext navigator;
   public ResourceLoader stringTable;
   public ConversationStore activeSession;
    public ConversationStore avatarCache;
   public Form mainForm;
   public TextField inputField;
   public ImageListMenu resultList;
   public ConversationItem chatView;
   private HeaderView notifier;
   public Splash alertManager;
   private CameraView avatarAlert;
   private MessagePanel imageForm;
   private MessagePanel pendingView;
    private MessagePanel helpView;
   private InputField avatarPanel;
    private ImageListMenu optionsMenu;
   private ItemMenuScreen avatarScreen;
   private byte[] cachedIcon;
   private MessagePanel errorPanel;
   public Contact currentAccount;
   public boolean initialized;
   public MessengerService messageService;
   public MessageDispatcher messageSender;
   private boolean dataLoaded = false;
   public boolean pushRegistered = false;
   private Vector contacts;
   private Vector accounts2;
   public static boolean ignoreErrors = false;
   public static boolean soundEnabled = true;
   public static boolean vibrateEnabled = false;
   public static boolean autoConnect = true;
   public static String msisdn = null;
   public static boolean fullScreen = true;
   public static int lastKeyCode = 0;
   public static byte defaultStatus = 101;
   public static String smsAddress;
   public static boolean busy = false;
   public boolean showOffline = true;
   private CommandMenu commandMenu;
    private Message2 historyLoader;
   private ImageListMenu helpList;
    private ItemMenuScreen aboutForm;
   private ItemMenuScreen statusForm;
   private InputField statusField;
   private CheckableItem busyItem;
   private ItemMenuScreen loginForm;
   private InputField aliasInput;
   private ItemMenuScreen aboutScreen;
   private InputField aboutInput;
   private InputField replyInput;
   public Messenger messenger;
   public static boolean exitRequested = false;
   private ItemMenuScreen backForm = null;
   private InputField avatarField = null;
   private InputField addressItem = null;
   private boolean avatarLoaded = false;
   public String imageTitle;
   private ListItem avatarGallery = null;
   private CameraView searchScreen = null;
   public boolean dirty = false;
   private Image cachedImage = null;
   private byte[] cachedBytes = null;
   private MessagePanel pendingPhotoView;
   public String currentLabel = null;
   public boolean allowAutoSave;
   private AppContext2 commandDispatcher;
   public static String imsi = null;
   public static String imei = null;
   public static String deviceModel = null;
   private String pendingName;
   private boolean configured;
   public boolean closing = false;
   private Vector eventQueue;
   private String lastLoginName;
   public Object currentTarget;
   public ItemMenuScreen cacheForm;
   private CheckableItem appIcon;
   private CheckableItem closeButton;
   private CheckableItem friendToggleC;
   private CheckableItem alertCheck;
   public boolean handling = false;
   public int scrollIndex = 0;
   public Vector queueE = new Vector<>();
   /** The gallery's picture icons (one per file of imageLabels / queueE, by index). */
   public Vector avatarImages = new Vector();
   public Vector imageLabels = new Vector<>();
   public Vector receivedMessages = new Vector<>();
   public String currentImageName = null;
   public Image bannerImage;
   public static String defaultImageName = null;
   private ListItem chatSession = null;
   public Vector chatSessions = new Vector<>();
   private ListItem closeCommand;
   public String[][] archiveEntries;
   private boolean archiveLoaded;
   private int lastIndex = -1;
   private boolean messageFailed = false;
    private boolean closing2 = false;
   public Vector pendingMessages = new Vector<>();
   public ItemMenuScreen backTarget;
   public Vector historyList;
   public ListItem firstChat;
   public ListItem secondChat;
   public ListItem thirdChat;
   public Image avatarImage;
   public ContactEntry statusView;
   private ItemMenuScreen menuMore;
   /**
    * These palettes are built in field initializers, which run before the constructor body.
    * AppInfo.resources must therefore be loaded before an AppContext2 is created.
    */
   private int[] menuColors = {App.resources.getColor(296), 16777215, App.resources.getColor(297), 16777215, 0, App.resources.getColor(299), 0, App.resources.getColor(275),
           App.resources.getColor(273), App.resources.getColor(274), App.resources.getColor(298), 16777215, App.resources.getColor(277), 16777215, 13421772, 12303291,
           16777215, App.resources.getColor(280), App.resources.getColor(281), App.resources.getColor(276), App.resources.getColor(276), App.resources.getColor(278), 16777215, 0,
           16777215, 0};
   private int[] listColors = {App.resources.getColor(282), 16777215, App.resources.getColor(292), 16777215, App.resources.getColor(283), App.resources.getColor(284),
           App.resources.getColor(285), App.resources.getColor(287), App.resources.getColor(286), App.resources.getColor(288), App.resources.getColor(289), App.resources.getColor(290),
           App.resources.getColor(291), 16777215};
   private int[] dialogColors = {App.resources.getColor(293), 16777215, App.resources.getColor(304), 16777215, App.resources.getColor(294), 13421772,
           App.resources.getColor(295), 0, 13421772, App.resources.getColor(287), 16777113, 0, 16744960, 16777215, 13421772, 12303291,
           16777215};
   private int[] chatColors = {App.resources.getColor(296), 16777215, App.resources.getColor(297), 16777215, App.resources.getColor(300), App.resources.getColor(299),
           App.resources.getColor(302), App.resources.getColor(275), App.resources.getColor(273), App.resources.getColor(274), App.resources.getColor(298), 0, App.resources.getColor(277),
           16777215, 13421772, App.resources.getColor(279), 16777215, App.resources.getColor(280), App.resources.getColor(281), 0, App.resources.getColor(276),
           App.resources.getColor(278)};
   public AppContext2 self = this;
   public boolean forceReconnect = false;
    private static final String RMS_ALERT_ARCHIVE = "TS_IM_ARCHIVE";

    static {
        // Forty percent of the screen height, e.g. 128 for a 320-pixel canvas. readArchiveLines
        // also uses it as the pixel width for truncating speaker names.
        panelHeight = (BaseCanvas.height * 40) / 100;
    }

    static {
        activeSlot = 0;
    }

   /**
    * Publishes itself as the singleton and as the CommandMenu listener before the device fields
    * are read. Only one instance is expected.
    */
   public AppContext2(Messenger messenger) {
      this.messenger = messenger;
      this.initialized = false;
      busy = false;
      this.messageService = null;
      this.chatList = null;
      instance = this;
      appLabels = this.messenger.arrowBar;
      app = App.getInstance();
      this.stringTable = App.resources;
      this.images = this.stringTable;
      this.navigator = app.navigator;
      this.strings = this.stringTable;
      this.screenHolder = this.navigator;
      this.commandMenu = CommandMenu.getInstance();
      this.commandMenu.listener = this;
      Settings.setSettings(this.stringTable);
      this.commandDispatcher = this;
      imsi = readImsi();
      imei = readImei();
      deviceModel = Settings.getPlatformName();
   }

   /**
    * On the first call, starts run() on a new thread so the caller is not blocked by startup. Once
    * initialized, later calls only resume the services and polling.
    */
   public final void reloadContacts() {
      ListItem2.setArrowImage(this.stringTable.getImage("/downarrow"));
      this.alertManager = Splash.getInstance();
      this.alertManager.listener = Messenger.getInstance();
      String s1;
      if ((s1 = App.getMidlet().getAppProperty("PHONE_PLATFORM")) != null) {
         // A PHONE_PLATFORM property that is not numeric throws NumberFormatException here.
         BaseCanvas.setPlatform(Integer.parseInt(s1));
      }

      if (!this.initialized) {
         boolean flag1 = false;
         boolean flag2 = false;
         // A non-zero HELP_ABOUT value marks a modified build, which is shut down
         if (this.stringTable.getLongValue("HELP_ABOUT") != 0L) {
            this.alertManager.show("This build has been modified without permission. Please visit www.vendor.example for more information", 3000L, 200, 0);
            flag2 = true;
            flag1 = true;
         }

         // Sleeps on the calling thread so the splash stays visible for its 3000 ms before the
         // MIDlet is destroyed. Nothing else is initialized on this path.
         if (flag1) {
            try {
               Thread.sleep(3000L);
            } catch (InterruptedException interruptedexception) {
               interruptedexception.printStackTrace();
            }

            if (flag2) {
               ((MIDlet) this.messenger).notifyDestroyed();
               return;
            }
         }

         Thread thread1 = new Thread(this);
         thread1.start();
         this.running = true;
      } else {
         setConnected(false);
      }

   }

   /**
    * Needs contacts and messageService to be set. Connected contacts are marked for update and
    * redrawn, and polling is stopped for every contact, connected or not.
    */
   public final void flushPending() {
      for (int i = 0; i < this.contacts.size(); i++) {
         Contact contact1;
         if ((contact1 = (Contact) this.contacts.elementAt(i)).isConnected()) {
            contact1.dirty = true;
            this.refreshAccount(contact1);
            this.refreshScreen();
         }

         this.messageService.stopPolling(contact1);
      }

   }

   /**
    * Resets the service, then restarts polling only for contacts whose statusCode is at least 9.
    * This is the same threshold setConnected uses when resuming.
    */
   public final void closeActiveScreen() {
      this.messageService.reset();

      for (int i = 0; i < this.contacts.size(); i++) {
         Contact contact1;
         if ((contact1 = (Contact) this.contacts.elementAt(i)).statusCode >= 9) {
            this.messageService.startPolling(contact1);
         }
      }

      this.updateDisplay();
   }

   /**
    * pendingName is compared without regard to case. STCPWAPSMS stops polling for contacts flagged
    * dirty. STCP applies key 349 only when it is non-empty, and a non-numeric value throws.
    */
   public final void applySmsMode() {
      if (this.contacts != null && this.messageService != null) {
         if (Utils.equalsIgnoreCase(this.pendingName, "STCPWAPSMS")) {
            for (int i = 0; i < this.contacts.size(); i++) {
               Contact contact1;
               if ((contact1 = (Contact) this.contacts.elementAt(i)).dirty) {
                  this.messageService.stopPolling(contact1);
                  contact1.dirty = false;
               }
            }
         } else {
            String s1;
            if (Utils.equalsIgnoreCase(this.pendingName, "STCP") && !Utils.isEmpty(s1 = this.stringTable.getKey(349))) {
               this.messageService.applySetting(Integer.parseInt(s1));
            }
         }

      }
   }

   /**
    * Shutdown path: saves custom messages and preferences, disconnects and persists accounts, then
    * drops the account list and the service.
    */
   public final void clearMessages() {
      App.exiting = true;
      // A null currentAccount is absorbed by the catch inside saveCustomMessages.
      saveCustomMessages(this.currentAccount);
      if (!this.stringTable.isLimitedKeyboard()) {
         this.storePreferences(false);
      }

      if (this.accounts2 != null) {
         for (int i = 0; i < this.getAccountCount(); i++) {
            Contact contact1;
            // Accounts using the "tspeed" protocol are neither disconnected nor persisted, but
            // their polling is still stopped and dirty cleared.
            if (!(contact1 = this.getAccount(i)).protocol.equals("tspeed")) {
               if (contact1.statusCode >= 9) {
                  contact1.getConnection().disconnect(contact1);
               }

               persistAccount(contact1);
               contact1.getMessageList(false).save(contact1);
            }

            this.messageService.stopPolling(contact1);
            contact1.dirty = false;
         }

         // With accounts null, the account loops in pause and setConnected are skipped afterwards.
         this.accounts2 = null;
      }

      // After this, callers that use messageService without a null check, such as flushPending and
      // enableSlowPolling, must not run.
      if (this.messageService != null) {
         this.messageService = null;
      }

   }

   /**
    * Saves the account's custom messages to a record store as a count followed
    * by pairs of strings. Failures are ignored.
    */
   private static void saveCustomMessages(Contact contact) {
      RecordDataStream stream = new RecordDataStream();
      try {
         stream.reset();
         int count = 0;

         // Rows with a null key are skipped, so gaps are compacted. If rows 0 and 3 are set, count
         // is 2 and the pairs load back into rows 0 and 1.
         for (int i = 0; i < contact.smileyCodes.length; i++) {
            if (contact.smileyCodes[i][0] != null) {
               count++;
            }
         }

         // The count goes first so the loader knows how many pairs follow.
         stream.writeInt(count);

         for (int i = 0; i < contact.smileyCodes.length; i++) {
            if (contact.smileyCodes[i][0] != null) {
               stream.writeString(contact.smileyCodes[i][0]);
               stream.writeString(contact.smileyCodes[i][1]);
            }
         }

         int size = stream.size();
         String recordName = new StringBuffer().append(contact.serverName).append("_CUSTOM_MSG").toString();
         try {
            // Always written as record 1 of the store named serverName + "_CUSTOM_MSG", which is
            // the id and name loadCustomMessages reads.
            RecordDataStream.saveRecord(recordName, 1, stream.getData(), size);
         } catch (Exception e) {
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Loads the account's custom messages saved by saveCustomMessages.
    */
   private static void loadCustomMessages(Contact contact) {
      try {
         RecordStore store;
         // Opened with createIfNecessary false, so a missing store throws and is silently ignored,
         // leaving smileyCodes unchanged.
         byte[] record = (store = RecordStore.openRecordStore(new StringBuffer().append(contact.serverName).append("_CUSTOM_MSG").toString(), false)).getRecord(1);
         RecordDataStream stream;
         (stream = new RecordDataStream()).setData(record);
         int count = stream.readInt();

         // A stored count larger than smileyCodes.length throws when the index runs past the
         // array. Rows filled before that point are kept.
         for (int i = 0; i < count; i++) {
            contact.smileyCodes[i][0] = stream.readString();
            contact.smileyCodes[i][1] = stream.readString();
         }

         store.closeRecordStore();
      } catch (Exception ignored) {
      }
   }

   /**
    * Only pauses when startup has completed. Before that, a pause request destroys the app
    * instead.
    */
   public final void pause() {
      if (this.initialized) {
         this.setConnected(true);
         if (this.accounts2 != null) {
            for (int i = 0; i < this.getAccountCount(); i++) {
               Contact contact1 = this.getAccount(i);
               this.messageService.stopPolling(contact1);
               contact1.dirty = false;
            }
         }

         ((MIDlet) this.messenger).notifyPaused();
      } else {
         this.messenger.destroyApp(true);
      }

   }

   /**
    * true pauses the dispatcher, the service, the alert box and the chat view. false resumes,
    * restarts polling for accounts with statusCode of at least 9 and flags them dirty. dirty marks
    * a polled account and is cleared wherever polling is stopped.
    */
   private void setConnected(boolean paused) {
      if (this.messageSender != null) {
         this.messageSender.paused = paused;
      }

      if (this.messageService != null) {
         this.messageService.setPaused(paused);
      }

      if (paused) {
         if (this.chatList != null) {
            this.chatList.onPause();
         }

         if (this.chatView != null) {
            this.chatView.suspend();
         }
      }

      if (!paused && this.accounts2 != null) {
         for (int i = 0; i < this.getAccountCount(); i++) {
            Contact contact1;
            if ((contact1 = this.getAccount(i)).statusCode >= 9) {
               this.messageService.startPolling(contact1);
               contact1.dirty = true;
            }
         }
      }

   }

   /**
    * Sets the busy flag and raises the service poll interval from 250 to 2000. disableSlowPolling
    * restores both.
    */
   public final void enableSlowPolling() {
      busy = true;
      this.messageService.pollInterval = 2000;
   }

   public final void disableSlowPolling() {
      busy = false;
      Utils.refresh();
      // A new dispatcher and thread are created only when a dispatcher already exists. The
      // previous dispatcher object is replaced in this field.
      if (this.messageSender != null) {
         this.messageSender = new MessageDispatcher(this, this.messageService);
         this.workerThread = new Thread(this.messageSender);
         this.workerThread.start();
      }

      this.messageService.pollInterval = 250;
   }

   /**
    * Needs currentAccount to be non-null. Entries depend on the current screen: the service
    * command appears only on the main menu or chat list for msn, mys or ovi accounts.
    * Switch-account appears only off the grid and only with more than one active account.
    */
   private void addMenuItems(CommandMenu menu) {

      if ((this.navigator.currentTarget == this.mainMenu || this.navigator.currentTarget == this.backActionList) && (this.currentAccount.isProtocol("msn") || this.currentAccount.isProtocol("mys") || this.currentAccount.isProtocol("ovi"))) {
         menu.addCommand(CommandSet.serviceCommand);
      }

      if (this.baseScreen != null && this.navigator.currentTarget != this.baseScreen && this.currentAccount.canGoHome) {
         menu.addCommand(CommandSet.homeCommand);
      }

      CommandSet.accountMenu.setLabel(this.getLocalizedString(57, this.currentAccount));
      menu.addCommand(CommandSet.accountMenu);
      CommandSet.accountCommand.setText(this.getLocalizedString(18, this.currentAccount));
      menu.addSubCommand(CommandSet.accountCommand, CommandSet.accountMenu);
      if (this.navigator.currentTarget != this.baseScreen && this.getEnabledCount() > 1) {
         menu.addSubCommand(CommandSet.imageCommand, CommandSet.accountMenu);
      }

      menu.addCommand(CommandSet.quitCommand);
      menu.addCommand(Resources.cmdTools);
      // Runs before the options command is attached, so the submenu is built first.
      this.prepareOptionsMenu();
      menu.addSubCommand(Resources.optionsCommand, Resources.cmdTools);

   }

   /**
    * Builds or refreshes the grid of accounts; returns -1 if an account has no menu icon.
    */
   private int buildAccountGrid() {
      int size = this.contacts.size();
      int i1 = 0;
      int col = this.stringTable.getIntByKey(219, 10);
      int row = this.stringTable.getIntByKey(220, 10);
      // If either configured dimension is zero or negative, both fall back to a 2 x 2 grid.
      if (col <= 0 || row <= 0) {
         col = 2;
         row = 2;
      }

      // When all accounts fit in one row, the grid gets a single row. For example, 3 accounts with
      // 4 columns gives row = 1.
      if (size <= col) {
         row = 1;
      }

      // The screen is configured only on the first call. Later calls keep that setup and just
      // clear the entries.
      if (this.baseScreen == null) {
         this.baseScreen = new GridPickerCanvas(1009);
         this.baseScreen.setPalette(this.menuColors);
         this.baseScreen.setColors(App.resources.getIntByKey(247, 16), App.resources.getIntByKey(246, 16));
         this.baseScreen.labelFont = Resources.titleFont;
         this.baseScreen.centered = true;
         this.baseScreen.scrollable = false;
         this.baseScreen.selectionImage = this.stringTable.getImage("/MenuSelection");
         this.baseScreen.setBackgroundImage(this.stringTable.getImage("/powered.png"));
         this.baseScreen.listener = this;
         if (this.commandMenu == null) {
            this.commandMenu = CommandMenu.getInstance();
         }

         app.setupScreen(this.baseScreen, this.commandMenu, "/im_header");
         this.baseScreen.headerVisible = true;
         this.baseScreen.labelFont = Resources.titleFont;
         this.baseScreen.wrapAround = true;
         this.baseScreen.setCommand(Resources.selectCommand, this.stringTable.getString(333));
         this.baseScreen.setPadding(this.stringTable.getIntByKey(336, 10), this.stringTable.getIntByKey(337, 10), this.stringTable.getIntByKey(338, 10), this.stringTable.getIntByKey(339, 10));
         this.baseScreen.setColors(this.stringTable.getIntByKey(247, 16),
                 this.stringTable.getIntByKey(246, 16));
         this.baseScreen.setHeader(this.stringTable.getImage("/im_header"),
                 this.stringTable.getString(581));
         this.baseScreen.setHighlightColors(this.stringTable.getIntByKey(248, 16), this.stringTable.getIntByKey(249, 16));
         this.baseScreen.setDefaultCommand(Resources.confirmCommand);
         Resources.openCommand.setLabel(this.stringTable.getString(617));
         this.baseScreen.setCommand(this, Resources.openCommand);
         this.baseScreen.setGrid(col, row);
         this.baseScreen.setAccentColors(this.stringTable.getIntByKey(162, 16), this.stringTable.getIntByKey(163, 16), this.stringTable.getIntByKey(164, 16), this.stringTable.getIntByKey(165, 16));
         if (this.allowAutoSave) {
            this.baseScreen.addCommandAt(Resources.confirmCommand, 1);
         } else {
            this.baseScreen.addCommandAt(Resources.continueCommand, 1);
         }

         this.baseScreen.setItemCount(size);
      } else {
         this.baseScreen.clearItems();
      }

      ((BaseCanvas) this.baseScreen).scrollOffset = 0;
      // Same key run() uses for firstLaunchDone. A value of 0 or less means the client is still on
      // its first launch.
      boolean needsSetup = this.stringTable.getIntByKey("IS_CLIENT_LAUNCHED_FIRST_TIME", 10) <= 0;
      // On the first launch the select key ticks and unticks the tiles (the services to use).
      this.baseScreen.checkable = !needsSetup;

      for (int i = 0; i < size; i++) {
         Contact contact1;
         if ((contact1 = (Contact) this.contacts.elementAt(i)) != null) {
            // Once the services are chosen, only the ticked ones (<P>_COMM_ENABLED) get a tile.
            if (needsSetup && !contact1.enabled) {
               continue;
            }
            String iconName = new StringBuffer().append("/").append(contact1.protocol).append("/menuicon").toString();
            byte[] iconBytes;
            if ((iconBytes = this.stringTable.loadBytes(iconName)) != null && iconBytes.length > 0) {
               this.baseScreen.addEntryWithKey(contact1, null, iconBytes, iconName);
            } else {
               // The account still gets its check state below. Only the return value records the
               // missing icon.
               i1 = -1;
            }

            // During the first launch, check marks mirror each contact's needsRefresh. Afterwards,
            // every entry starts unchecked. The index is the position in contacts, so null slots
            // still advance it.
            if (!this.allowAutoSave || needsSetup) {
               this.baseScreen.setChecked(i, contact1.needsRefresh);
            } else {
               this.baseScreen.setChecked(i, false);
            }
         }
      }

      this.getAccountCount();
      this.baseScreen.updateLayout(col, row);
      // On the first launch, run() decides whether to show the grid.
      if (this.allowAutoSave) {
         this.navigator.show(this.baseScreen);
         // The grid becomes the current target, so screens opened from it come back to it.
         this.navigator.currentTarget = this.baseScreen;
         this.navigator.rootScreen = this.baseScreen;
      }

      Resources.setScreenState(BaseCanvas.getScreenWidth());
      Resources.setPreviousState(BaseCanvas.getScreenHeight());
      boolean[] checkedArray = this.baseScreen.checkStates;
      // The select command's label and action depend on whether the highlighted entry is checked.
      if (this.baseScreen.checkable && checkedArray[this.baseScreen.getSelectedIndex()]) {
         Resources.checkedOpenCommand.setLabel(this.stringTable.getString(622));
         this.baseScreen.setCommand(this, Resources.checkedOpenCommand);
      } else {
         Resources.openCommand.setLabel(this.stringTable.getString(617));
         this.baseScreen.setCommand(this, Resources.openCommand);
      }

      this.updateSoftKeys();
      return i1;
   }

   /**
    * Startup sequence: resources, the setup gate, screens, configuration, accounts, service
    * thread, dispatcher thread, logins, grid, then account selection.
    */
   public final void run() {
      String s1;
      if ((s1 = this.stringTable.getKey(34)) != null && s1.length() == 0) {
         ((MIDlet) this.messenger).getAppProperty("OTA_SERVER_URL");
      }

      AvatarLoader.init();
      if (((MIDlet) this.messenger).getAppProperty("WCID") != null && ((MIDlet) this.messenger).getAppProperty("RCID") != null) {
         new StringBuffer().append(((MIDlet) this.messenger).getAppProperty("WCID")).append(",")
                 .append(((MIDlet) this.messenger).getAppProperty("RCID")).toString();
      }

      app.attach(Messenger.getInstance());
      // Until setup is done or skipped, shows a splash with a timeout of Integer.MAX_VALUE ms,
      // which stays up indefinitely, and returns. initialized stays false.
      if (App.resources.getIntByKey("APP_SETUP_DONE", 10) == 0 && !App.setupSkipped) {
         Splash.getInstance().show(this.stringTable.getString(343), 2147483647L, 1025, 0);
         return;
      }

      this.allowAutoSave = this.stringTable.getIntByKey("IS_CLIENT_LAUNCHED_FIRST_TIME", 10) > 0;
      if (!this.initialized) {
         this.initScreens();
      }

      smsAddress = App.getMidlet().getAppProperty("WAP_PUSH_PORT");
      if (Utils.isEmpty(smsAddress)) {
         smsAddress = "sms://:3716";
      }

      this.notifier = HeaderView.getInstance();
      Dispatcher.init();

      try {
         CommandSet.configuredValue = this.stringTable.getIntByKey(237, 10);
         this.loadConfiguration();
         this.loadAccounts();
         String[] connections;
         // listConnections(true) returns only push connections that have input waiting, so this
         // flag means inbound data is already queued.
         if ((connections = PushRegistry.listConnections(true)) != null && connections.length != 0) {
            this.pushRegistered = true;
         }

         CheckableItem.setImages(this.stringTable.getImage("/chkbox"), this.stringTable.getImage("/chkbox-sel"));
         this.stringTable.getImage("/downarrow");
         this.stringTable.getImage("/uparrow");
         if (this.messageService == null) {
            this.messageService = new MessengerService(this);
         }

         // The service thread starts only after configuration and accounts are loaded.
         Thread thread1 = new Thread(this.messageService);
         thread1.start();
      } catch (Exception exc) {
         this.alertManager.dismiss();
         // The " =1" and " =2" suffixes identify which startup stage raised the exception. The
         // error stays up for 10 s before the app is destroyed.
         String message = new StringBuffer().append(this.stringTable.getString(372)).append(" (").append(exc.toString()).append(" =1)").toString();
         this.alertManager.show(message, 2147483647L, 200, 3);

         try {
            Thread.sleep(10000L);
         } catch (Exception ignored) {
         }

         this.messenger.destroyApp(true);
      }

      try {
         this.messageSender = new MessageDispatcher(this, this.messageService);
         this.workerThread = new Thread(this.messageSender);
         this.workerThread.start();

         for (int i = 0; i < this.accounts2.size(); i++) {
            Contact contact1;
            // Processes accounts that are connected or have status 3 or 4 and still have showTime
            // set. Clearing showTime ensures each account is handled only once.
            if (((contact1 = (Contact) this.accounts2.elementAt(i)).isConnected() || contact1.statusCode == 3 || contact1.statusCode == 4) && contact1.showTime) {
               contact1.showTime = false;
               if (contact1.statusCode == 1) {
                  MessageDispatcher.resetSession(contact1);
               }

               ContactGroups contactGroups = contact1.getMessageList(false);
               Vector names = contactGroups.getNames();
               // Set when a group is empty or no groups exist yet
               boolean hasMissingGroup = false;
               // The group check applies only to accounts that are not logged in. Logged-in
               // accounts always go to queueLogin.
               if (!contact1.loggedIn) {
                  if (names.size() != 0) {
                     for (int j = 0; j < names.size(); j++) {
                        EntryTable entryTable;
                        if ((entryTable = contactGroups.getGroup((String) names.elementAt(j))).size() == 0) {
                           hasMissingGroup = true;
                           break;
                        }
                     }
                  } else {
                     hasMissingGroup = true;
                  }
               }

               // An account with an empty group or no groups is put in status 3 and sent request
               // 1040, and its retryCount is incremented. Otherwise it is queued for a normal
               // login.
               if (hasMissingGroup == true) {
                  if (contact1 == this.currentAccount) {
                     this.notifier.showMessage(this.getLocalizedString(3, this.currentAccount), this.currentAccount);
                     this.updateAccountView(this.currentAccount);
                  }

                  contact1.setStatusCode((byte) 3);
                  this.messageSender.sendRequest(1040, contact1);
                  ++contact1.retryCount;
               } else {
                  contact1.isCurrent = contact1.loggedIn;
                  contact1.typing = !contact1.loggedIn;
                  this.messageSender.queueLogin(contact1);
               }
            }
         }

         // baseScreen is built only when at least one account exists. The multi-account branch
         // below reads baseScreen.checkStates and relies on this.
         if (this.getAccountCount() > 0) {
            this.dataLoaded = true;
            this.buildAccountGrid();
            this.updateSoftKeys();
         }

         this.applySessionState(this.accounts2, appLabels);
         this.notifier.setStatus(appLabels.status);
         pendingCount = appLabels.getPendingCount();
         this.alertManager.setReady(true);
         this.applyStartupSettings();
         this.showStartupNotices();
         // Set only after every step above succeeds. A later reloadContacts then resumes instead
         // of starting a second thread.
         this.initialized = true;
         int showWhereToFind = this.stringTable.getIntByKey("WHERE_TO_FIND_CLIENT", 10);
         this.alertManager.dismiss();
         this.stringTable.removeObject("/splashscrn");
         Dispatcher.showLoading = false;
         Image image;
         if (showWhereToFind != 0 && (image = this.stringTable.loadImage("/wheretofind", false)) != null) {
            BaseCanvas.clearScreen();
            this.alertManager.showImage(image, null, 2147483647L, 1012, 0);
         }
      } catch (Exception exc) {
         this.alertManager.dismiss();
         String message = new StringBuffer().append(this.stringTable.getString(372)).append(" (").append(exc.toString()).append(" =2)").toString();
         this.alertManager.show(message, 2147483647L, 200, 3);

         try {
            Thread.sleep(10000L);
         } catch (Exception ignored) {
         }

         this.messenger.destroyApp(false);
      }

      App.finishStartup();
      // With several contacts, the first connected one is selected. On the first launch, any
      // checked entry acts as a press of select. Otherwise the grid becomes the home screen.
      if (this.contacts.size() > 1) {
         for (int i = 0; i < this.getAccountCount(); i++) {
            Contact contact1;
            // A service due for automatic sign-in (requested) is opened as a signed-in one is.
            if ((contact1 = this.getAccount(i)) != null && (contact1.isConnected() || contact1.requested) && this.baseScreen != null) {
               this.selectAccount(contact1);
               break;
            }
         }

         boolean anySelected = false;
         boolean[] checkedArray = this.baseScreen.checkStates;

         for (int i = 0; i < checkedArray.length; i++) {
            if (checkedArray[i]) {
               anySelected = true;
               break;
            }
         }

         if (!this.allowAutoSave) {
            if (anySelected) {
               this.onCommand(Resources.selectCommand, this.baseScreen);
            } else {
               this.navigator.show(this.baseScreen);
               // The grid becomes the current target, so screens opened from it come back to it.
               this.navigator.currentTarget = this.baseScreen;
               this.navigator.rootScreen = this.baseScreen;
            }
         }
      } else {
         // A single contact is opened directly, with no grid step.
         this.selectAccount(this.getAccount(0));
      }

      // Starts only the first ovi account that is connected or has status 3 or 4.
      for (int i = 0; i < this.accounts2.size(); i++) {
         Contact contact2;
         if (((contact2 = (Contact) this.accounts2.elementAt(i)).isConnected() || contact2.statusCode == 3 || contact2.statusCode == 4) && contact2.isProtocol("ovi")) {
            this.startAccount(contact2);
            break;
         }
      }

      Dispatcher.showLoading = false;
      this.updateDisplay();
   }


    private ArrowBar buildListItems(Vector list, ArrowBar menu) {
        // The tabs are built afresh from the list (one per service in use).
        menu.removeAll();
        // One level is added for every entry in contacts before any list entries are added, so
        // contacts must be set before this runs.
        applyStatus(menu);
        for (int i = 0; i < list.size(); i++) {
            Contact c = (Contact) list.elementAt(i);
            Image[] images = new Image[2];
            // Title images are looked up per protocol, so protocol "msn" reads "/msn/title0" and
            // "/msn/title1".
            images[0] = stringTable.getImage(new StringBuffer().append("/").append(c.protocol).append("/title0").toString());
            images[1] = stringTable.getImage(new StringBuffer().append("/").append(c.protocol).append("/title1").toString());
            String protocol = c.protocol;
            ChatEntry opt = new ChatEntry(c.level, protocol, images);
            // The entry is marked visible only when the account has a connection, that connection
            // is active, and statusCode is at least 9; otherwise visible keeps whatever ChatEntry
            // starts with.
            if ((c.getConnection() != null) && c.getConnection().isActive() && (c.statusCode >= 9)) {
                opt.visible = true;
            }
            menu.addEntry(opt);
        }
        // In landscape the screen width and height are swapped, so screenHeight is passed as the
        // width.
        if (BaseCanvas.landscape) {
            menu.setSize(BaseCanvas.screenHeight, BaseCanvas.screenWidth);
        } else {
            menu.setSize(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        return menu;
    }

    private void openChat(Contact account, boolean flag) {
        if (commandMenu == null)
            commandMenu = CommandMenu.getInstance();
        // The chat list is built once and reused; listener, account and initialize apply only on
        // the first call, while later calls only reattach commands, colours and account.
        if (chatList == null) {
            chatList = new ContactListScreen();
            chatList.listener = this;
            chatList.setAccount(account);
            Resources.setScreenState(BaseCanvas.getScreenState());
            Resources.setPreviousState(BaseCanvas.getPreviousState());
            chatList.initialize();
        }
        chatList.setCommand(this, null);
        if (chatList != null)
            BaseCanvas.setInputLocked(false);
        if (commandMenu != null)
            BaseCanvas.commandMenuOpen = false;
        int accent = stringTable.getIntWithRadix(106, 16);
        int navArrow = stringTable.getInt("BLCDYK");
        chatList.setColors(stringTable.getInt("HCBG"), stringTable.getInt("HCF"), stringTable.getInt("BLCBG"), accent, stringTable.getInt("BLCSIF"), stringTable.getInt("BLCUSIF"), navArrow, stringTable.getInt("BLCST"));
        chatList.escapeColor = stringTable.getInt("ESC");
        // Accounts with statusCode 9 or above get help as the right command and lose the other
        // commands; lower codes get back in slot 1.
        chatList.setRightCommand(account.statusCode >= 9 ? Resources.helpCommand : null);
        if (account.statusCode < 9)
            chatList.setCommand(Resources.backCommand, 1);
        else
            chatList.removeCommands();
        prepareAccount(account);
        contactStore = account.getMessageList(true);
        activeSession = account.getConnection();
        avatarCache = activeSession; // the avatars are kept with the account's conversations
        if (appLabels != null)
            notifier.setAccount(appLabels.selectedAccount);
        commandMenu.topInset = notifier.topY + notifier.rowHeight;
        chatList.setAccount(account);
        // Another service's tab shows that service's rows (the list draws them only when asked).
        chatList.needsRedraw = true;
        // The chat list is pushed only when the account shares the current account's protocol or
        // flag is false; otherwise the state is updated without changing screens. currentAccount
        // must not be null here.
        if ((account.protocol.equals(currentAccount.protocol)) || !flag) {
            navigator.pushTarget(chatList);
        }
        updateNotifications();
    }

    /**
     * Reopens the chat list for the current account.
     */
    private void reopenCurrent() {
        openChat(currentAccount, false);
    }

    public final void sendMessage(String id, Contact acc) {
        // Nothing happens unless the account is loaded and has no bad header.
        if (!acc.hasBadHeader() && acc.loaded) {
            if (acc.userId.equals(id)) {
                acc.userId = id;
                showAccountMenu(acc, false);
                onCommand(CommandSet.confirm, mainMenu);
            } else {
                // A different id clears the stored password so the old password is not sent with
                // the new id.
                acc.userId = id;
                acc.password = "";
                showAccountMenu(acc, false);
            }
        }
    }

    public final void resetSession() {
        // The account menu is built once; focus reset and push happen on every call.
        if (accountMenu == null) {
            accountMenu = new ItemMenuScreen(this, 1046);
            accountMenu.setHighlightColors(App.resources.getIntWithRadix(306, 16), App.resources.getIntWithRadix(306, 16));
            accountMenu.listener = this;
            accountMenu.setImageAndText(stringTable.getImage("/im_header"), stringTable.getValue(584));
            // Download (Update, lang 595) opens the new version's address (onMidletCommand).
            CommandSet.platformLinkCommand.setLabel(stringTable.getValue(595));
            accountMenu.setDefaultAction(CommandSet.platformLinkCommand);
            accountMenu.addCommand(CommandSet.platformLinkCommand);
            accountMenu.setAction(CommandSet.statusLater, 1);
            ListItem screen = new ListItem(-1, 1, Settings.lastError);
            activeDialog = new CheckableItem(4, stringTable.getValue(334));
            activeDialog.setChecked(true);
            accountMenu.addItem(screen);
            accountMenu.addItem(activeDialog);
        }
        accountMenu.setFocus(accountMenu.selectedItem, -1);
        navigator.pushTarget(accountMenu);
    }

    private void showChatScreen(boolean flag, boolean flag1) {
        String username = currentAccount.userId;
        String password = currentAccount.password;
        boolean savePass = currentAccount.secure;
        boolean mustAuth = false;
        // When the current and target states match, the password is kept even if it is not marked
        // secure.
        if (currentAccount.statusCode == currentAccount.subState) {
            mustAuth = true;
        }
        if ((!mustAuth) && (!savePass)) {
            password = "";
        }
        // Automatic sign-in needs a requested account with a non-empty username and password.
        if ((!currentAccount.requested) || (Utils.isEmpty(username)) || (Utils.isEmpty(password))) {
            mustAuth = false;
        }
        if (commandMenu == null) {
            commandMenu = CommandMenu.getInstance();
        }
        if (mainMenu == null) {
            mainMenu = new ItemMenuScreen(this, 1002);
            mainMenu.listener = this;
            String value;
            // PHONE_PLATFORM is read only when the main menu is first built; a non-numeric value
            // makes parseInt throw NumberFormatException.
            if ((value = App.getMidlet().getAppProperty("PHONE_PLATFORM")) != null) {
                BaseCanvas.setPlatform(Integer.parseInt(value));
            }
            if (!flag1) {
                addMenuItems(commandMenu);
            }
        }
        commandMenu.topInset = notifier.topY + notifier.rowHeight;

        if ((currentAccount.isProtocol("msn") || currentAccount.isProtocol("ovi") || currentAccount.isProtocol("gta")) && !flag1) {
            Resources.selectCommand.setLabel(stringTable.getValue(617));
            mainMenu.setCommand(this, Resources.selectCommand);
        } else {
            mainMenu.setCommand(this, null);
        }
        if (!dataLoaded) {
            Resources.setScreenState(BaseCanvas.getScreenState());
            Resources.setPreviousState(BaseCanvas.getPreviousState());
        }
        if (!flag1) {
            mainMenu.setRightCommand(Resources.helpCommand);
            mainMenu.setMenuCommand(Resources.menuCommand);
        }
        boolean noAccounts = true;
        // noAccounts stays true when activeSlot is 0 or the first activeSlot names are all empty;
        // names must hold at least activeSlot elements.
        for (int i = 0; i < activeSlot; i++) {
            String name = currentAccount.names[i];
            if (!Utils.isEmpty(name)) {
                noAccounts = false;
                break;
            }
        }
        // With flag1 unset, any stored name or allowAutoSave gives next, and neither gives exit;
        // with flag1 set, back is used unless allowAutoSave.
        if ((!flag1 && !noAccounts) || allowAutoSave) {
            mainMenu.setCommand(Resources.nextCommand, 1);
        } else if (!flag1) {
            mainMenu.setCommand(Resources.exitCommand, 1);
        } else {
            mainMenu.setCommand(Resources.backCommand, 1);
        }
        if (flag1) {
            // Edit of a saved ID: the left key saves it into its slot (handleLoginCommand).
            CommandSet.signIn.setLabel(stringTable.getValue(616));
            mainMenu.setAction(CommandSet.signIn, 0);
        }
        mainMenu.setHeader(appLabels, messenger);
        mainMenu.setIcon((Image) null);
        if ((flag1)) {
            mainMenu.setIcon(stringTable.getImage(buildResourcePath("/im_header")));
            mainMenu.setHeader(null, messenger);
        }

        buildChatForm(mainMenu, currentAccount, flag1);
        updateActiveScreen(flag, mustAuth);
    }

    private void updateActiveScreen(boolean flag, boolean mergeAccounts) {
        Object currentTarget = navigator.currentTarget;
        // A bad header switches to the main menu without pushing it and skips trySend.
        if ((currentAccount != null) && (currentAccount.hasBadHeader())) {
            if (currentTarget != mainMenu) {
                navigator.setCurrent(mainMenu);
            }
        } else if ((flag) && (mergeAccounts)) {
            if (currentTarget != mainMenu) {
                navigator.setCurrent(mainMenu);
            }
            trySend();
        } else if (currentTarget != mainMenu) {
            navigator.pushTarget(mainMenu);
        } else {
            this.navigator.show((Object) mainMenu);
        }

        if (dataLoaded) {
            if (allowAutoSave) {
                navigator.rootScreen = this.baseScreen;
            } else if (backActionList == null) {
                return;
            } else {
                navigator.rootScreen = backActionList;
            }
        } else if ((getEnabledCount() != 1) || (mergeAccounts)) {
            return;
        } else {
            navigator.rootScreen = mainMenu;
        }
    }

    public final void closeChat(Contact account) {
        if (account.isProtocol("ovi")) {
            // reset current users details for ovi
            account.greeting = "";
            account.awayMessage = "";
            account.realName = "";
            account.groupName = "";
            account.email = "";
            account.phone = "";
        }
        LinkStore.reset();

        // Notification failures are ignored so the rest of the close still runs.
        try {
            MessengerManager.getInstance().notifyEvent(account.protocol, -1);
            MessengerManager.getInstance().updateStatus(account.protocol, false);
            for (int i = 0; i < this.accounts2.size(); i++) {
                Contact entry = (Contact) this.accounts2.elementAt(i);
                String protocol = entry.protocol;
                if (!protocol.equals(account.protocol) && (entry.hasBadHeader() || entry.statusCode >= 3)) {
                    int event = MessengerManager.getInstance().translateCode(protocol, entry.statusCode);
                    MessengerManager.getInstance().notifyEvent(protocol, event);
                    // Only the first other account with a bad header or statusCode of 3 or more is
                    // notified.
                    break;
                }
            }
        } catch (Exception e) {
            // notification errors are ignored
        }

        if (account.bold) {
            messageSender.cancelTimedRequest(account.protocol);
        }

        account.attributes = null;
        MessageDispatcher.clearPendingFor(account);
        alertsEnabled = true;
        resetAccountView(account);
        account.getConnection().removeAccount(account);
        messageService.closeChatSession(account);
        account.dirty = false;
        if (exitRequested) {
            resetAlert();
        }
        account.statusLine = "";

        // The screen is rebuilt only when the closed account is the current one.
        if (account == currentAccount) {
            if (account.selectedIndex == 1002 && messageBox != null && navigator.currentTarget == messageBox) {
                messageBox.setString("");
            }
            if (backActionList == null) {
                navigator.navigateTo(backActionList);
            }
            if (account.selectedIndex == 1002) {
                showChatScreen(false, false);
            } else {
                showAccountMenu(account, false);
            }
            updateAvatarFlags();
        }

        account.setEntry(CommandSet.zeroPair, 2);
        account.setStatusCode((byte) 1);
        account.requested = false;
        account.retryCount = 0;

        if ((account.isProtocol("ovi")) || account.isProtocol("gta")) {
            account.proxy = null;
        }

        account.loggedIn = false;
        account.hasRemote = false;
        isOnline(account);
        saveCustomMessages(account);
        chatList.clearUnread(account);
        currentAccount.lastStatus = null;

        lastError = null;
        account.messages.removeAllElements();
        updateNotifications();

        // With forceReconnect, each close counts down the open accounts and the app is destroyed
        // once the count reaches zero or below.
        if (forceReconnect) {
            selectedIndex--;
            if (selectedIndex <= 0) {
                messenger.destroyApp(true);
            }
        }

        account.getMessageList(false).clear();
        account.getConnection().disconnect();
        account.resetState();
        showImHeaderIfAny();
        Dispatcher.repaintInstance();
        account.hasAvatar = false;
    }

    private void flushPending2() {
        if (archiveLoaded == true) {
            // The flag is cleared before saving so the credentials are saved and the text shown
            // only once per setting.
            archiveLoaded = false;
            saveCredentials(pendingName);
            String msg = stringTable.getValue(424);

            // The duration is the largest int value, passed as a long.
            alertManager.showAnimatedText(msg, 2147483647L, 200, 0);
        }
    }

    private void applyStatus(ArrowBar menu) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact account = (Contact) contacts.elementAt(i);
            menu.addLevel(account.level);
        }
    }



    /**
     * Returns 1 when the command was handled and a repaint is wanted, 0 when no repaint is wanted,
     * and 2 when alertManager.state is not one of the states below. onCommand ignores the return
     * value. Cases that show a follow-up alert return 0 straight away, so the colour reset at the
     * end does not touch the new alert.
     */
    public final int processCommand(Command command, Object data) {

        // Leave a dispatcher screen unless the alert is waiting for a message choice
        if (navigator.currentTarget instanceof Dispatcher
                && this.alertManager.state != 1047) {
            navigator.goBack();
        }

        // The app gets the command first. Chat list scrolling is stopped even when the app handled
        // the command.
        boolean handled = AppContext2.app.handleCommand(command);

        if (chatList != null && navigator.currentTarget == chatList) {
            chatList.stopScrolling();
            chatList.scrollStopped = true;
        }

        if (handled) {
            return 1;
        }

        if (App.resources.getIntByKey("APP_SETUP_DONE", 10) == 1) {
            String currentTitle = this.stringTable.getValue(451);
            if (currentAccount != null && currentTitle == currentAccount.title) {
                notifier.setDisplayName(currentAccount.getNickname(), currentAccount);
            }
        }

        // Handle the command for the alert that is showing
        boolean repaint = true;

        switch (this.alertManager.state) {

            case 200:
                if (commandMenu != null) {
                    commandMenu.dismiss();
                }
                this.alertManager.stop();
                break;

            // Sends the accept or deny reply before writing the matching note into the requester's
            // transcript. Only an accepted request marks the transcript updated and refreshes
            // chatView. This case returns early after its own colour reset.
            case 1002: {
                String requester = (String) Splash.getInstance().data;
                boolean accepted = true;
                int textId;
                if (command == CommandSet.denyCommand) {
                    accepted = false;
                    textId = 419;
                } else {
                    textId = 416;
                }
                String notice = this.stringTable.getValue(textId);
                messageSender.replyToRequest(accepted, requester);
                ChatTranscript transcript;
                if ((transcript = this.activeSession.getConversation(requester)) != null) {
                    transcript.addLine(notice, "/", this.activeSession.localUser);
                    if (accepted) {
                        transcript.needsLayout = true;
                        if (chatView != null) {
                            chatView.refresh();
                        }
                    }
                }
                this.alertManager.clearCommands();
                this.alertManager.resetColors();
                return 1;
            }

            // Deny only marks the message as not waiting. Accept adds a placeholder entry, sends a
            // type-1046 task and waits for it, then increments the sender's retryCount. Both paths
            // remove the pending message and set active again.
            case 1004: {
                Message2 pendingMsg = (Message2) Splash.getInstance().data;
                String display = Message2.buildKey(pendingMsg.messageKey);

                if (command == CommandSet.denyCommand) {
                    messageSender.setWaiting(false, display, pendingMsg.contact);
                }
                else {
                    Contact sender = pendingMsg.contact;
                    messageSender.setWaiting(true, display, sender);

                    ContactGroups messages = sender.getMessageList(false);
                    String headerName = messages.getHeader();
                    if (headerName == null) {
                        headerName = sender.note;
                    }

                    // Add a placeholder to the UI
                    messages.addMessage(headerName, display, display, 0);
                    messages.flush();

                    Message2 sendMessage = MessengerService.createTaskOfType(1046, sender.maxEntries, sender);
                    sendMessage.setPayload(headerName, display, display, (byte) 2);

                    // Give it to the dispatcher
                    messageSender.sendAndWait(sendMessage);

                    sender.retryCount++;
                }

                this.alertManager.clearCommands();
                messageSender.removePendingMessage(pendingMsg);
                this.alertsEnabled = true;
                break;
            }

            // On confirm, the selected name and key are saved. For "msn" and "gta" accounts, when
            // the group for the key is not marked selected, storing waits for the 1022 prompt,
            // which carries pendingText as its data. In every other case the pair is stored right
            // away.
            case 1005:
                if (command == CommandSet.removeContactCommand) {
                    this.statusText = this.contactStore.getGroupNameAt(chatList.getSelectedIndex());
                    this.pendingText = this.contactStore.getKeyAt(chatList.getSelectedIndex());
                    boolean onList = !this.contactStore.getEntry(this.pendingText).selected;
                    if (onList) {
                        if (currentAccount.isProtocol("msn") ||
                                currentAccount.isProtocol("gta")) {
                            this.alertManager.resetColors();
                            // The prompt answers Yes (block, then remove) or No (remove only), as case 1022 tests.
                            this.alertManager.setCommands(Resources.yesCommand, Resources.noCommand);
                            // An Integer.MAX_VALUE timeout keeps the prompt up until a command is
                            // chosen. State 1022 then finishes the store.
                            this.alertManager.showTextWithData(ResourceLoader.replaceAll(this.stringTable.getValue(543), "%U", this.pendingText), Integer.MAX_VALUE, 1022, 1, this.pendingText);
                            return 0;
                        }
                    }

                    this.storeValue(this.pendingText, this.statusText);
                }
                this.alertManager.clearCommands();
                repaint = true;
                break;

            case 1006:

                if ( command == CommandSet.removeGroupCommand) {
                    this.openSettings();
                }
                this.alertManager.clearCommands();
                repaint = true;
                break;

            case 1008: {
                if (command == Resources.yesCommand) {
                    this.applyOption((String) this.alertManager.data, CommandSet.firstOption);
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }
            case 1009: {
                if (command == Resources.yesCommand) {
                    this.applyOption((String) this.alertManager.data, CommandSet.secondOption);
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }
            // Like 1008, except that a Yes also stops the alert.
            case 1010: {
                if (command == Resources.yesCommand) {
                    this.applyOption((String) this.alertManager.data, CommandSet.firstOption);
                    this.alertManager.stop();
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }
            // Yes or OK exits. Any other command resets pushRegistered and retries sending to the
            // contact held as the alert's data.
            case 1011: {
                if (command == Resources.yesCommand || command == Resources.okCommand) {
                    messenger.destroyApp(true);
                }
                else {
                    pushRegistered = false;
                    Contact c1 = (Contact) this.alertManager.data;
                    messageSender.trySend(c1);
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }
            // Chains a second image alert with state 1013 instead of ending. 1013 then records "0"
            // under WHERE_TO_FIND_CLIENT, whatever command closed it.
            case 1012:
                this.alertManager.stop();
                this.alertManager.showImageText(
                        this.stringTable.getImageOrLoad("/wheretofind2", false),
                        null, Integer.MAX_VALUE, 1013, 0);
                return 0;

            case 1013:
                this.stringTable.setText("WHERE_TO_FIND_CLIENT", "0");
                break;

            case 1014:
                if (commandMenu != null) {
                    commandMenu.dismiss();
                }
                this.alertManager.stop();
                notifier.layout();
                break;

            // Second step of 1005. Yes applies the option and then stores, and No only stores. Any
            // other command leaves statusText and pendingText unstored.
            case 1022: {
                if (command == Resources.yesCommand) {
                    this.applyOption((String) this.alertManager.data, CommandSet.firstOption);
                    this.storeValue(this.pendingText, this.statusText);
                }
                else if (command == Resources.noCommand) {
                    this.storeValue(this.pendingText, this.statusText);
                }

                this.alertManager.clearCommands();
                repaint = true;
                break;
            }
            // Yes to "Save the changes?" saves as the form's Save does (which leaves the form).
            // Any other command returns to the settings form.
            case 1023: {
                if (command == Resources.yesCommand) {
                    this.handleSettingsCommand(CommandSet.saveCommand);
                }
                else {
                    navigator.backTo(settingsScreen);
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }

            case 1025: {
                messenger.destroyApp(true);

                repaint = true;
                break;
            }
            // Yes persists through MessengerManager and returns without a repaint flag. Other
            // commands fall through to the final colour reset.
            case 1026: {
                if (command == Resources.yesCommand) {

                    this.alertManager.stop();
                    this.alertManager.clearCommands();
                    MessengerManager.getInstance().persist();
                    return 0;
                }
                break;
            }
            case 1030: {
                if (command == Resources.yesCommand) {
                    this.deleteArchiveRecord();
                    navigator.goBack();

                    archiveList.clearAll();

                    this.openContactList();
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }
            // Deleting an account entry blanks the names, values and statusTexts slots at the
            // selected index instead of removing them, so the other indices stay valid.
            // updateAccountView runs whatever command was chosen.
            case 1031: {
                if (command == CommandSet.linkCommand) {
                    // Confirmed deletion
                    String text = backActionList.getSelectedItemText();

                    int index = indexOfAccountName(text, currentAccount);

                    String[] nameArray = currentAccount.names;
                    String[] valueArray = currentAccount.values;
                    currentAccount.userId = "";
                    currentAccount.password = "";
                    nameArray[index] = "";
                    valueArray[index] = "";
                    currentAccount.isCurrent = false;
                    currentAccount.requested = false;

                    boolean wasActiveAccount = false;
                    // The account is marked offline and currentIndex set to -1 only when the
                    // deleted entry was the active one.
                    if (currentAccount.activeIndex == currentAccount.currentIndex) {
                        wasActiveAccount = true;
                    }
                    if ( wasActiveAccount == true) {
                        currentAccount.online = false;
                        currentAccount.currentIndex = -1;
                    }

                    String[] statusText = currentAccount.statusTexts;
                    currentAccount.presence = "";
                    statusText[index] = "";
                    currentAccount.lastMessage = "";
                    currentAccount.clearReadFlag(index);
                    isOnline(currentAccount);
                }
                updateAccountView(currentAccount, false);
                this.alertManager.clearCommands();
                repaint = true;
                break;
            }

            // Clears the stored _CLIENT_ID before opening Settings.userAgent and ending the MIDlet
            // with notifyDestroyed. If userAgent is null, only the alert stops. Any other command
            // calls destroyApp.
            case 1033: {
                if (command == CommandSet.updateCommand) {
                    try {
                        this.alertManager.stop();
                        if (Settings.userAgent != null) {
                            this.stringTable.setText("_CLIENT_ID", null);
                            ((MIDlet) messenger).platformRequest(Settings.userAgent);
                            ((MIDlet) messenger).notifyDestroyed();
                        }
                    }
                    catch (Exception ex) {
                    }
                } else {
                    messenger.destroyApp(true);
                }

                repaint = true;
                break;
            }

            // OK with exactly one queued entry dials it directly. Two or more show a choice list,
            // with accountList dropped so the list is rebuilt. An empty or null queue does
            // nothing.
            case 1034: {
                if (command == Resources.okCommand && this.eventQueue != null) {
                    if (this.eventQueue.size() > 0) {
                        if (this.eventQueue.size() == 1) {
                            String phone = this.eventQueue.elementAt(0).toString();
                            this.dialPhone(phone);
                        }
                        else {
                            this.choiceList = null;
                            this.showChoiceList(this.eventQueue, this.lastLoginName);
                        }
                    }
                }

                repaint = true;
                break;
            }
            case 1035: {
                if (command == Resources.yesCommand) {
                    this.contactsList = null;
                    this.buildContactsList();
                    return 0;
                }
                break;
            }

            // On Yes, the selected vCard entry is re-filed in LinkStore under accountInfo.path,
            // with the link under its footer removed first. Its entries become eventQueue, and the
            // 1034 prompt then acts on them.
            case 1036: {
                if (command == Resources.yesCommand) {
                    Resources.selectCommand.setLabel(this.stringTable.getValue(617));
                    String key = statusView.path;
                    int i_2 = this.contactsList.getSelectedIndex();
                    TitledText item = (TitledText) this.queueE.elementAt(i_2);
                    String semiLabel = item.footer;
                    LinkStore.getInstance().removeLink(semiLabel);

                    LinkStore.getInstance().addEntry(key, item);
                    this.eventQueue = item.entries;

                    if (currentTarget == backTarget) {
                        Vector contactRow = this.buildContactRow(statusView);
                        this.showContactDetails(statusView, contactRow, this.eventQueue);
                    }
                    else {
                        navigator.pushTarget(currentTarget);
                    }

                    this.lastLoginName = item.getDisplayText();
                    String val_2 = ResourceLoader.replaceAll(this.stringTable.getValue(442), "%U", this.lastLoginName);
                    this.alertManager.showPrompt(val_2, Integer.MAX_VALUE, 1034, 0);
                    return 0;
                }
                break;
            }
            // An empty key is used when accountInfo is null. The details are shown again with no
            // entries because historyList was just dropped.
            case 1037: {
                if (command == Resources.yesCommand) {
                    String key = this.statusView != null ? this.statusView.path : "";
                    LinkStore.getInstance().removeByLabel(key);
                    LinkStore.getInstance().saveRecords();
                    this.historyList = null;
                    Vector list = this.buildContactRow(statusView);
                    this.showContactDetails(statusView, list, null);
                }

                break;
            }
            // Same removal as 1037, but here the contacts list is rebuilt instead of the details
            // view.
            case 1039: {
                if (command == Resources.yesCommand) {
                    String key = this.statusView != null ? this.statusView.path : "";
                    LinkStore.getInstance().removeByLabel(key);
                    LinkStore.getInstance().saveRecords();
                    this.historyList = null;
                    this.contactsList = null;
                    this.buildContactsList();
                    return 0;
                }

                break;
            }
            // Removes the selected conversation, then syncs the list's itemCount to the store size
            // and clamps the cursor so it does not point past the new count.
            case 1041: {
                if (command == Resources.yesCommand) {
                    int selected = chatList.getSelectedIndex();
                    ContactEntry entry = (ContactEntry) this.contactStore.getItem(selected);
                    String val_1 = entry.path;
                    ChatTranscript deleted = this.activeSession.getConversation(val_1);

                    this.activeSession.removeConversation(val_1);
                    this.activeSession.deactivate(deleted);
                    chatList.itemCount =
                            this.contactStore.items.size();

                    if (chatList.selectedIndex > chatList.itemCount) {
                        chatList.selectedIndex = chatList.itemCount;
                    }
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }


            case 1047: {
                Message2 task = (Message2) Splash.getInstance().data;
                Contact contact = task.contact;

                this.alertManager.resetColors();
                // The first choice passes the task to handleDeclined. It asks for no repaint
                // unless the sender's protocol is "yah" or "msn".
                if (command == CommandSet.primaryChoice) {
                    messageSender.handleDeclined(task);
                    if (!contact.isProtocol("yah") && !contact.isProtocol("msn")) {
                        repaint = false;
                    } else {
                        repaint = true;
                    }
                } else if (command == CommandSet.secondaryChoice) {
                    // The early goBack at the top of processCommand is skipped for state 1047, so
                    // this choice leaves the dispatcher screen itself. The other choice stays on
                    // it.
                    if (navigator.currentTarget instanceof Dispatcher) {
                        navigator.goBack();
                    }

                    // The task is kept in the contact's attributes under its built key, and the
                    // same key goes into the status title. The pending message is removed only
                    // after both are done.
                    String key2 = Message2.buildKey(task.messageKey);
                    if (contact.attributes == null) {
                        contact.attributes = new Hashtable<>();
                    }

                    contact.attributes.put(key2, task);
                    this.postStatus(key2, contact);
                    messageSender.removePendingMessage(task);
                    repaint = true;
                    this.alertsEnabled = true;
                }

                break;
            }

            // When the active session is activeConnection, the link comes from the "ovi" account's
            // string instead of the current account's. Failures from platformRequest are ignored.
            case 1049: {
                if (command == CommandSet.confirmCommand) {
                    try {
                        String browserUrl = this.getLocalizedString(90, currentAccount);
                        if (navigator.currentTarget == messageView) {
                            browserUrl = this.getLocalizedString(90, this.findAccount("ovi"));
                        }
                        ((MIDlet) messenger).platformRequest(browserUrl);
                    } catch (Exception ex) {
                    }
                }
                break;
            }
            // Commands are cleared and the alert stopped before the branch runs, and the case
            // always returns 0. When no archive is loaded, the record is deleted directly from the
            // store. When one is loaded, the contact list is cleared and shown again after the
            // archive command instead.
            case 1057: {
                this.alertManager.clearCommands();
                this.alertManager.stop();
                if (command == CommandSet.replaceCommand) {

                    if (!archiveLoaded) {
                        RecordStore store = null;

                        try {
                            store = RecordStore.openRecordStore("TS_IM_ARCHIVE", true);
                            // Column 1 of the archive entry holds the record id as decimal text.
                            // lastIndex goes back to -1 only after a successful delete. A failed
                            // parse or delete is swallowed.
                            int id = Integer.parseInt(this.archiveEntries[this.lastIndex][1]);
                            store.deleteRecord(id);
                            this.lastIndex = -1;
                        }
                        catch (Exception e) {

                        }
                        finally {
                            try {
                                // store is still null if opening failed. The resulting exception
                                // is swallowed here like any close failure.
                                store.closeRecordStore();
                            }
                            catch (Exception e) {
                            }
                        }
                    }


                    // closing2 is true only for the length of this onCommand call.
                    this.closing2 = true;
                    this.onCommand(CommandSet.saveCommand, alertForm);
                    this.closing2 = false;

                    if (archiveLoaded) {
                        navigator.goBack();
                        archiveList.clearAll();
                        this.openContactList();
                    }

                    this.archiveLoaded = false;
                }
                return 0;
            }
            // The primary choice resends the saved last status once and stamps its entry with the
            // current time. lastStatus is then cleared so it is not sent again.
            case 1058: {
                repaint = true;
                if (command == CommandSet.primaryChoice) {
                    navigator.goBack();
                    if (currentAccount.lastStatus != null) {
                        this.onCommand(CommandSet.sendCommand, currentAccount.lastStatus);
                        ContactEntry entry = currentAccount.getMessageList(false).findEntry(currentAccount.lastStatus);
                        entry.timestamp = System.currentTimeMillis();
                        currentAccount.lastStatus = null;
                    }
                }
                else {
                    if (this.messagePanel != null && navigator.currentTarget == this.messagePanel) {
                        this.messagePanel.setTitleAndIcons(this.stringTable.getImage(this.accountImagePath("/im_header")),
                                archiveList.getSelectedItemText(),
                                this.stringTable.getImage("/" + currentAccount.protocol + "/status_newim"));
                    } else if (this.archiveList != null && navigator.currentTarget == this.archiveList) {
                        this.refreshHeader();
                    }

                    Dispatcher.repaintInstance();
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }

            // Saves cachedIcon under photosDir as the entered name plus ".jpg". Result code 3 also
            // closes the pending view and opens the chat, with %U in the message replaced by the
            // file name. Follow-up messages use state 200, whose handler dismisses commandMenu.
            case 1063:
                this.alertManager.clearCommands();
                if (command == CommandSet.saveCommand) {
                    String ix = avatarPanel.getText() + ".jpg";
                    String path = CommandSet.photosDir + ix;
                    byte ermsg = Utils.writeFile(cachedIcon, path, true);
                    String result = this.getLabel(ermsg);
                    if (result != null) {
                        if (ermsg == 3) {
                            this.imageForm = null;
                            this.releaseLoginForm();
                            navigator.navigateTo(mainForm);
                            this.alertManager.showText(ResourceLoader.replaceAll(result, "%U", ix),
                                    Integer.MAX_VALUE, 200);
                        } else {
                            this.alertManager.showText(result, Integer.MAX_VALUE, 200);
                        }
                    }

                    repaint = false;
                    break;
                }

                repaint = true;
                break;

            case 1064:
                if (command == Resources.okCommand) {
                    navigator.goBack();
                    searchScreen.cancel();
                    this.searchScreen = null;
                }
                break;

            // An unknown alert state skips the repaint logic and returns 2, but it still resets
            // colours when no alert is active.
            default:
                if (!Splash.isActive()) {
                    this.alertManager.resetColors();
                }
                return 2;
        }

        // Colours are reset only when no alert is showing any more, so an alert opened inside a
        // case keeps its colours.
        if (!Splash.isActive()) {
            this.alertManager.resetColors();
        }

        return repaint ? 1 : 0;
    }

    /**
     * Stores the status title as the localized string 470 followed by " - " and the key.
     * stripTitlePrefix undoes this.
     */
    private void postStatus(String key, Contact contact) {
        String bubbleTitle = this.stringTable.getValue(470) + " - " + key;
        contact.getMessageList(false).put(ContactGroups.statusKey, bubbleTitle);
    }

    // Removes the localized status prefix that postStatus puts in front of a key
    private String stripTitlePrefix(String title) {
        String basePrefix = this.stringTable.getValue(470) + " - ";
        return title.substring(basePrefix.length());
    }

    // ─── Create the two message choice commands from their labels ─────────────

    public final void initChoiceCommands() {
        String commandLabel = this.stringTable.getValue(624);

        CommandSet.primaryChoice = new MenuCommand(commandLabel, 1, 12);
        commandLabel = this.stringTable.getValue(606);
        CommandSet.secondaryChoice = new MenuCommand(commandLabel, 1, 12);
    }

    /**
     * An invitation from requester (InviteUser-Request): alert 1002 with Accept and Decline;
     * processCommand sends the answer back.
     */
    public final void showInvitation(String requester) {
        this.alertManager.setCommands(CommandSet.acceptCommand, CommandSet.denyCommand);
        this.alertManager.showTextWithData(ResourceLoader.replaceAll(this.stringTable.getValue(417), "%U", requester),
                2147483647L, 1002, 1, requester);
    }

    // ─── Show the option screen for an incoming message task ──────────────────

    public final void showMessageMenu(String convTitle, Message2 task) {

        if (this.cacheForm == null) {
            this.cacheForm = new ItemMenuScreen(this, 1003);
            this.cacheForm.setMode(1);
            this.cacheForm.setTarget(task, 0);

            Contact contact = task.contact;

            // Retrieve menu item labels
            String yahooLabel = this.getLocalizedString(102, contact);
            String msnLabel = this.getLocalizedString(104, contact);
            String friendLabel = this.getLocalizedString(74, contact);
            String removeLabel = this.getLocalizedString(39, contact);
            String blockLabel = this.getLocalizedString(36, contact);
            String pendingLabel = this.getLocalizedString(35, contact);

            // Fall back to empty string if convTitle is null
            String effectiveTitle = "";
            if (convTitle != null) {
                effectiveTitle = convTitle;
            }

            // Set the header image and text

            Image headerImg = this.stringTable.getImage(
                    "/" + contact.protocol + "/im_header");
            String addText = this.stringTable.getValue(571);
            this.cacheForm.setHeader(headerImg, addText);

            // Set the radio-button images
            this.cacheForm.layoutMode = 1;
            CheckableItem.setArrowImages(
                    this.stringTable.getImage("/imgRadioNotSel"),
                    this.stringTable.getImage("/imgRadioSel"));

            String friendText = ResourceLoader.replaceAll(friendLabel, "%U", effectiveTitle);

            ListItem friendItem = new ListItem(-1, 0, friendText);
            this.cacheForm.addItem(friendItem);

            if (removeLabel != null) {
                ListItem entry2 = new ListItem(-1, 0, removeLabel);
                this.cacheForm.addItem(entry2);
            }

            this.appIcon = new CheckableItem(6, blockLabel);
            this.closeButton = new CheckableItem(6, pendingLabel);

            // The extra toggles exist only while the title is not in a group yet
            ContactGroups ct = contact.getMessageList(false);
            boolean inContactList = ct.findGroup(effectiveTitle) != null;

            if (!inContactList) {
                this.friendToggleC = new CheckableItem(4, msnLabel);
                if (contact.isProtocol("yah")) {
                    this.alertCheck = new CheckableItem(4, yahooLabel);
                }
            }

            this.cacheForm.addItem(this.appIcon);

            // For "yah", friendToggleC goes before closeButton and alertCheck after it, both
            // narrowed to width 20. Other protocols get friendToggleC after closeButton.
            if (contact.isProtocol("yah") && !inContactList) {
                this.cacheForm.addItem(this.friendToggleC);
            }

            this.cacheForm.addItem(this.closeButton);

            if (!inContactList) {
                if (contact.isProtocol("yah")) {
                    this.cacheForm.addItem(this.alertCheck);
                    this.alertCheck.setWidth(20);
                    this.friendToggleC.setWidth(20);
                    this.alertCheck.checked = false;
                } else {
                    this.cacheForm.addItem(this.friendToggleC);
                }
                // Defaults: friendToggleC and appIcon checked, alertCheck and closeButton
                // unchecked.
                this.friendToggleC.checked = true;
            }

            this.appIcon.checked = true;
            this.closeButton.checked = false;

            this.cacheForm.setSelection(this.cacheForm.items, -1);

            // Build command bar
            this.cacheForm.addCommand(Resources.okCommand);
            this.cacheForm.addCommandAt(Resources.backCommand, 1);
            this.cacheForm.listener = this;


            this.cacheForm.listener = this;
            navigator.pushTarget(this.cacheForm);
        }
    }

    // ─── Tear down the option screen ──────────────────────────────────────────

    private void closeMenu() {
        this.cacheForm.removeCommand(Resources.okCommand);
        this.cacheForm.clear();
        this.appIcon = null;
        this.closeButton = null;
        this.friendToggleC = null;
        this.alertCheck = null;
        this.cacheForm = null;
        this.alertsEnabled = true;
    }

    /**
     * Acts only when the input field's last character is a newline. A lone newline clears the
     * field and shows alert 1014 for 3000 ms. Otherwise the text is sent.
     */
    public final void onItem(Item item) {
        String inputText;
        if ((item == this.inputField) &&
                ((inputText = this.inputField.getString()).length() != 0)) {
            char lastChar;
            if ((lastChar = inputText.charAt(inputText.length() - 1)) == '\n' && inputText.length() == 1) {
                this.inputField.setString("");
                this.alertManager.showText(stringTable.getValue(362), 3000, 1014);
                return;
            }
            if (lastChar == '\n') {
                handleOk(CommandSet.sendCommand);
            }
        }
    }

    /**
     * A null target means the current screen, except for the global command. If it is still null
     * afterwards, generic dispatch always runs.
     */
    public final void onCommand(Command cmd, Object commandable) {
        try {
            if (commandable == null && cmd != CommandSet.globalCommand) {
                commandable = Dispatcher.getScreen();
            }

            int canvasId = 0;

            if (commandable instanceof BaseCanvas) {
                canvasId = ((BaseCanvas) commandable).code;
            } else {
                canvasId = this.screenId(commandable);
            }

            // Info and exit/quit are handled before the alert check, so they work even while an
            // alert is showing.
            if (cmd == Resources.menuCommand) {
                this.commandDispatcher.handleAction(canvasId);
                return;
            }
            if (cmd == Resources.exitCommand || cmd == CommandSet.quitCommand) {
                // While an account holds a session, exit persists state and signs out before the app ends.
                this.refreshStatusText();
                if (this.closing) {
                    this.alertManager.stop();
                    this.alertManager.clearCommands();
                    MessengerManager.getInstance().persist();
                    // Signs every account out; closeChat ends the MIDlet after the last one.
                    this.finishSending();
                } else {
                    this.messenger.destroyApp(true);
                }
                return;
            }

            // While an alert is active, the command belongs to it and per-screen routing is
            // skipped.
            if (Splash.isActive()) {
                this.processCommand(cmd, commandable);
                return;
            }

            if (busy) {
                this.disableSlowPolling();
            }

            boolean success = false;

            // Each per-screen handler decides whether the generic dispatchCommand still runs.
            // Unlisted screen ids always dispatch.
            switch (canvasId) {
                case 1002:
                    success = this.commandDispatcher.handleLoginCommand(cmd);
                    break;
                case 1003:
                    success = this.commandDispatcher.onSaveCommand(cmd);
                    break;
                case 1004:
                    success = this.commandDispatcher.handleAddCommand(cmd);
                    break;
                case 1005:
                    success = this.commandDispatcher.saveStatus(cmd);
                    break;
                case 1006:
                    success = this.commandDispatcher.handleSettingsCommand(cmd);
                    break;
                case 1007:
                    success = this.commandDispatcher.handleAddContactCommand(cmd);
                    break;
                case 1009:
                    success = this.commandDispatcher.handleListCommand(cmd);
                    break;
                case 1014:
                    success = this.commandDispatcher.onEmoticonCommand(cmd);
                    break;
                case 1015:
                    success = this.commandDispatcher.handleRefresh(cmd);
                    break;
                case 1016:
                    success = this.commandDispatcher.handleCancel(cmd);
                    break;
                case 1017:
                    success = this.commandDispatcher.handleSelectCommand(cmd);
                    break;
                case 1018:
                    success = this.commandDispatcher.handleHelpTopicCommand(cmd);
                    break;
                case 1021:
                    success = this.commandDispatcher.handleOk(cmd);
                    break;
                case 1022:
                    success = this.commandDispatcher.handleBack(cmd);
                    break;
                case 1023:
                    success = this.commandDispatcher.onComposeCommand(cmd);
                    break;
                case 1024:
                    success = this.commandDispatcher.onPasswordCommand(cmd);
                    break;
                case 1026:
                    success = this.commandDispatcher.handleSearchCommand(cmd);
                    break;
                case 1031:
                    success = this.commandDispatcher.handleNameCommand(cmd);
                    break;
                case 1034:
                    success = this.commandDispatcher.onArchiveCommand(cmd);
                    break;
                case 1035:
                    success = this.commandDispatcher.reloadScreen();
                    break;
                case 1036:
                    success = this.commandDispatcher.onListCommand(cmd);
                    break;
                case 1038:
                    success = this.commandDispatcher.handleSend(cmd);
                    break;
                // The about screen is shown before the settings handler runs.
                case 1039:
                    this.showAbout();
                    success = this.commandDispatcher.onImageListCommand(cmd);
                    break;
                case 1042:
                    success = this.commandDispatcher.handleInsertCommand(cmd);
                    break;
                case 1043:
                    success = this.commandDispatcher.handleRenameCommand(cmd);
                    break;
                case 1044:
                    success = this.commandDispatcher.handleCommandMenu(cmd);
                    break;
                case 1046:
                    success = this.commandDispatcher.onMidletCommand(cmd);
                    break;
                case 1053:
                    success = this.commandDispatcher.handleTransferCommand(cmd);
                    break;
                case 1056:
                    success = this.commandDispatcher.handleAboutCommand(cmd);
                    break;
                case 1057:
                    success = this.commandDispatcher.onCaptureCommand(cmd);
                    break;
                case 1058:
                    success = this.commandDispatcher.onMenuCommand(cmd);
                    break;
                case 1059:
                    success = this.commandDispatcher.handleStatusCommand(cmd);
                    break;
                case 1061:
                    success = this.commandDispatcher.onBackCommand(cmd);
                    break;
                case 1063:
                    success = this.commandDispatcher.handleNewContactCommand(cmd);
                    break;
                case 1065:
                    success = this.commandDispatcher.onUploadCommand(cmd);
                    break;
                case 1067:
                    success = this.commandDispatcher.onColorCommand(cmd);
                    break;

                default:
                    success = true;
                    break;
            }

            if (commandable == null) {
                success = true;
            }

            if (success) {
                this.commandDispatcher.dispatchCommand(cmd, canvasId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	private void displayMessage(String remoteId, Contact contact)
	{
		ConversationStore connection;
		ChatTranscript conversation;
		if ((conversation = (connection = contact.getConnection()).getConversation(remoteId)) == null)
			return;
		ContactGroups contactList = contact.getMessageList(false);
		boolean pinned = conversation.pinned;
		// A false result leaves no current conversation, so the view and pending message are
		// reset; otherwise connection.current is shown and must be non-null.
		if (!connection.removeConversation(remoteId))
		{
			if (!pinned)
			{
				// messageFailed is raised only while the cache form is on screen; flushed is
				// raised for any unpinned conversation.
				if (cacheForm != null && navigator.currentTarget.equals(cacheForm))
					messageFailed = true;
				handling = true;
			}
			chatList.cancelPendingMessage();
			connection.current = null;
			notifier.setDisplayName(null, contact);
			chatView.reset();
			// The last chat closed: back to the contact list, as the chat's Back leaves it.
			if (navigator.currentTarget == mainForm)
			{
				active = false;
				navigator.popScreen();
				selectAccount(contact);
				chatList.refresh();
			}
		}
		else
		{
			chatView.bindConversation(connection.current, contactList, connection, contact);
			connection.current.resetUnread();
			notifier.onFocus(true);
			showOffline = true;
			if (contact.isProtocol("ovi"))
			{
				ContactEntry contact2;
				if ((contact2 = contactList.findEntry(connection.current.title)) == null)
					notifier.setAvatar(null);
				else
					notifier.setAvatar(contact2.image);
			}
			chatView.attachToForm(mainForm);
			chatView.requestRepaint();
		}
		// Moves the visible window up by one when it does not start at the top, e.g. first 3 and
		// last 5 become 2 and 4; afterwards last is never below first.
		if (contactList.firstRow > 1)
		{
			contactList.selected -= 1;
			contactList.firstRow -= 1;
		}
		if (contactList.selected < contactList.firstRow)
			contactList.selected = contactList.firstRow;
	}

	private void finishSending()
	{
		selectedIndex = 0;
		if (chatList != null)
		{
			chatList.bind(this, null);
			chatList.firstVisibleRow = 0;
			chatList.anchorIndex = 0;
		}
		// Every contact gets both event notifications. Only those with a bad header or status 3 or
		// more are also delivered or re-queued, and of those only the ones below 9 are blocked
		// first.
		for (int loop = 0; loop < contacts.size(); loop++)
		{
			Contact contact;
			if ((contact = (Contact)contacts.elementAt(loop)).hasBadHeader()
					|| contact.statusCode >= 3)
			{
				if (contact.statusCode < 9)
					messageService.blockContact(contact);
				if (messageService.hasActiveTask(contact))
					contact.setStatusCode((byte)2);
				else
					deliverMessage(contact);
				if (!currentAccount.hasBadHeader() && contact != currentAccount)
					openContact(contact);
				selectedIndex += 1; // keeps the MIDlet from exiting
			}
			MessengerManager.getInstance().notifyEvent(contact.protocol, -1);
			MessengerManager.getInstance().updateStatus(contact.protocol, false);
		}
		forceReconnect = true;
		if (forceReconnect && selectedIndex == 0) // nothing left pending, so close the application
			messenger.destroyApp(true);
	}

	public final int screenId(Object w)
	{
		int i;
		// Matches by identity in this order. A null argument matches the first of these fields
		// that is still null, and any other object maps to 1055 whenever a chat view exists.
		if (w == messageBox)
			i = 1023;
		else if (w == inputBox)
			i = 1026;
		else if (w == avatarAlert)
			i = 1024;
		else if (w == searchScreen)
			i = 1057;
		else if (w == mainForm)
			i = 1021;
		else if (chatView != null)
			i = 1055;
		else
			i = -1;
		return i;
	}

	public final void deliverMessage(Contact contact)
	{
		// Every delivery resets the type to 0 and raises the retry count.
		contact.type = 0;
		notifier.setDisplayName(getLocalizedString(0, contact), contact);
		messageSender.sendOnce(287, contact);
		contact.retryCount += 1;
		contact.requested = false;
		System.currentTimeMillis();
	}

	public final void startSend()
	{
		trySend();
	}

	private boolean trySend()
	{
		return isSupported(0);
	}

	private boolean isSupported(int returnStatus)
	{
		this.messageService.unblockContact(this.currentAccount);
		// validate we have username and password
		String message;
		// The user name is trimmed, but the password in text2 is used as typed.
		String content = (message = bannerPanel.getText()).trim();
		String text2 = inputField2.getText();
		boolean checked = cancelIcon.checked;
		if (!Utils.isEmpty(content) && !Utils.isEmpty(text2))
		{
			notifier.stopAnimation();
			if (currentAccount.isProtocol("msn"))
				content = appendDomainIfMissing(content);
			String text3;
			if ((text3 = getAccountString(47, currentAccount)) != null && text3.length() == 0)
				text3 = ((MIDlet)messenger).getAppProperty(new StringBuffer().append(currentAccount.protocol.toUpperCase()).append("_PROV_URL").toString());
			if (currentAccount.hasBadHeader())
			{
			}
			currentAccount.account = text3;
			currentAccount.online = checked;
			// With returnStatus 1 the account is marked read and typed, but no login starts and
			// false is returned.
			if (returnStatus == 1)
			{
				markRead(currentAccount);
			}
			currentAccount.type = 1;
			if (returnStatus == 1)
				return false;
			messageSender.beginLogin(content, text2.getBytes(), currentAccount);
			currentAccount.showTime = false;
			notifier.setContactName(content, currentAccount);
			currentAccount.expanded = true;
			reopenCurrent();
			if (activeSession.hasConversations())
			{
				activeSession.clear();
				if (!currentAccount.editable)
					currentAccount.getConnection().save(currentAccount);
			}
			if (currentAccount.editable || currentAccount.statusCode >= 9)
			{
				activeSession.loadAll(content);
			}
			activeSession.hasPending = activeSession.hasActiveConversation();
			return true;
		}
		// Empty credentials also clear the cancel checkbox.
		if (checked)
			cancelIcon.checked = false;
		return false;
	}

	private void layoutScreen()
	{
		if (this.currentContact == null)
			return;
		Contact contact = this.currentContact;
		// Cleared before any work, so each assigned contact is processed at most once, even when
		// its credentials turn out empty.
		this.currentContact = null;
		this.messageService.unblockContact(contact);
		String text;
		String userid = (text = contact.userId).trim();
		String password = contact.password;
		boolean remember = contact.remember;
		boolean current = contact.isCurrent;
		boolean secure = contact.secure;
		if (!Utils.isEmpty(userid) && !Utils.isEmpty(password))
		{
			notifier.stopAnimation();
			if (contact.protocol.equals("msn"))
				userid = appendDomainIfMissing(userid);
			String text3;
			if ((text3 = getAccountString(47, contact)) != null && text3.length() == 0)
				text3 = ((MIDlet)messenger).getAppProperty(new StringBuffer().append(contact.protocol.toUpperCase()).append("_PROV_URL").toString());
			if (contact.hasBadHeader())
			{
			}
			contact.account = text3;
			contact.setCredentials(userid, password, current, remember, secure);
			contact.type = 1;
			messageSender.beginLogin(userid, password.getBytes(), contact);
			contact.showTime = false;
			if (contact == currentAccount)
				openChat(contact, true);
			// Unlike isSupported, the session is cleared only when the contact is the current
			// account.
			if (activeSession.hasConversations())
			{
				if (contact == currentAccount)
					activeSession.clear();
				if (!contact.editable)
					contact.getConnection().save(contact);
			}
			if (contact.editable || contact.statusCode >= 9)
				activeSession.loadAll(userid);
			activeSession.hasPending = activeSession.hasActiveConversation();
			return;
		}
		if (current)
			cancelIcon.checked = false;
	}

	private void showAvatar()
	{
		if (smileyGrid == null)
		{
			smileyGrid = new GridPickerCanvas(1014);
			smileyGrid.listener = this;
			Dispatcher.showLoading = false;
			app.setupScreen(smileyGrid, null, buildResourcePath("/im_header"));
			smileyGrid.addCommand(Resources.nextCommand, 1);
		}
		else
			smileyGrid.clearAll();
		smileyGrid.setHeader(stringTable.getImage(buildResourcePath("/im_header")), getLocalizedString(29, currentAccount));
		smileyGrid.setGrid(currentAccount.smileyWidth, currentAccount.smileyHeight);
		int max = currentAccount.scrollMax;
		byte[] mask = new byte[currentAccount.smileyWidth * currentAccount.smileyHeight];
		for (int i = 0; i < mask.length; i += 1)
			mask[i] = 1; // all cells on
		// Clears the last scrollMax cells. With a 4 by 3 grid and scrollMax 2 there are 12 cells,
		// and cells 11 and 10 become 0; a scrollMax of 0 or less clears none, and one at or above
		// the cell count clears them all.
		for (int i = mask.length - 1; i > mask.length - 1 - max; i -= 1)
			mask[i] = 0; // trailing cells off
		smileyGrid.setCellMask(mask);
		smileyGrid.setBackgroundImage(currentAccount.smileyDialogImage, 0);
		busy2 = true;
		navigator.pushTarget(smileyGrid);
	}

	private void refreshList()
	{
		if (resultList == null)
		{
			resultList = new ImageListMenu(1059);
			resultList.addCommand(Resources.backCommand, 1);
			Resources.selectCommand.setLabel(stringTable.getValue(617));
			resultList.setCommandListener(this, Resources.selectCommand);
			resultList.setHeader((Image)null, stringTable.getValue(582));
			resultList.setTopOffset(notifier.rowHeight);
			resultList.listener = this;
		}
		resultList.selectionEnabled = true;
		Vector items = new Vector();
		items.addElement(chatList.loadIcon("/status_online"));
		resultList.addKeyedItem("1", CommandSet.onlineStatus.label);
		if (currentAccount.isProtocol("aim")
				|| currentAccount.isProtocol("icq")
				|| currentAccount.isProtocol("mys"))
		{
			items.addElement(chatList.loadIcon("/status_away"));
			resultList.addKeyedItem("7", CommandSet.awayStatus.label);
		}
		if (currentAccount.isProtocol("msn")
				|| currentAccount.isProtocol("yah")
				|| currentAccount.isProtocol("gta"))
		{
			items.addElement(chatList.loadIcon("/status_busy"));
			resultList.addKeyedItem("3", CommandSet.busyStatus.label);
		}
		if (currentAccount.statusCode != 12 && !currentAccount.isProtocol("gta"))
		{
			items.addElement(chatList.loadIcon("/status_invisible"));
			resultList.addKeyedItem("2", CommandSet.invisibleStatus.label);
		}
		// Icons follow the order the items were added; the custom status item is added afterwards
		// and has no icon entry.
		resultList.setIcons(items, items);
		if (currentAccount.isProtocol("yah") || currentAccount.isProtocol("gta"))
			resultList.addKeyedItem("8", CommandSet.customStatus.label);
		navigator.pushTarget(resultList);
	}

	private void setVisibleFlag(boolean msgReturn)
	{
		if (quickTextList == null)
		{
			quickTextList = new ImageListMenu(1042);
			quickTextList.setListFont(listFont);
			quickTextList.setSize(App.shared.getIntWithRadix(306, 16), App.shared.getIntWithRadix(306, 16));
			quickTextList.addCommand(Resources.backCommand, 1);
			quickTextList.setCommandListener(this, Resources.selectCommand);
			quickTextList.listener = this;
			quickTextList.listener = this;
			quickTextList.selectionEnabled = true;
			// msgReturn picks the label and header only when the menu is first built. Later calls
			// keep what the first call chose and only refill the account names, which must be
			// non-null.
			if (msgReturn)
			{
				Resources.selectCommand.setLabel(stringTable.getValue(602));
				quickTextList.setHeader(stringTable.getImage("/im_header"), stringTable.getValue(568));
			}
			else
			{
				Resources.selectCommand.setLabel(stringTable.getValue(617));
				quickTextList.setHeader(stringTable.getImage("/im_header"), stringTable.getValue(575));
				alertManager.busy = false;
			}
		}
		else
			quickTextList.clearAll();
		for (int i = 0; i < accountNames.length; i++)
			quickTextList.addEntry(accountNames[i]);
		busy2 = true;
		navigator.pushTarget(quickTextList);
	}

	private void setMuted(String text)
	{
		if (inputBox == null)
		{
			inputBox = new TextBox(stringTable.getValue(504), "", 256, TextField.NON_PREDICTIVE);
			inputBox.setCommandListener(Dispatcher.getInstance());
			inputBox.addCommand(CommandSet.saveCommand);
			inputBox.addCommand(Resources.backCommand);
		}
		// Clearing and then inserting replaces the contents; text longer than the 256-character
		// limit makes insert throw IllegalArgumentException.
		inputBox.setString("");
		inputBox.insert(text, 0);
		navigator.pushTarget(inputBox);
	}

	private Message2 createRequest(int requestType)
	{
		return MessengerService.createTaskOfType(requestType, 2, currentAccount);
	}

	private void selectContact()
	{
		int i = 0;
		if (currentAccount == null)
		{
			// pick the first contact whose header check fails
			for (int y = 0; y < contacts.size(); y++)
			{
				if (((Contact)contacts.elementAt(y)).hasBadHeader())
				{
					i = y;
					break;
				}
			}
		}
		else if ((i = contacts.indexOf(currentAccount)) == -1)
			i = 0;
		Object object;
		if ((object = contacts.elementAt(i)) instanceof Contact)
		{
			Contact c = (Contact)object;
			appLabels.clear();
			appLabels.setLabel(c.level);
			if (c != null)
				openContact(c);
		}
		baseScreen.updateHeight();
	}

	private void showSelectedItem()
	{
		handleMessageItem(activeSession.current);
	}

	private void handleMessageItem(ChatTranscript convStore2)
	{
		ImageAttachment ia;
		if ((ia = convStore2.getAttachment(convStore2.getSelectedIndex())) != null)
		{
			// Only attachments of type 1 are shown; other types and a null attachment are ignored.
			switch (ia.type)
			{
				case 1:
					showAudioMessage(ia);
					break;
				default:
					break;
			}
		}
	}

	private void showAudioMessage(ImageAttachment imageAttachment)
	{
		if (pendingView == null)
		{
			pendingView = new MessagePanel(1015);
			pendingView.listener = this;
			pendingView.addCommand(Resources.nextCommand, 1);
			pendingView.setCommandListener(this, CommandSet.okCommand);
		}
		pendingView.setHeader(stringTable.getImage(buildResourcePath("/im_header")));
		byte[] bytes = imageAttachment.imageData;
		pendingView.clearAll();
		pendingView.loadImage(bytes, 2, true);
		navigator.pushTarget(pendingView);
	}

	private void sendOviRequest(String g)
	{
		ContactGroups usersList;
		ContactEntry user;
		// request the avatar of a contact whose image is not loaded yet
		if ((user = (usersList = currentAccount.getMessageList(false)).findEntry(g)) != null
				&& user.image == null && currentAccount.isProtocol("ovi"))
		{
			user.hidden = true;
			Message2 message;
			(message = createRequest(1042)).setRecipients((Vector)null, g);
			message.waitForReply = true;
			messageSender.sendAndWait(message);
		}
	}

	public final void onCommand(Command command, String content)
	{
		// The avatar request goes out before the chat view is rebuilt.
		if (currentAccount.isProtocol("ovi"))
			sendOviRequest(content);
		// The old view, field and form are dropped before new ones are built around the selected
		// conversation.
		active = true;
		chatView = null;
		inputField = null;
		mainForm = null;
		ChatTranscript conversation = activeSession.selectConversation(content);
		if (exitRequested)
		{
			resetAlert();
			contactStore.selected = 0;
			contactStore.firstRow = 0;
		}
		inputField = new TextField(null, "", 256, TextField.NON_PREDICTIVE);
		int i;
		if ((i = stringTable.getIntWithRadix(254, 10)) <= 0)
			Resources.plainFont.getHeight();
		// 18432 is LAYOUT_2 (0x4000) plus LAYOUT_EXPAND (0x800).
		inputField.setLayout(18432);
		mainForm = new Form(null);
		if (!currentAccount.isProtocol("gta"))
			mainForm.addCommand(Resources.nextCommand);
		mainForm.setItemStateListener(Dispatcher.getInstance());
		mainForm.setCommandListener(Dispatcher.getInstance());
		mainForm.append(inputField);
		int i1;
		if ((i1 = stringTable.getIntWithRadix(125, 10)) <= 0)
		{
			// With no positive height in the string table, the chat view takes what the form
			// leaves beside the input field, e.g. 300 minus 40 gives 260.
			i1 = mainForm.getHeight() - inputField.getMinimumHeight();
		}
		chatView = new ConversationItem(content, i1);
		mainForm.insert(0, chatView);
		inputField.setString(conversation.getHint());
		chatView.bindConversation(conversation, contactStore, activeSession, currentAccount);
		chatView.attachToForm(mainForm);
		chatView.isReadOnly = true;
		if (navigator.currentTarget == mainForm)
			chatView.requestRepaint();
		else
			navigator.pushTarget(mainForm);
		navigator.display.setCurrentItem(inputField);
		conversation.opened = true;
		if (command.equals(CommandSet.photoCommand))
		{
			dispatchCommand(CommandSet.photoCommand, mainForm);
			return;
		}
		if (command.equals(CommandSet.cameraCommand) || command.equals(CommandSet.galleryCommand))
		{
			// forward the command once the chat form is shown
			(new Thread() {
				private final Command selectedCommand;
				private final AppContext2 owner;

				{
					owner = AppContext2.this;
					selectedCommand = command;
				}

				public final void run()
				{
					// mainForm is read when the thread runs, not when it is created, so a form
					// rebuilt by a later onCommand is the one that receives the command.
					AppContext2.getInstance().dispatchCommand(selectedCommand, owner.mainForm);
				}
			}).start();
		}
	}

	private void showPhoto(byte[] bytes)
	{
		pendingPhotoView = new MessagePanel(1067);
		pendingPhotoView.setCommandListener(this, null);
		pendingPhotoView.listener = this;
		pendingPhotoView.listener = this;
		pendingPhotoView.setHeader(stringTable.getImage(buildResourcePath("/im_header")));
		avatarBytes = (byte[])bytes;
		pendingPhotoView.clearAll();
		// A null photo leaves the panel empty and not pushed; an image that fails to decode shows
		// an alert instead.
		if (avatarBytes == null)
			return;
		boolean loaded;
		if (!(loaded = pendingPhotoView.loadImage(avatarBytes, 2, true)))
		{
			alertManager.showText(stringTable.getValue(371), 2147483647L, 200);
			return;
		}
		pendingPhotoView.addCommand(Resources.nextCommand, 1);
		navigator.pushTarget(pendingPhotoView);
		Dispatcher.repaintInstance();
	}

	private void showImage(byte[] imageName, String imageUrl, MenuCommand accountId)
	{
		imageForm = new MessagePanel(1016);
		if (accountId == null)
		{
			CommandSet.photoCommand.setLabel(self.stringTable.getValue(619));
			imageForm.setCommandListener(this, CommandSet.photoCommand);
		}
		else
			imageForm.setCommandListener(this, accountId);
		if (imageName == null)
		{
			// With no bytes given, the snapshot comes from the avatar camera when no command was
			// passed and from the search camera otherwise; that view must exist.
			if (accountId == null)
				avatarBytes = avatarAlert.getSnapshot("jpeg");
			else
				avatarBytes = searchScreen.getSnapshot("jpeg");
		}
		else
			avatarBytes = (byte[])imageName;
		imageForm.clearAll();
		if (avatarBytes == null)
			return;
		// A null URL gives a title that starts with " (".
		String title = new StringBuffer().append(imageUrl == null ? "" : imageUrl).append(" (").append(Utils.formatKilobytes(avatarBytes.length)).append(" KB)").toString();
		imageForm.setHeader(stringTable.getImage(buildResourcePath("/im_header")), title);
		boolean loaded;
		if (!(loaded = imageForm.loadImage(avatarBytes, 2, true)))
		{
			alertManager.showText(stringTable.getValue(371), 2147483647L, 200);
			return;
		}
		try
		{
			if (accountId == null)
			{
				if (lastCommand != null)
				{
					if (lastCommand.equals(CommandSet.photoCommand) || lastCommand.equals(CommandSet.galleryCommand)
							|| lastCommand.equals(CommandSet.cameraCommand) || lastCommand.equals(Resources.selectCommand))
						imageForm.addCommand(Resources.nextCommand, 1);
				}
				else
					imageForm.addCommand(Resources.nextCommand, 1);
			}
			else
				imageForm.addCommand(Resources.nextCommand, 1);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		if (Utils.isEmpty(imageUrl))
			currentImageName = new StringBuffer().append("Image").append(++scrollIndex).append(".jpg").toString();
		else
			currentImageName = imageUrl;
		navigator.pushTarget(imageForm);
		Dispatcher.repaintInstance();
	}

	private void sendImage()
	{
		decodeImage(this.avatarBytes);
		try
		{
			// If decoding or scaling throws, the unscaled bytes go on to the next step.
			int size = previewSize();
			this.avatarBytes = Utils.encodeBmp(Utils.scaleImage(Image.createImage(this.avatarBytes, 0, this.avatarBytes.length), size, size));
		}
		catch (Exception exception)
		{
		}
		// The encoding comes from the avatar camera when one is open and falls back to appVersion
		// when it is empty.
		String encoding = null;
		if (avatarAlert != null)
			encoding = avatarAlert.encoding;
		if (Utils.isEmpty(encoding))
			encoding = defaultImageName;
		String localeCode = findLocaleCode(encoding);
		// Narrowing the clock to byte keeps only its low 8 bits, so the id is always between -128
		// and 127; a clock whose low byte is 0xF4 gives "-12".
		String messageId = Integer.toString((byte)(int)System.currentTimeMillis());
		byte[] thumbnail = this.avatarBytes;
		try
		{
			int size = thumbnailSize();
			// The thumbnail is scaled from the preview-sized bytes made above; if either scaling
			// throws, the bytes from the previous step are kept.
			thumbnail = Utils.encodeBmp(Utils.scaleImage(Image.createImage(this.avatarBytes, 0, this.avatarBytes.length), size, size));
		}
		catch (Exception exception)
		{
		}
		// Type 1 is the type handleMessageItem routes to showAudioMessage, so selecting this item
		// opens the picture in the viewer panel.
		ImageAttachment imageAttachment = new ImageAttachment(messageId, 1, thumbnail, localeCode);
		chatView.chat.selectedItem = imageAttachment;
		navigator.backTo(mainForm);
		String str = currentAccount.userId;
		messageSender.sendImage(this.avatarBytes,
				str,
				activeSession.current.title,
				localeCode, currentAccount, currentImageName, null);
		if (avatarAlert != null)
			closeAvatarPicker();
		if (this.galleryList != null)
			closeGallery();
		// The bytes and name belong to this send only.
		this.avatarBytes = null;
		currentImageName = null;
	}

	private void showAvatarPicker()
	{
		avatarAlert = null;
		avatarAlert = new CameraView(CameraView.MODE_VIDEO, 1024);
		avatarAlert.addCommands(CommandSet.captureCommand, Resources.nextCommand);
		avatarAlert.setCommandListener(null, null);
		avatarAlert.listener = this;
		avatarAlert.setHeader(stringTable.getImage(buildResourcePath("/im_header")));
		// As showSearch: where the capture player can't be made, the notice (lang 341) is shown
		// instead of the camera view.
		if (avatarAlert.errorMessage != null)
		{
			avatarAlert = null;
			alertManager.showText(stringTable.getValue(341), 2147483647L, 200);
			return;
		}
		navigator.pushTarget(avatarAlert);
	}

	private void closeAvatarPicker()
	{
		avatarAlert.clearAll();
		avatarAlert = null;
		// imageForm must be non-null here, unlike in closeGallery, which checks it.
		imageForm.clearAll();
		imageForm = null;
		// References are dropped before System.gc() so the camera view and image panel can be
		// reclaimed; an interrupted sleep just ends the method.
		System.gc();
		try
		{
			Thread.sleep(50L);
		}
		catch (Exception exception)
		{
			return;
		}
	}

	private void closeGallery()
	{
		galleryList.clearAll();
		galleryList = null;
		if (imageForm != null)
		{
			imageForm.clearAll();
			imageForm = null;
		}
		bannerImage = null;
		avatarImages.removeAllElements();
		queueE.removeAllElements();
		imageLabels.removeAllElements();
		System.gc();
		try
		{
			Thread.sleep(50L);
		}
		catch (Exception exception)
		{
			return;
		}
	}

	private void showGallery(boolean withView)
	{
		if (galleryList == null)
		{
			galleryList = new ImageListMenu(1039);
			galleryList.listener = this;
			Resources.selectCommand.setLabel(stringTable.getValue(617));
			galleryList.setCommandListener(this, Resources.selectCommand);
			galleryList.setHeader(stringTable.getImage(buildResourcePath("/im_header")));
			if (currentAccount.isProtocol("ovi"))
				bannerImage = stringTable.getImage(new StringBuffer().append("/").append(currentAccount.protocol).append("/avatar").toString());
			else
				bannerImage = stringTable.getImage(buildResourcePath("/galleryimg"));
			// The phone book's list (showAccountList) leaves its contacts in queueE, which holds the
			// gallery's paths: drop them, and the list, which loads them again when next shown.
			queueE.removeAllElements();
			contactsList = null;
		}
		else
			galleryList.clearAll();
		try
		{
			// collect the image files found under the device's photo folder
			String root = System.getProperty("fileconn.dir.photos").trim();
			Vector folders = new Vector();
			Vector folderFiles = new Vector();
			Utils.collectImageFiles(root, folders, folderFiles, true);
			int size = folders.size();
			for (int i = 0; i < size; i++)
			{
				String folder = ((String)folders.elementAt(i)).trim();
				Vector files;
				int count = (files = (Vector)folderFiles.elementAt(i)).size();
				for (int j = 0; j < count; j++)
				{
					String fileName;
					if (Utils.isImageFile(fileName = ((String)files.elementAt(j)).trim()))
					{
						// imageLabels, imageUrls and avatarImages grow together, so one index
						// refers to the same file in all three.
						String path = new StringBuffer().append(folder).append(fileName).toString();
						imageLabels.addElement(fileName);
						queueE.addElement(path);
						galleryList.addEntry(fileName);
						avatarImages.addElement(bannerImage);
					}
				}
			}
			if (avatarImages.size() > 0)
				galleryList.setIcons(avatarImages, avatarImages);
		}
		catch (Exception exception)
		{
		}
		if (avatarImages.size() > 0)
		{
			if (withView)
				galleryList.addCommand(CommandSet.viewCommand, 0);
		}
		else
		{
			galleryList.setCommandListener(this, null);
			galleryList.selectionEnabled = false;
			galleryList.emptyText = stringTable.getValue(436);
		}
		galleryList.addCommand(Resources.nextCommand, 1);
		galleryList.setFilePaths(queueE);
		galleryList.showPaths = true;
		showAbout();
		navigator.pushTarget(galleryList);
	}

	private void showAbout()
	{
		// Nothing is added when the gallery is absent or holds no images.
		if (this.galleryList != null && avatarImages.size() > 0)
		{
			int bk = 0;
			// The return command is added only when backForm is the top screen.
			if (navigator.topScreen() == backForm)
				bk = 1;
			this.galleryList.addCommand((Command)Resources.selectCommand);
			if (bk == 1)
			{
				this.galleryList.addCommand((Command)CommandSet.returnCommand);
				this.galleryList.addCommand((Command)Resources.selectCommand);
			}
			else
				this.galleryList.addCommand((Command)CommandSet.viewCommand);
			if (this.galleryList.isLimitedKeyboard())
			{
				if (bk != 1)
					this.galleryList.addCommand(CommandSet.viewCommand);
				Resources.selectCommand.setLabel(stringTable.getValue(617));
			}
		}
	}


    private void showImageData(byte[] data, String title) {
        this.showImage(data, title, (MenuCommand) null);
    }

    // Picks the file extension from the image header bytes.
    private static void decodeImage(byte[] data) {
        int i = 0;
        defaultImageName = ".jpg";

        // Only the first five bytes are scanned: i runs 0, 1, 2 and each test reads data[i..i+2],
        // so data must hold at least five bytes. The two tests match the ASCII letters G, I, F and
        // P, N, G; with no match the default ".jpg" stays in the static field.
        while (i + 2 < 5) {
            if ((data[i] & 255) == 71 && (data[i + 1] & 255) == 73 && (data[i + 2] & 255) == 70) {
                defaultImageName = ".gif";
                break;
            }

            if ((data[i] & 255) == 80 && (data[i + 1] & 255) == 78 && (data[i + 2] & 255) == 71) {
                defaultImageName = ".png";
                break;
            }

            ++i;
        }

    }

    private void saveSetting(String address, String account) {
        String val1 = null;
        String val2 = null;
        int needsRefresh = 0;
        int mode = 0;

        if (this.currentAccount.isProtocol("msn")) {
            mode = 1;
            account = null;
        }

        Vector names = this.contactStore.getNames();
        if (!Utils.isEmpty(account)) {
            val1 = account;
        } else if (names.size() > 0) {
            val1 = mode == 1 ? this.currentAccount.note : (String) names.elementAt(0);
        }

        // With no address given and the contact list in front, the address and account come from
        // the selected row. A stored alias for that path replaces the account and clears the
        // address.
        if (this.navigator.currentTarget == this.chatList && address == null) {
            Object target = this.contactStore.getItem(this.chatList.getSelectedIndex());
            if (mode == 0 && target instanceof EntryTable && !ContactGroups.isBlank(((EntryTable) target).name)) {
                val1 = ((EntryTable) target).name;
            }

            boolean isContact = ContactGroups.isEntry(target);
            ContactEntry targetEntry = null;
            if (isContact) {
                targetEntry = (ContactEntry) target;
                address = targetEntry.path;
            }

            if (targetEntry != null && mode == 0) {
                String note = this.contactStore.getAlias(targetEntry.path);
                if (note != null) {
                    address = "";
                    val1 = note;
                }
            } else if (targetEntry != null && mode == 1 && this.currentAccount.isProtocol("msn")) {
                address = "";
            }
        }

        // The screen and its fields are built only once and then reused. Whether customInput or
        // defaultField exists depends on the protocol of the contact at that first build.
        if (this.backScreen == null) {
            this.backScreen = new ItemMenuScreen(this, 1004);
            this.backScreen.attach((ArrowBar) null, (Messenger) null);
            this.backScreen.listener = this;
            this.backScreen.itemListener = this;
            this.backScreen.setListener(this, null);
            this.backScreen.addCommand(Resources.nextCommand, 1);
            // Add (the contact list's Add, labelled svc 61): handleAddCommand sends the request on it.
            this.backScreen.addCommand(CommandSet.addCommand);
            if (mode == 1) {
                this.addressItem = this.pendingInput = new InputField(this.stringTable.getValue(634), 16, Resources.plainFont, Resources.boldFont);
            } else {
                this.defaultField = new ListItem2(this.stringTable.getValue(634));
                int idx = 0;
                Vector displayNames;
                String[] data;
                if ((displayNames = this.contactStore.getNames()).size() > 0) {
                    data = new String[displayNames.size()];

                    for (int i = 0; i < displayNames.size(); ++i) {
                        data[i] = (String) displayNames.elementAt(i);
                        // names and displayNames are matched by index here, so names must be at
                        // least as long as displayNames. val1 must be non-null whenever
                        // displayNames is non-empty.
                        if (val1.equals((String) names.elementAt(i))) {
                            idx = i;
                        }
                    }
                } else {
                    data = new String[1];
                    data[0] = this.currentAccount.note;
                }

                this.defaultField.setItems(data);
                this.defaultField.selectedIndex = idx;
                ListItem2.setArrowIcon(this.stringTable.getImage("/downarrow"));
            }

            this.customInput = new InputField(this.getLocalizedString(16, this.currentAccount), 2, Resources.plainFont, Resources.boldFont);

            if (this.currentAccount.isProtocol("icq")) {
                this.customInput.modeIdx = 3;
            }

            this.customInput.maxLength = 512;
            this.aliasInput = new InputField(null, 2, Resources.plainFont, Resources.boldFont);
            this.backScreen.listener = this;
        }

        this.backScreen.setTitle(this.stringTable.getImage(this.buildResourcePath("/im_header")), this.getLocalizedString(34, this.currentAccount));
        this.backScreen.layoutMode = 1;
        this.backScreen.clearItems();
        // Without unread items, the account field is shown (except for gta) and an empty account
        // falls back to the contact's note. The screen is then refreshed at the end.
        if (!this.currentAccount.hasUnread()) {
            if (!this.currentAccount.isProtocol("gta")) {
                this.backScreen.add(mode == 1 ? this.pendingInput : this.defaultField);
            }

            if (Utils.isEmpty(val1)) {
                val1 = this.currentAccount.note;
            }

            needsRefresh = 1;
        }
        String prompt = this.getLocalizedString(4, this.currentAccount);
        if (this.currentAccount.isProtocol("msn")) {
            this.addMsnDomainField(this.backScreen, address);
        } else if (this.currentAccount.isProtocol("gta")) {
            this.addGtaDomainField(this.backScreen, address);
        } else if (this.currentAccount.isProtocol("ovi")) {
            this.addOviDomainField(this.backScreen, address);
        }

        ((MenuItem) this.customInput).setText(prompt);
        this.backScreen.add(this.customInput);
        // The alias field is shown only for contacts marked deleted.
        if (this.currentAccount.deleted) {
            ((MenuItem) this.aliasInput).setText(this.getLocalizedString(15, this.currentAccount));
            this.backScreen.add(this.aliasInput);
        }

        if (this.currentAccount.isProtocol("aim") || this.currentAccount.isProtocol("icq") || this.currentAccount.isProtocol("mys")) {
            // For aim, icq and mys, the msn-only custom field is hidden when maxEntries is 0 or
            // there are unread items. mode is 1 only for msn, so this branch does nothing for
            // those protocols.
            if (this.currentAccount.maxEntries == 0 || this.currentAccount.hasUnread()) {
                if (mode == 1) {
                    this.pendingInput.setVisible(false);
                }
            }
        }
        if (!this.currentAccount.isProtocol("gta")) {
            EntryTable entry;
            if ((entry = this.contactStore.getGroup(val1)) != null) {
                val2 = entry.getName();
            } else if (val1 != null) {
                val2 = val1;
            }

            if (val2 != null && mode == 1) {
                this.pendingInput.appendText(val2);
            }
        }
        this.customInput.appendText(address);
        ((MenuItem) this.customInput).autoScroll = true;
        if (this.currentAccount.isProtocol("msn")) {
            // With no address typed, the first domain choice is appended and the cursor is put at
            // 0, so the user types the name in front of the domain.
            if (Utils.isEmpty(address)) {
                fontCache.selectedIndex = 0;
                this.customInput.appendText(fontCache.getText());
                this.customInput.setCursor(0);
            }
        } else if (this.currentAccount.isProtocol("gta")) {
            if (Utils.isEmpty(address)) {
                bigFont.selectedIndex = 0;
                this.customInput.appendText(bigFont.getText());
                this.customInput.setCursor(0);
            }
        } else if (this.currentAccount.isProtocol("ovi")) {
            if (Utils.isEmpty(address)) {
                oviDomainChoice.selectedIndex = 0;
                this.customInput.appendText(oviDomainChoice.getText());
                this.customInput.setCursor(0);
            }
        } else if (Utils.isEmpty(address)) {
            this.customInput.appendText("");
            this.customInput.setCursor(0);
        } else {
            // The cursor goes to the end of the address with its domain stripped, which leaves any
            // domain suffix after the cursor.
            this.customInput.setCursor(this.stripDomain(address, this.currentAccount).length());
        }

        if (this.currentAccount.isProtocol("icq")) {
            this.customInput.applyInputType(1);
            this.customInput.appendText(address);
        } else {
            this.customInput.setMode(2);
        }

        if (needsRefresh == 1) {
            this.backScreen.refresh();
        }

        if (this.aliasInput != null && !Utils.isEmpty(address)) {
            this.backScreen.refresh();
        }

        if (this.backScreen.selectedItem instanceof InputField) {
            this.commandMenu = CommandMenu.getInstance();
        }

        // The form's button (its own item; onItemAction sends the form's Add for it) is created once
        // and then re-added with the same settings on every call.
        if (this.chatSession == null) {
            this.chatSession = new ListItem(8, 4, this.stringTable.getValue(332));
        }

        this.chatSession.needsLayout = false;
        this.chatSession.highlightState = 2;
        this.chatSession.setImages(null, null);
        this.chatSession.listener = this;
        this.chatSession.command = CommandSet.viewCommand;
        this.backScreen.add(this.chatSession);
        this.navigator.pushTarget(this.backScreen);
    }

    // True when less than 110 KB remain free in the archive store.
    public static boolean hasArchiveSpace() {
        boolean lowSpace = false;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(RECORD_STORE_IM_ARCHIVE, true);
            // 112640 is 110 × 1024. If opening or querying the store throws, the method reports
            // false, as if space were plentiful. Opening with create set to true makes the store
            // on first use.
            if (store.getSizeAvailable() < 112640) {
                lowSpace = true;
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

        }

        return lowSpace;
    }

    private void openSettings() {
        String name;
        // A blank name at the selected row sends nothing and leaves the retry count unchanged.
        if (ContactGroups.isBlank(name = this.contactStore.getGroupNameAt(this.chatList.getSelectedIndex()))) {
            return;
        }

        Message2 request;
        (request = this.createRequest(1037)).setRecipient(name);
        this.messageSender.sendAndWait(request);
        ++this.currentAccount.retryCount;
    }

    private void processCommand(String name, Command command) {
        this.processCommandFor(name, command, this.currentAccount);
    }

    private void processCommandFor(String name, Command command, Contact contact) {
        Message2 request = this.createRequest(1542);
        // Only the send command marks the recipient true. For yah and gta accounts it also stops
        // the splash and opens the chat, either from the list or directly.
        if (command == CommandSet.sendCommand) {
            request.addRecipient(name, true);
            if (contact.protocol.equals("yah") || contact.protocol.equals("gta")) {
                this.alertManager.stop();
                if (this.navigator.currentTarget == this.chatList) {
                    this.onCommand(CommandSet.openCommand, this.navigator.currentTarget);
                } else {
                    this.displayMessage(name, contact);
                }
            }
        } else {
            request.addRecipient(name, false);
        }

        // Each request sent bumps the contact's retry count after the wait returns.
        this.messageSender.sendAndWait(request);
        ++contact.retryCount;
    }

    private void storeValue(String name, String group) {
        // If either argument is null, both are replaced from the selected row, so a single
        // non-null argument is ignored.
        if (group == null || name == null) {
            group = this.contactStore.getGroupNameAt(this.chatList.getSelectedIndex());
            name = this.contactStore.getKeyAt(this.chatList.getSelectedIndex());
        }

        ContactEntry entry;
        Vector members;
        // A group of plain type moves all its members. Otherwise only the single name is moved.
        if ((entry = this.contactStore.findEntry(group)) != null && entry.isPlainType()) {
            members = this.contactStore.getMembers(group);
        } else {
            (members = new Vector()).addElement(name);
        }

        Object selected = this.contactStore.getItem(this.chatList.getSelectedIndex());
        String label = null;
        if (selected != null && selected instanceof ContactEntry) {
            label = ((ContactEntry) selected).path;
        } else if (selected != null && selected instanceof String) {
            label = (String) selected;
        }

        // The link for the selected row is removed and saved even when the early return below
        // follows.
        LinkStore.getInstance().removeByLabel(label);
        LinkStore.getInstance().saveRecords();
        if (members == null) {
            return;
        }

        Message2 request = this.createRequest(1046);
        Vector archiveList;
        (archiveList = new Vector(1, 1)).addElement(group);
        request.setRecipients(members, archiveList);
        this.messageSender.sendAndWait(request);
        ++this.currentAccount.retryCount;

        // Local group membership is updated after the request has been sent and waited on.
        for (int i = 0; i < members.size(); ++i) {
            this.contactStore.setGroup((String) members.elementAt(i), group);
        }

        this.chatList.selectPrevious();
        this.currentAccount.getMessageList(true);
    }

    private boolean canLeaveChat() {
        Object target = this.navigator.currentTarget;
        // Switching accounts happens only when there is more than one contact, App is not yet
        // initialized, data has loaded, and the chat list, main menu or back action is in front.
        // It returns false because the switch takes the place of leaving.
        if (this.contacts != null && !App.stopped && this.contacts.size() > 1 && (target == this.chatList || target == this.mainMenu || target == this.backActionList) && this.dataLoaded) {
            this.showOffline = true;
            if (target == this.mainMenu) {
                // These copies run before openContact replaces currentContact, so the user id and
                // password typed on the main menu are kept on the old account.
                this.currentAccount.userId = this.bannerPanel.getText();
                this.currentAccount.password = this.inputField2.getText();
            }

            this.openContact(this.findAccountByType(appLabels.getSelected().index));
            return false;
        }
        return true;
    }

    private boolean canNavigateBack() {
        return this.alwaysAllow();
    }

    public final boolean canProceed(int type) {
        boolean result = false;
        // Types outside 1 to 4 fall through and return false.
        switch (type) {
            case 1:
                result = this.canLeaveChat();
                break;
            case 2:
                result = this.confirmChatExit();
                break;
            case 3:
                result = this.canNavigateBack();
                break;
            case 4:
                result = this.alwaysAllow();
        }

        return result;
    }

    private boolean alwaysAllow() {
        return true;
    }

    private boolean confirmChatExit() {
        Object target = this.navigator.currentTarget;
        // Same rule as canLeaveChat. Keep the two in step if either changes.
        if (this.contacts != null && !App.stopped && this.contacts.size() > 1 && (target == this.chatList || target == this.mainMenu || target == this.backActionList) && this.dataLoaded) {
            this.showOffline = true;
            if (target == this.mainMenu) {
                this.currentAccount.userId = this.bannerPanel.getText();
                this.currentAccount.password = this.inputField2.getText();
            }

            ChatEntry entry;
            this.openContact(this.findAccountByType((entry = appLabels.getSelected()).index));
            return false;
        }
        return true;
    }

    public static AppContext2 getInstance() {
        return instance;
    }

    public final int contactIndex(Contact contact) {
        return this.contacts.indexOf(contact);
    }

    public final int findContactIndex(Contact contact) {
        return this.contacts.indexOf(contact);
    }

    public final int countMessages(Contact contact) {
        // The key is the contact's list position plus one, e.g. index 2 reads entry 3. A contact
        // not in the list (index -1) reads entry 0.
        return this.stringTable.getIntWithRadix(1 + this.contactIndex(contact), 10);
    }

    public final void openContact(Contact contact) {
        if (Splash.isActive()) {
            this.alertManager.stop();
        }

        this.currentAccount = contact;
        this.showOffline = true;
        this.notifier.setContact(this.currentAccount);
        this.disconnectContact(this.currentAccount);
        // Status codes 3 and 4, or a bad header, skip connecting. The domain is refreshed from the
        // domain maps and the current entry is reopened instead.
        if (!this.currentAccount.hasBadHeader() && this.currentAccount.statusCode != 3 && this.currentAccount.statusCode != 4) {
            // The visible flag is consumed here. It is cleared before the chat screen is shown, so
            // the next open connects.
            if (this.currentAccount.visible) {
                this.currentAccount.visible = false;
                this.showChatScreen(false, false);
            } else {
                this.connect(this.currentAccount, this.currentAccount.loginStatus);
            }
        } else {
            byte index;
            if (this.currentAccount.isProtocol("msn")) {
                // The map byte at the account's active index picks the domain name, e.g.
                // activeIndex 2 with msnDomainMap[2] == 1 gives domainNames[1]. Protocols other
                // than msn, gta and ovi keep their current domain.
                index = msnDomainIndexes[this.currentAccount.activeIndex];
                this.currentAccount.domain = this.contactNames[index];
            } else if (this.currentAccount.isProtocol("gta")) {
                index = gtaDomainIndexes[this.currentAccount.activeIndex];
                this.currentAccount.domain = this.groupNames[index];
            } else if (this.currentAccount.isProtocol("ovi")) {
                index = oviDomainIndexes[this.currentAccount.activeIndex];
                this.currentAccount.domain = this.hintTexts[index];
            }

            this.reopenCurrent();
            this.chatList.setAccount(this.currentAccount);
        }

        this.notifier.setContactName(this.currentAccount.getNickname(), this.currentAccount);
    }

    public final void refreshIfActive() {
        if (this.mainMenu != null && this.navigator.currentTarget == this.mainMenu) {
            this.paintChat((Graphics) null, false);
            Dispatcher.repaintInstance();
        }

    }

    private boolean updateAvatarFlags() {
        boolean changed = false;
        if (this.dataLoaded) {
            int count = appLabels.count;

            for (int i = 0; i < count; ++i) {
                ChatEntry entry = appLabels.getLabel(i);
                Contact account;
                if ((account = this.findAccountByType(entry.index)) != null && entry != null) {
                    // "*" marks accounts with status 9 or higher and a live connection. The return
                    // value is true only when some label actually changed, which is what triggers
                    // a repaint in paintChat.
                    if (account.statusCode >= 9 && account.getConnection().isConnected()) {
                        if (entry.label == null || entry.label.length() == 0) {
                            entry.label = "*";
                            changed = true;
                        }
                    } else if (entry.label != null && entry.label.length() != 0) {
                        changed = true;
                        entry.label = "";
                    }
                }
            }
        }

        return changed;
    }

    private String buildResourcePath(String name) {
        return "/" + this.currentAccount.protocol + name;
    }

    public final int getPendingCount() {
        int count = 0;
        if (this.notifier != null) {
            // Both sources are optional. A null notifier or arrow bar contributes 0.
            count = 0 + (this.notifier.hasNewIm ? 1 : 0);
        }

        if (appLabels != null) {
            count += appLabels.unreadCount;
        }

        return count;
    }

    public final void paintChat(Graphics graphics, boolean forceRepaint) {
        if (appLabels != null) {
            // A null graphics still updates the avatar flags but paints nothing.
            if (this.updateAvatarFlags() && graphics != null) {
                appLabels.paint(graphics);
            }

            if (forceRepaint && graphics != null) {
                appLabels.paint(graphics);
            }
        }

    }

    private void showProfileScreen() {
        if (this.aboutForm == null) {
            this.aboutForm = new ItemMenuScreen(1053);
            this.aboutForm.listener = this;
            this.aboutForm.setTitle(this.stringTable.getImage(this.buildResourcePath("/im_header")), this.getLocalizedString(30, this.currentAccount));
            this.aboutForm.layoutMode = 1;
            this.aboutForm.addCommand(Resources.nextCommand, 1);
            this.aboutForm.addCommand(Resources.okCommand, 0);
            this.aboutForm.setListener(this, null);
        } else {
            this.aboutForm.clearItems();
        }

        if (this.statusField == null) {
            this.statusField = new InputField(this.getLocalizedString(8, this.currentAccount), 2, Resources.plainFont, Resources.boldFont);
            ((MenuItem) this.statusField).autoScroll = true;
            // The field is prefilled from the selected row only when it is first created. Later
            // calls keep whatever text it already holds.
            int index = this.chatList.getSelectedIndex();
            Object entry = this.contactStore.getItem(index);
            if (ContactGroups.isEntry(entry)) {
                ContactEntry contactEntry = (ContactEntry) entry;
                this.statusField.appendText(contactEntry.getDisplayName());
            }
        }

        this.aboutForm.add(this.statusField);
        if (this.aboutForm.selectedItem instanceof InputField) {
            this.aboutForm.addCommand(Resources.okCommand);
        }

        this.navigator.pushTarget(this.aboutForm);
    }

    private void buildAvatarScreen() {
        // Cached image data is dropped and the dirty flag is set each time the avatar screen is
        // rebuilt.
        this.dirty = true;
        this.cachedImage = null;
        this.cachedBytes = null;
        this.backForm = new ItemMenuScreen(this, 1056);
        this.backForm.listener = this;
        this.backForm.setTitle(this.stringTable.getImage(this.buildResourcePath("/im_header")), this.getLocalizedString(31, this.currentAccount));
        this.backForm.layoutMode = 1;
        CommandSet.saveCommand.setLabel(this.stringTable.getValue(528));
        this.commandMenu = CommandMenu.getInstance();
        this.backForm.setMenuCommand(Resources.menuCommand);
        this.commandMenu.addCommand(CommandSet.saveCommand);
        this.backForm.addCommand(Resources.backCommand, 1);
        this.backForm.setListener(this, null);
        // For ovi the nickname field is added last, after the profile fields. Other protocols add
        // it first.
        if (this.currentAccount.isProtocol("ovi")) {
            this.avatarField = new InputField(this.getLocalizedString(4, this.currentAccount), 16, Resources.plainFont, Resources.boldFont);
        } else {
            this.avatarField = new InputField(this.getLocalizedString(13, this.currentAccount), 2, Resources.plainFont, Resources.boldFont);
            this.backForm.add(this.avatarField);
        }

        ((MenuItem) this.avatarField).autoScroll = true;
        this.avatarField.appendText(this.currentAccount.getNickname());
        this.addressItem = new InputField(this.getLocalizedString(10, this.currentAccount), 2, Resources.plainFont, Resources.boldFont);
        ((MenuItem) this.addressItem).autoScroll = true;
        this.backForm.add(this.addressItem);
        this.addressItem.appendText(this.currentAccount.proxy);
        InputField caption;
        ((MenuItem) (caption = new InputField(this.getLocalizedString(14, this.currentAccount), 12, Resources.plainFont, Resources.boldFont))).alignment = 4;
        this.backForm.add(caption);
        this.avatarGallery = new ListItem(9, 1, "");
        this.backForm.add(this.avatarGallery);
        CommandSet.avatarCommand = new MenuCommand(this.stringTable.getValue(540), 1, 20);
        if (this.currentAccount.isProtocol("ovi")) {
            this.backForm.add(new InputField(this.stringTable.getValue(636), 12, Resources.plainFont, Resources.boldFont));
            this.greetingInput = new InputField(this.stringTable.getValue(645), 2, Resources.plainFont, Resources.boldFont);
            this.awayMessageInput = new InputField(this.stringTable.getValue(646), 2, Resources.plainFont, Resources.boldFont);
            this.errorLog = new InputField(this.stringTable.getValue(647), 1, Resources.plainFont, Resources.boldFont);
            this.groupNameInput = new InputField(this.stringTable.getValue(644), 2, Resources.plainFont, Resources.boldFont);
            this.emailInput = new InputField(this.stringTable.getValue(643), 2, Resources.plainFont, Resources.boldFont);
            this.phoneInput = new InputField(this.stringTable.getValue(642), 2, Resources.plainFont, Resources.boldFont);
            this.backForm.add(this.greetingInput);
            if (!Utils.isEmpty(this.currentAccount.greeting)) {
                this.greetingInput.appendText(this.currentAccount.greeting);
            }

            this.backForm.add(this.awayMessageInput);
            if (!Utils.isEmpty(this.currentAccount.awayMessage)) {
                this.awayMessageInput.appendText(this.currentAccount.awayMessage);
            }

            this.backForm.add(this.errorLog);
            if (!Utils.isEmpty(this.currentAccount.realName)) {
                this.errorLog.appendText(this.currentAccount.realName);
            }

            this.backForm.add(this.groupNameInput);
            if (!Utils.isEmpty(this.currentAccount.groupName)) {
                this.groupNameInput.appendText(this.currentAccount.groupName);
            }

            this.backForm.add(this.phoneInput);
            if (!Utils.isEmpty(this.currentAccount.phone)) {
                this.phoneInput.appendText(this.currentAccount.phone);
            }

            this.backForm.add(this.emailInput);
            if (!Utils.isEmpty(this.currentAccount.email)) {
                this.emailInput.appendText(this.currentAccount.email);
            }

            this.backForm.add(this.avatarField);
        }

        this.navigator.pushTarget(this.backForm);
        // A null keyMap means no stored avatar, so the protocol's default image is shown and
        // avatarLoaded stays false.
        if (this.currentAccount.keyMap == null) {
            this.currentAccount.iconImage = this.currentAccount.isProtocol("ovi") ? this.stringTable.getImage("/" + this.currentAccount.protocol + "/avatar") : this.stringTable.getImage(this.buildResourcePath("/galleryimg"));
            this.avatarLoaded = false;
        } else {
            try {
                Image image = Image.createImage(this.currentAccount.keyMap, 0, this.currentAccount.keyMap.length);
                // Only the width is checked against the limit read from the string table, and the
                // image is scaled to a square of that size. Decode failures fall back to the
                // default avatar.
                int maxSize = this.stringTable.getIntWithRadix(245, 10);
                if (image.getWidth() > maxSize) {
                    image = Utils.scaleImage(image, maxSize, maxSize);
                }

                this.avatarLoaded = true;
                this.currentAccount.iconImage = image;
            } catch (Exception e) {
                this.currentAccount.iconImage = this.currentAccount.isProtocol("ovi") ? this.stringTable.getImage("/" + this.currentAccount.protocol + "/avatar") : this.stringTable.getImage(this.buildResourcePath("/galleryimg"));
            }
        }

        this.avatarGallery.setImage(this.currentAccount.iconImage);
        this.avatarGallery.setFocused(true);
    }

    private void releaseAvatarScreen() {
        this.avatarBytes = null;
        this.avatarGallery = null;
        this.dirty = false;
        CommandSet.avatarCommand = null;
        this.avatarField = null;
        this.addressItem = null;
        // Clearing backForm tells removeContact not to touch the avatar screen's fields.
        this.backForm = null;
    }

    public final void removeContact(Contact contact) {
        // The profile bytes are saved under the protocol name plus "myprofile" whether or not the
        // avatar screen is open.
        this.saveRecord(contact.protocol + "myprofile", contact.keyMap);
        // backForm is non-null only between buildAvatarScreen and releaseAvatarScreen, and
        // avatarGallery and addressItem are set in that same window.
        if (this.backForm != null) {
            this.avatarGallery.setImage(contact.iconImage);
            this.avatarLoaded = true;
            this.addressItem.appendText(contact.proxy);
            this.backForm.refreshPending = true;
        }

    }

    private void showSearch() {
        this.searchScreen = new CameraView(CameraView.MODE_VIDEO, 1057);
        this.searchScreen.setTitle(this.stringTable.getImage(this.buildResourcePath("/im_header")));
        this.searchScreen.setCommand((MenuCommand) null, Resources.nextCommand);
        this.searchScreen.setListener(this, CommandSet.searchCommand);
        this.searchScreen.listener = this;
        // The camera screen is pushed only when it reports no error. Otherwise the localized error
        // text is shown instead.
        if (this.searchScreen.errorMessage == null) {
            this.navigator.pushTarget(this.searchScreen);
        } else {
            String text = this.stringTable.getValue(341);
            // 2147483647L is Integer.MAX_VALUE as a long, used as the display time for the error
            // text.
            this.alertManager.showAnimatedText(text, 2147483647L, 1064, 0);
        }

    }

    public static void saveContactImages(Contact contact, ConversationStore conversations) {
        // With no conversations, nothing is opened or written.
        if (conversations == null) {
            return;
        }

        String storeName = contact.protocol + "contact_img_store";
        ContactGroups contactGroups = contact.getMessageList(false);
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(storeName, true);
            RecordDataStream stream = new RecordDataStream();
            Enumeration keys = conversations.getConversationKeys();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                ContactEntry entry;
                // Only entries with image data are written. Each record holds the key, the current
                // label, and the image bytes as a string, in that order.
                if ((entry = contactGroups.getEntry(key)).imageData != null) {
                    stream.reset();
                    stream.writeString(key);
                    stream.writeString(entry.currentLabel);
                    stream.writeString(new String(entry.imageData));
                    int size = stream.size();
                    // Record id -1 is passed, so each entry is stored as a new record.
                    RecordDataStream.saveRecord(storeName, -1, stream.toByteArray(), size);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

    }


    /**
     * Restores avatars from the store named after the protocol plus contact_img_store. It does
     * nothing when there is no avatar cache or the store is missing or empty. Each pass of the
     * loop runs once per cache element and reads three strings: entry id, avatar id and image
     * data. Errors are swallowed, and the store is closed on every path.
     */
    public final void loadContactImages(final Contact account) {
        if (this.avatarCache == null) {
            return;
        }
        final String storeName = new StringBuffer().append(account.protocol).append("contact_img_store").toString();
        final ConversationStore cache = account.getAvatarCache();
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(storeName, false)) == null || store.getNumRecords() <= 0) {
                return;
            }
            final RecordDataStream buffer = new RecordDataStream();
            final Enumeration enumeration = cache.elements();
            while (enumeration.hasMoreElements()) {
                enumeration.nextElement();
                buffer.load(store.getRecord(1));
                applyContactImage(account, buffer.readString(), buffer.readString(), buffer.readString());
            }
        }
        catch (final Exception ex) {
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (final Exception ex) {}
        }
    }

    /**
     * Unknown entry ids are ignored. The image string is turned into bytes with the platform
     * default encoding.
     */
    private static void applyContactImage(final Contact account, final String entryId, final String avatarId, final String data) {
        final ContactGroups groups = account.getMessageList(false);
        final ContactEntry entry;
        if ((entry = groups.findEntry(entryId)) != null) {
            entry.previousLabel = avatarId;
            entry.setImageData(data.getBytes());
        }
    }

    public static void setContactImage(final byte[] data, final String entryId, final Contact account) {
        final ContactGroups groups = account.getMessageList(false);
        final ContactEntry entry;
        if ((entry = groups.findEntry(entryId)) != null) {
            entry.setImageData(data);
        }
    }

    /**
     * Only ovi accounts record a pending avatar id. updateAvatar later promotes it to avatarId.
     */
    public final void setPendingAvatar(final String entryId, final String pendingAvatarId) {
        if (this.currentAccount.isProtocol("ovi")) {
            final ContactGroups groups = this.currentAccount.getMessageList(false);
            final ContactEntry entry = groups.findEntry(entryId);
            if (entry != null) {
                entry.currentLabel = pendingAvatarId;
            }
        }
    }

    /**
     * Resets the group mode first. When the cache already holds the entry id, the pending avatar
     * id is promoted and the entry redrawn; otherwise a download is requested. avatarCache must be
     * set before this is called.
     */
    public final void updateAvatar(final ContactEntry entry) {
        if (entry != null && this.contactStore != null) {
            this.contactStore.setMode(ContactGroups.defaultMode);
            if (this.avatarCache.find(entry.path) != null) {
                entry.previousLabel = entry.currentLabel;
                this.refreshEntry(entry);
                return;
            }
            entry.requestAvatar();
        }
    }

    /**
     * Reads record 1 of store name. The array handed to DataBuffer.decode is the same one
     * returned. Returns null when the store is missing or any step throws, and also when the store
     * has no records.
     */
    private static byte[] loadRecord(final String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            if ((store = RecordStore.openRecordStore(name, false)).getNumRecords() > 0) {
                final byte[] record = store.getRecord(1);
                final RecordDataStream buffer = new RecordDataStream();
                buffer.load(record);
                RecordDataStream.decode(data = buffer.readBytes());
            }
        }
        catch (final Exception ex) {
            data = null;
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (final Exception ex) {}
        }
        return data;
    }

    /**
     * Writes data as the only record of store name. An empty name returns false and touches
     * nothing. Null or empty data only deletes the store and returns false. A failed delete, such
     * as when the store does not exist yet, is ignored. Returns false only when opening or writing
     * the new store throws.
     */
    private static boolean saveRecord(final String name, final byte[] data) {
        if (Utils.isEmpty(name)) {
            return false;
        }
        try {
            if (data == null || data.length < 1) {
                RecordStore.deleteRecordStore(name);
                return false;
            }
            // Deleting the whole store before recreating it keeps the store holding a single
            // record, and in a fresh store that record gets id 1, which is the id loadRecord
            // reads.
            RecordStore.deleteRecordStore(name);
        }
        catch (final Exception ex) {}
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            final RecordDataStream buffer = new RecordDataStream();
            buffer.reset();
            buffer.writeBytes(data, 0, data.length);
            store.addRecord(buffer.getData(), 0, buffer.size());
        }
        catch (final Exception ex) {
            saved = false;
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (final Exception ex) {}
        }
        return saved;
    }

    /**
     * The form is built once and cleared on later visits. The user field is new each time, while
     * nameField is reused and is only overwritten when the account name differs from the user
     * name.
     */
    private void showLoginForm() {
        if (this.loginForm == null) {
            this.loginForm = new ItemMenuScreen(1031);
            this.loginForm.listener = this;
            this.loginForm.setHeader(this.stringTable.getImage(this.buildResourcePath("/im_header")), this.getLocalizedString(11, this.currentAccount));
            this.loginForm.addCommand(Resources.backCommand);
            this.loginForm.addCommand(Resources.okCommand, 1);
            this.loginForm.setListener(this, null);
        }
        else {
            this.loginForm.clear();
        }
        final InputField userField = new InputField(this.getLocalizedString(12, this.currentAccount), 16, Resources.labelFont, Resources.textFont);
        userField.setText(this.currentAccount.loginName);
        if (this.aliasInput == null) {
            this.aliasInput = new InputField(this.getLocalizedString(11, this.currentAccount), 2, Resources.labelFont, Resources.textFont);
            ((BaseItem) this.aliasInput).setWrap(true);
        }
        if (!this.currentAccount.getAccountName().equals(this.currentAccount.loginName)) {
            this.aliasInput.setText(this.currentAccount.getAccountName());
        }
        this.loginForm.append(userField);
        this.loginForm.append(this.aliasInput);
        this.navigator.pushTarget(this.loginForm);
    }

    /**
     * The title falls back to string 567 when account text 32 is empty.
     */
    private void showStatusForm() {
        if (this.statusForm == null) {
            this.statusForm = new ItemMenuScreen(this, 1005);
            this.statusForm.listener = this;
            String title;
            if ((title = this.getLocalizedString(32, this.currentAccount)) == null || title.length() == 0) {
                title = this.stringTable.getLocalizedString(567);
            }
            this.statusForm.setHeader(this.stringTable.getImage(this.buildResourcePath("/im_header")), title);
            this.statusForm.selectedIndex = 1;
            this.statusForm.addCommand(Resources.backCommand);
            this.statusForm.addCommand(Resources.saveCommand);
            this.statusForm.addCommandAt(Resources.backCommand, 1);
            this.statusForm.setListener(this, null);
        }
        else {
            this.statusForm.clear();
        }
        if (this.statusField == null) {
            this.statusField = new InputField(this.getLocalizedString(7, this.currentAccount), 2, Resources.labelFont, Resources.textFont);
            ((BaseItem) this.statusField).setWrap(true);
        }
        this.statusField.setText(this.currentAccount.statusLine != null ? this.currentAccount.statusLine : "");
        this.statusForm.append(this.statusField);
        if (this.currentAccount.isProtocol("yah") || this.currentAccount.isProtocol("gta")) {
            if (this.busyItem == null) {
                this.busyItem = new CheckableItem(4, this.getLocalizedString(99, this.currentAccount), this.images.get(this.buildResourcePath("/status_busy")));
            }
            this.statusForm.append(this.busyItem);
            // For yah and gta the busy item is shown and the field starts empty, overriding the
            // status text set above.
            this.statusField.setText("");
        }
        this.navigator.pushTarget(this.statusForm);
    }

    /**
     * The list and its names are filled only on the first call. With no stored accounts it shows a
     * notice with the largest int as its duration and returns without pushing the list.
     */
    private void showAccountList() {
        if (this.contactsList == null) {
            this.contactsList = new ImageListMenu(1043);
            this.contactsList.setPalette(this.listColors);
            this.contactsList.setSelectionColors(App.settings.getInt(306, 16), App.settings.getInt(306, 16));
            this.contactsList.clear();
            this.contactsList.listener = this;
            this.contactsList.setHeader(this.stringTable.getImage(this.buildResourcePath("/im_header")), this.stringTable.getLocalizedString(574));
            this.contactsList.setStyle(this.contactsList.style);
            this.contactsList.setListener(this, CommandSet.linkCommand);
            this.contactsList.addCommand(Resources.nextCommand, 1);
            this.queueE.removeAllElements();
            this.queueE = LinkStore.getInstance().loadContacts(false);
            if (this.queueE.size() <= 0) {
                Resources.selectCommand.setLabel(this.stringTable.getLocalizedString(617));
                this.notifier.show(this.stringTable.getLocalizedString(357), 2147483647L, 1040, 0);
                return;
            }
            this.notifier.dismiss();
            this.notifier.refresh();
            for (int i = 0; i < this.queueE.size(); ++i) {
                final TitledText stored = (TitledText) this.queueE.elementAt(i);
                final String name = stored.getName();
                this.contactsList.addItem(name);
            }
        }
        this.navigator.pushTarget(this.contactsList);
    }

    /**
     * items and title are used only when the list is first built. Later calls just push the
     * existing list.
     */
    private void showChoiceList(final Vector items, final String title) {
        if (this.choiceList == null) {
            this.statusView.reset();
            this.choiceList = new ImageListMenu(1044);
            this.choiceList.clear();
            this.choiceList.listener = this;
            this.choiceList.setHeader(this.stringTable.getImage(this.buildResourcePath("/im_header")), title);
            this.choiceList.setStyle(this.choiceList.style);
            CommandSet.actionCommand.setLabel(this.stringTable.getLocalizedString(590));
            this.choiceList.setListener(this, CommandSet.actionCommand);
            this.choiceList.addCommand(Resources.nextCommand, 1);
            for (int i = 0; i < items.size(); ++i) {
                final String item = items.elementAt(i).toString();
                this.choiceList.addItem(item);
            }
        }
        this.navigator.pushTarget(this.choiceList);
    }

    /**
     * Built once. Topic i gets key 400+i and label string 474+i, and showHelpTopic shows string
     * 400+i as its body. For example, topic 0 has key "400" and label 474. The last entry, key
     * "6", is the about page.
     */
    private void showHelpList() {
        if (this.helpList == null) {
            this.helpList = new ImageListMenu(1017);
            this.helpList.setPalette(this.listColors);
            this.helpList.setSelectionColors(App.settings.getInt(306, 16), App.settings.getInt(306, 16));
            this.helpList.listener = this;
            final StringBuffer title = new StringBuffer(this.stringTable.getLocalizedString(569));
            title.append(" - ").append(this.stringTable.getLocalizedString(382));
            this.helpList.setHeader(this.stringTable.getImage("/im_header"), title.toString());
            Resources.selectCommand.setLabel(this.stringTable.getLocalizedString(617));
            this.helpList.addCommand(Resources.okCommand, 1);
            this.helpList.setListener(this, Resources.selectCommand);
            this.helpList.showNumbers = true;
            final int topicCount = this.stringTable.getInt(252, 10);
            for (int i = 0; i < topicCount; ++i) {
                this.helpList.addItem(Integer.toString(400 + i), this.stringTable.getLocalizedString(474 + i));
            }
            this.helpList.addItem("6", this.stringTable.getLocalizedString(473));
        }
        this.navigator.pushTarget(this.helpList);
    }

    /**
     * Reuses one view and clears it and its scroll on each visit. The about page lays out with
     * mode 1 and every other topic with mode 4.
     */
    private void showHelpTopic() {
        if (exitRequested && this.images != null) {
            this.refreshImages();
        }
        String key = null;
        if (this.helpList != null) {
            key = this.helpList.getSelectedKey();
        }
        if (this.helpView == null) {
            this.helpView = new MessagePanel(1018);
            this.helpView.setPalette(this.dialogColors);
            this.helpView.setSelectionColors(App.settings.getInt(306, 16), App.settings.getInt(306, 16));
            this.helpView.listener = this;
            app.setupScreen(this.helpView, null, null);
            this.helpView.setListener(this, null);
            this.helpView.addCommand(Resources.okCommand, 1);
        }
        else {
            this.helpView.resetScroll();
            this.helpView.clear();
        }
        if (this.helpList != null) {
            this.helpView.setHeader(this.stringTable.getImage("/im_header"), this.helpList.getSelectedItemText());
        }
        // "6" is the key of the "about" entry
        this.helpView.textAlign = (key == "6") ? 1 : 4;
        if (key == "6") {
            String appLabel = this.stringTable.getLocalizedString(382);
            String versionLabel = this.stringTable.getLocalizedString(390);
            if (Utils.isEmpty(appLabel)) {
                appLabel = "Application Name: ";
            }
            this.helpView.addLine("");
            this.helpView.addImage(this.stringTable.getImage("/help_about"));
            if (Utils.isEmpty(versionLabel)) {
                versionLabel = "Client Version: ";
            }
            // For example, label "Client Version: ", MIDlet-Version 2.0 and CVT 15 give "Client
            // Version:  2.0.15". The version key text is then appended after a space. CVT must be
            // a decimal number or parseInt throws.
            String version = new StringBuffer().append(versionLabel).append(" ").append(App.getMidlet().getAppProperty("MIDlet-Version"))
                    .toString();
            if (this.stringTable.getProperty("CVT") != null) {
                final int build = Integer.parseInt(this.stringTable.getProperty("CVT"));
                version = new StringBuffer().append(version).append(".").append(build).toString();
            }
            if (this.stringTable.getProperty(CommandSet.versionKey) != null) {
                version = new StringBuffer().append(version).append(" ").append(this.stringTable.getProperty(CommandSet.versionKey).trim()).toString();
            }
            this.helpView.addLine(version);
            if (imsi != null && imsi.length() != 0) {
                final String line = new StringBuffer().append("IMSI : ").append(imsi).toString();
                this.helpView.addLine(line);
            }
            if (imei != null && imei.length() != 0) {
                final String line = new StringBuffer().append("IMEI : ").append(imei).toString();
                this.helpView.addLine(line);
            }
            // The application name is printed only when no about image exists to show it.
            if (this.stringTable.getImage("/help_about") == null) {
                final String line = new StringBuffer().append(appLabel).append(" ").append(App.getMidlet().getAppProperty("MIDlet-Name"))
                        .toString();
                this.helpView.addLine(line);
            }
        }
        else {
            // Every other key is the numeric id of its help text string.
            this.helpView.addLine(this.stringTable.getLocalizedString(Integer.valueOf(key).intValue()));
        }
        this.helpView.relayout();
        this.navigator.pushTarget(this.helpView);
    }

    /**
     * statusInfo must be assigned before this is called.
     */
    public static int getStatusCode() {
        return statusInfo.code;
    }

    /**
     * Builds every account from numbered resources. Slot i reads its base from int resource 1+i,
     * its text base from localized string 1+i (parsed as decimal) and its protocol from text 6+i.
     * All later ids are offsets from these, so with base 1000 the client id comes from text 1046.
     * The three shared byte buffers are reallocated at bufferSize on every call.
     */
    private void loadAccounts() {
        final int count = this.stringTable.getInt(5, 10);
        activeSlot = this.stringTable.getInt(148, 10);
        msnDomainIndexes = new byte[activeSlot];
        gtaDomainIndexes = new byte[activeSlot];
        oviDomainIndexes = new byte[activeSlot];
        this.accounts2 = new Vector<>(count);
        this.contacts = new Vector<>(count);
        for (int i = 0; i < count; ++i) {
            final int base = this.stringTable.getInt(1 + i, 10);
            final int textBase = Integer.parseInt(this.stringTable.getLocalizedString(1 + i), 10);
            final String protocolName = this.stringTable.getText(6 + i).toUpperCase();
            String provUrl;
            // Only an empty resource falls back to the application property named after the
            // protocol, such as MSN_PROV_URL. A null resource stays null and the slot is skipped.
            if ((provUrl = this.stringTable.getText(base + 47)) != null && provUrl.length() == 0) {
                provUrl = ((MIDlet) this.messenger).getAppProperty(new StringBuffer().append(protocolName).append("_PROV_URL").toString());
            }
            if (provUrl != null && provUrl.length() != 0) {
                String clientId;
                if ((clientId = this.stringTable.getText(base + 46)) != null && clientId.length() == 0) {
                    clientId = ((MIDlet) this.messenger).getAppProperty(new StringBuffer().append(protocolName).append("_CLIENT_ID").toString());
                }
                // A slot becomes an account only when both the provisioning URL and the client id
                // are non-empty.
                if (clientId != null && clientId.length() != 0) {
                    int serverIndex;
                    // Negative values pick defaults: server index 0, poll interval 11 and retry
                    // limit 2.
                    if ((serverIndex = this.stringTable.getInt(base + 45, 10)) < 0) {
                        serverIndex = 0;
                    }
                    int pollInterval;
                    if ((pollInterval = this.stringTable.getInt(base + 50, 10)) < 0) {
                        pollInterval = 11;
                    }
                    int retryLimit;
                    if ((retryLimit = this.stringTable.getInt(base + 49, 10)) < 0) {
                        retryLimit = 2;
                    }
                    if (Utils.equalsIgnoreCase(protocolName, "msn")) {
                        final int domainCount;
                        // A count of -1 means no domain list. Names are read downwards from
                        // textBase+71, so a count of 3 reads strings textBase+71, +70 and +69.
                        if ((domainCount = this.stringTable.getInt(base + 9, 10)) != -1) {
                            this.contactNames = new String[domainCount];
                            for (int j = 0; j < domainCount; ++j) {
                                this.contactNames[j] = this.stringTable.getLocalizedString(textBase + 71 - j);
                            }
                        }
                    }
                    else if (Utils.equalsIgnoreCase(protocolName, "gta")) {
                        final int domainCount;
                        if ((domainCount = this.stringTable.getInt(base + 9, 10)) != -1) {
                            this.groupNames = new String[domainCount];
                            for (int j = 0; j < domainCount; ++j) {
                                this.groupNames[j] = this.stringTable.getLocalizedString(textBase + 71 - j);
                            }
                        }
                    }
                    else {
                        final int domainCount;
                        if (Utils.equalsIgnoreCase(protocolName, "ovi") && (domainCount = this.stringTable.getInt(base + 9, 10)) != -1) {
                            this.hintTexts = new String[domainCount];
                            for (int j = 0; j < domainCount; ++j) {
                                this.hintTexts[j] = this.stringTable.getLocalizedString(textBase + 71 - j);
                            }
                        }
                    }
                    final String displayName = this.stringTable.getLocalizedString(textBase + 86);
                    final Contact account = new Contact(this.stringTable.getText(6 + i).toLowerCase(), provUrl, clientId, serverIndex, pollInterval, retryLimit, displayName);
                    account.protocolCode = protocolCode(account.protocol);
                    // Its service tab (ArrowBar level, HeaderView.setAccount) is its protocol code.
                    account.level = account.protocolCode;
                    account.maxContacts = this.stringTable.getInt(base + 25, 10);
                    account.enabled = this.stringTable.getInt(base + 51, 10) != 0;
                    account.extraConfig = this.stringTable.getText(base + 23);
                    account.offlineMessaging = this.stringTable.getInt(base + 21, 10) > 0;
                    account.groupChat = this.stringTable.getInt(base + 43, 10) > 0;
                    account.fileTransfer = this.stringTable.getInt(base + 7, 10) > 0;
                    // <P>_INVISIBLE_LOGIN_ENABLE: the login form offers "sign in invisible" (bannerItem).
                    account.supportsInvisible = this.stringTable.getInt(base + 44, 10) > 0;
                    account.statusMessages = this.stringTable.getInt(base + 20, 10) > 0;
                    account.customStatus = this.stringTable.getInt(base + 19, 10) >= 1;
                    // Some flags below are only ever cleared and others only ever set, so each
                    // keeps the Contact default in the direction the resource does not touch.
                    if (this.stringTable.getInt(base + 41, 10) <= 0) {
                        account.showOffline = false;
                    }
                    if (this.stringTable.getInt(base + 40, 10) <= 0) {
                        account.hasAvatar = false;
                    }
                    if (this.stringTable.getInt(base + 4, 10) <= 0) {
                        account.allowAdd = false;
                    }
                    account.maxMessageLength = this.stringTable.getInt(base + 3, 10);
                    if (this.stringTable.getInt(base + 34, 10) > 0) {
                        account.emailNotify = true;
                    }
                    if (this.stringTable.getInt(base + 42, 10) <= 0) {
                        account.allowRemove = false;
                    }
                    if (this.stringTable.getInt(base + 8, 10) > 0) {
                        account.secure = true;
                    }
                    if (this.stringTable.getInt(base + 39, 10) != 0) {
                        account.autoReconnect = true;
                    }
                    if (this.stringTable.getInt(base + 22, 10) != 0) {
                        account.smileyOn = true;
                    }
                    if (this.stringTable.getInt(base + 37, 10) != 0) {
                        account.history = true;
                    }
                    if (this.stringTable.getInt(base + 35, 10) != 0) {
                        account.profileEnabled = true;
                    }
                    if (this.stringTable.getInt(base + 18, 10) != 0) {
                        account.invisible = true;
                    }
                    int timeoutSeconds;
                    // A single timeout is used for every account, taken from resource 353 in
                    // seconds. Zero or negative means 10, which gives 10000 ms.
                    if ((timeoutSeconds = this.stringTable.getInt(353, 10)) <= 0) {
                        timeoutSeconds = 10;
                    }
                    account.timeoutMillis = timeoutSeconds * 1000;
                    account.setDomain(this.stringTable.getLocalizedString(textBase + 87));
                    account.retryCount = this.stringTable.getInt(base + 31, 10);
                    if (account.retryCount < 0) {
                        account.retryCount = 0;
                    }
                    account.retryDelay = this.stringTable.getInt(base + 30, 10);
                    if (account.retryDelay < 0) {
                        account.retryDelay = 0;
                    }
                    account.keepAlive = this.stringTable.getInt(base + 29, 10);
                    if (account.keepAlive < 0) {
                        account.keepAlive = 0;
                    }
                    // The three values above are the service's emoticon grid (<P>EMTROWCNT, <P>EMTCOLCNT,
                    // <P>EMTPADY), which Contact.getRows/getColumns, the emoticon grid and the chat
                    // view read as smileyHeight, smileyWidth and scrollPos; retryCount counts retries.
                    account.smileyHeight = account.retryCount;
                    account.smileyWidth = account.retryDelay;
                    account.scrollPos = account.keepAlive;
                    account.retryCount = 0;
                    account.loginMode = this.stringTable.getInt(base + 6, 10);
                    // The order matters here. init runs before the account is listed, registered
                    // and prepared, and only enabled accounts are activated and kept in
                    // enabledAccounts.
                    account.init();
                    this.contacts.addElement(account);
                    this.registerAccount(account);
                    prepareAccount(account);
                    if (account.enabled) {
                        this.activateAccount(account);
                        this.accounts2.addElement(account);
                    }
                    account.account = provUrl;
                }
            }
        }
        // currentAccount becomes the first enabled account. It is left unchanged when none are
        // enabled.
        if (this.accounts2 != null && !this.accounts2.isEmpty()) {
            this.currentAccount = (Contact) this.accounts2.elementAt(0);
        }
    }

    /**
     * Searches enabled accounts only and returns the first match.
     */
    public final Contact findAccountByData(final byte[] data) {
        for (int i = 0; i < this.accounts2.size(); ++i) {
            final Contact account;
            if ((account = (Contact) this.accounts2.elementAt(i)).matches(data)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Searches all accounts, ignoring case, and returns the first match. Only the argument is
     * trimmed.
     */
    public final Contact findAccount(final String protocol) {
        for (int i = 0; i < this.contacts.size(); ++i) {
            final Contact account;
            if (Utils.equalsIgnoreCase((account = (Contact) this.contacts.elementAt(i)).protocol, protocol.trim())) {
                return account;
            }
        }
        return null;
    }

    /**
     * Returns -1 until loadAccounts has built the list.
     */
    public final byte getAccountCount() {
        if (this.contacts != null) {
            return (byte) this.contacts.size();
        }
        return -1;
    }

    public final byte getEnabledCount() {
        if (this.accounts2 != null) {
            return (byte) this.accounts2.size();
        }
        return -1;
    }

    /**
     * Unlike getAccountCount, this requires loadAccounts to have run.
     */
    public final byte getAccountTotal() {
        return (byte) this.contacts.size();
    }

    public final Contact findEnabledByCode(final int code) {
        for (int i = 0; i < this.accounts2.size(); ++i) {
            final Contact account;
            if ((account = (Contact) this.accounts2.elementAt(i)).protocolCode == code) {
                return account;
            }
        }
        return null;
    }

    /**
     * An index at or past the end returns null.
     */
    public final Contact getEnabledAccount(final int index) {
        if (this.accounts2.size() <= index) {
            return null;
        }
        return (Contact) this.accounts2.elementAt(index);
    }

    public final Contact getAccount(final int index) {
        if (this.contacts.size() <= index) {
            return null;
        }
        return (Contact) this.contacts.elementAt(index);
    }


    private void showSettingsForm() {
        ListItem spacer = new ListItem(15, 0, "");
        // The form is built once and reused. Later calls only reset the focus and push it again.
        if (settingsScreen == null) {
            settingsScreen = new ItemMenuScreen(this, 1006);
            settingsScreen.parentScreen = settingsParent;
            settingsScreen.setTitles(App.labels.getText(306, 16), App.labels.getText(306, 16));
            settingsScreen.listener = this;
            int size = contacts.size();
            for (int i = 0; i < size; i++) {
                getAccount(i).protocol.equals("tspeed");
            }
            // The ovi option appears only when an "ovi" account exists. "%0U" in its label is
            // replaced by that account's screen name.
            if (findAccount("ovi") != null) {
                oviItem = new CheckableItem(4, ResourceLoader.replaceAll(stringTable.getValue(336), "%0U", findAccount("ovi").serverName));
                oviItem.checked = ignoreErrors;
            }
            signatureItem = new CheckableItem(4, stringTable.getValue(337));
            signatureItem.checked = soundEnabled;
            rosterItem = new CheckableItem(4, stringTable.getValue(338));
            rosterItem.checked = vibrateEnabled;
            activeDialog = new CheckableItem(4, stringTable.getValue(335));
            activeDialog.setSelection(needsRefresh ? 1 : 0);
            settingsScreen.append(new InputField(stringTable.getValue(638), 12));
            settingsScreen.append(signatureItem);
            settingsScreen.append(rosterItem);
            settingsScreen.append(spacer);
            settingsScreen.append(new InputField(stringTable.getValue(639), 12));
            settingsScreen.append(activeDialog);
            if (oviItem != null) {
                settingsScreen.append(oviItem);
            }
            CommandSet.saveCommand.setLabel(stringTable.getValue(616));
            settingsScreen.addCommand(CommandSet.saveCommand);
            settingsScreen.addCommandAt(Resources.nextCommand, 1);
            settingsScreen.setHeader(stringTable.getImage("/im_header"), stringTable.getValue(573));
            // Once the form is built, the messenger replaces this object as its listener.
            settingsScreen.listener = messenger;
        }
        settingsScreen.setFocus(settingsScreen.selectedItem, -1);
        navigator.pushTarget(settingsScreen);
    }

    private void buildChatForm(ItemMenuScreen flags, Contact contact, boolean flag) {
        flags.clearItems();
        String string = getLocalizedString(105, contact);
        // CommandSet.ACTION is shared and its label may be changed again at the end of this
        // method, so every form using it shows the last label set.
        CommandSet.ACTION.setLabel(string);
        String string2 = getLocalizedString(100, contact);
        if (bannerPanel == null) {
            bannerPanel = new InputField(getLocalizedString(4, contact), 2, Resources.plainFont, Resources.boldFont);
            inputField2 = new InputField(stringTable.getValue(640), 3, Resources.plainFont, Resources.boldFont);
            ((BaseItem) inputField2).needsRepaint = true;
            ((BaseItem) inputField2).autoScroll = true;
            autoLogin = new CheckableItem(4, string2);
            autoLogin.font = Resources.plainFont;
            cancelIcon = new CheckableItem(4, getLocalizedString(103, contact));
            cancelIcon.font = Resources.plainFont;
            bannerItem = new CheckableItem(4, getLocalizedString(101, contact));
            bannerItem.font = Resources.plainFont;
        } else {
            bannerPanel.clear();
            inputField2.clear();
            bannerItem.reset();
        }
        autoLogin.setText(string2);
        String str2 = contact.userId;
        int i = contact.readFlags[contact.activeIndex];
        if (!flag && i != 0) {
            bannerPanel = new InputField(getLocalizedString(4, contact), 2, Resources.plainFont, Resources.boldFont);
            if (currentAccount.isProtocol("icq")) {
                bannerPanel.modeIdx = 3;
            }
        } else {
            bannerPanel = new InputField(getLocalizedString(4, contact), 16, Resources.plainFont, Resources.boldFont);
        }
        bannerPanel.maxLength = 512;
        ((BaseItem) bannerPanel).autoScroll = true;
        ((BaseItem) bannerPanel).needsRepaint = true;
        String str3 = contact.password;
        boolean z = contact.secure;
        boolean z2 = false;
        // The password is kept when this is the current account's active entry or the contact is
        // secure. Otherwise the form shows an empty password.
        if (currentAccount.currentIndex == currentAccount.activeIndex) {
            z2 = true;
        }
        cancelIcon.setText(getLocalizedString(103, contact));
        bannerItem.setText(getLocalizedString(101, contact));
        if (!z2 && !z) {
            str3 = "";
        }
        // The remember check cannot stay set without both a user ID and a password.
        if ((z2 && (str2 == null || str2.length() == 0)) || str3 == null || str3.length() == 0) {
            z2 = false;
        }
        String localizedString = getLocalizedString(4, contact);
        if (contact.isProtocol("gta")) {
            selectGtaDomain(flags, str2);
            str2 = appendDomain(str2);
        } else if (contact.isProtocol("msn")) {
            selectMsnDomain(flags, str2);
            str2 = appendDomainIfMissing(str2);
            if (defaultStore == null) {
                defaultStore = new ListItem2(stringTable.getValue(105));
                // The option count is the account string at index 2, parsed as decimal. Four
                // entries are always filled, so a count below four throws. defaultStore is static,
                // so the list is built once and reused for every msn contact.
                errorTexts = new String[Integer.parseInt(getAccountString(2, contact), 10)];
                errorTexts[0] = getLocalizedString(67, contact);
                errorTexts[1] = getLocalizedString(66, contact);
                errorTexts[2] = getLocalizedString(65, contact);
                errorTexts[3] = getLocalizedString(64, contact);
                defaultStore.setOptions(errorTexts);
            }
            // Selects the first option that matches the current account's login ID. With no match,
            // the previous selection is kept.
            for (int i2 = 0; i2 < errorTexts.length; i2++) {
                if (Utils.areEqual(currentAccount.userId, errorTexts[i2])) {
                    defaultStore.selectedIndex = i2;
                    break;
                }
            }
        }
        if (closeCommand == null) {
            closeCommand = new ListItem(8, 4, string);
        }
        closeCommand.setText(string);
        closeCommand.highlightState = 2;
        closeCommand.setImages(null, null);
        closeCommand.listener = this;
        flags.append(bannerPanel);
        flags.append(inputField2);
        if (!flag) {
            flags.append(closeCommand);
        }
        if (contact.isProtocol("msn")) {
            flags.append(defaultStore);
        } else if (contact.supportsInvisible) {
            flags.append(bannerItem);
        }
        flags.append(autoLogin);
        flags.append(cancelIcon);
        closeCommand.listener = this;
        closeCommand.command = CommandSet.ACTION;
        if (contact.isProtocol("icq")) {
            bannerPanel.applyInputType(1);
        } else if (flag) {
            bannerPanel.setMode(16);
        } else {
            bannerPanel.setMode(2);
        }
        if (contact.userId != null) {
            if (contact.isProtocol("msn")) {
                if (Utils.isEmpty(str2)) {
                    fontCache.selectedIndex = 0;
                    bannerPanel.setText(fontCache.getSelectedText());
                    bannerPanel.setSelection(0);
                } else {
                    bannerPanel.setText(str2);
                }
            } else if (contact.isProtocol("gta")) {
                if (Utils.isEmpty(str2)) {
                    bigFont.selectedIndex = 0;
                    bannerPanel.setText(bigFont.getSelectedText());
                    bannerPanel.setSelection(0);
                } else {
                    bannerPanel.setText(str2);
                }
            } else if (contact.isProtocol("ovi")) {
                if (Utils.isEmpty(str2)) {
                    bannerPanel.setText(getLocalizedString(71, contact));
                    bannerPanel.setSelection(0);
                } else {
                    bannerPanel.setText(str2);
                }
            } else {
                bannerPanel.setText(str2);
            }
        }
        if (str3 != null) {
            inputField2.setText(str3);
        }
        // A read flag of -1 refills the ID from the stored user ID, adding the domain suffix for
        // msn and gta. The password is kept only when the contact is secure.
        if (contact.readFlags[contact.activeIndex] == -1) {
            str2 = contact.userId;
            if (contact.isProtocol("msn")) {
                str2 = appendDomainIfMissing(str2);
                if (Utils.isEmpty(str2)) {
                    fontCache.selectedIndex = 0;
                    bannerPanel.setText(fontCache.getSelectedText());
                    bannerPanel.setSelection(0);
                } else {
                    bannerPanel.setText(str2);
                }
            } else if (contact.isProtocol("gta")) {
                str2 = appendDomain(str2);
                if (Utils.isEmpty(str2)) {
                    bigFont.selectedIndex = 0;
                    bannerPanel.setText(bigFont.getSelectedText());
                    bannerPanel.setSelection(0);
                } else {
                    bannerPanel.setText(str2);
                }
            } else if (contact.isProtocol("ovi")) {
                if (Utils.isEmpty(str2)) {
                    bannerPanel.setText(getLocalizedString(71, contact));
                    bannerPanel.setSelection(0);
                } else {
                    bannerPanel.setText(str2);
                    if (str2.equals(getLocalizedString(71, contact))) {
                        bannerPanel.setSelection(0);
                    }
                }
            } else {
                bannerPanel.setText(str2);
            }
            if (z) {
                inputField2.setText(str3);
            } else {
                inputField2.setText("");
                z2 = false;
            }
        }
        if (contact.isProtocol("gta")) {
            String selectedText = bigFont.getSelectedText();
            if (selectedText.equals(stringTable.getValue(481))) {
                ((BaseItem) bannerPanel).setLabel(stringTable.getValue(649));
            } else {
                ((BaseItem) bannerPanel).setLabel(getLocalizedString(4, currentAccount));
            }
        } else {
            ((BaseItem) bannerPanel).setLabel(localizedString);
        }
        autoLogin.checked = z || z2;
        cancelIcon.checked = z2;
        // passwordChanged is a one-shot flag. It turns off password saving and the matching check
        // box once, then clears itself.
        if (contact.passwordChanged) {
            contact.remember = false;
            cancelIcon.checked = false;
            contact.passwordChanged = false;
        }
        bannerItem.checked = contact.remember;
        if (contact.readFlags[contact.activeIndex] != -1) {
            updateDomainSelection(contact);
            bannerPanel.setMode(16);
        }
        flags.listener = messenger;
        // With an ID but no password, focus goes to the password field. For msn, gta and ovi, an
        // ID starting with "@" has no user part yet, so focus stays on the ID field.
        if (Utils.isEmpty(str3) && !Utils.isEmpty(str2)) {
            if (!contact.isProtocol("msn") && !contact.isProtocol("gta") && !contact.isProtocol("ovi")) {
                flags.setFocus(inputField2);
                return;
            }
            if (str2.startsWith("@")) {
                return;
            }
            flags.setFocus(inputField2);
            mainMenu.setCommandHandler(this, (MenuCommand) null);
        } else {
            // With a password filled in and flag false, focus moves to the action item and its
            // label switches to string 18. When flag is true, focus is not moved.
            if (flag || Utils.isEmpty(str3)) {
                return;
            }
            flags.setFocus(closeCommand);
            CommandSet.ACTION.setLabel(getLocalizedString(18, contact));
            flags.setCommandHandler(this, CommandSet.ACTION);
        }
    }

    /**
     * Returns an empty string until the msn option list has been built.
     */
    public final String getLastOption() {
        if (errorTexts != null) {
            return errorTexts[errorTexts.length - 1];
        }
        return "";
    }

    public final boolean isDefaultOption() {
        if (errorTexts != null && currentAccount != null) {
            // Only the first option counts as the default.
            if (currentAccount.userId.equals(errorTexts[0])) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Only enabled contacts are listed. If none is enabled, the first contact is listed anyway,
     * which requires contacts to be non-empty. With more than one contact the main menu is built;
     * with exactly one, that account becomes current and is opened when z is true.
     */
    private void refreshAccounts(boolean z) {
        accounts2.removeAllElements();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.enabled) {
                accounts2.addElement(contact);
            }
        }
        if (accounts2.size() == 0) {
            accounts2.addElement(contacts.elementAt(0));
        }
        this.dataLoaded = contacts.size() > 1;
        appLabels = this.messenger.arrowBar;
        appLabels = buildListItems(accounts2, appLabels);
        if (this.dataLoaded) {
            buildMainMenu();
            return;
        }
        this.currentAccount = getEnabledAccount(0);
        if (z) {
            openContact(this.currentAccount);
        }
    }

    private void showIdForm() {
        // The form and ID field are built once, so the ID field's mode index follows the account
        // current at that time. The label, text and input mode are reset on every call.
        if (chatMenu == null) {
            chatMenu = new ItemMenuScreen(this, 1007);
            chatMenu.setArrowBar((ArrowBar) null, (Messenger) null);
            chatMenu.listener = this;
            if (currentAccount.isProtocol("icq")) {
                customInput = new InputField("Enter ID ", 2, Resources.plainFont, Resources.boldFont);
                customInput.modeIdx = 3;
            } else {
                customInput = new InputField("Enter ID ", 2, Resources.plainFont, Resources.boldFont);
            }
            customInput.maxLength = 512;
            CommandSet.SUBMIT.setLabel(stringTable.getValue(618));
            chatMenu.addCommand(CommandSet.SUBMIT);
            chatMenu.addCommand(Resources.nextCommand, 1);
            if (currentAccount.isProtocol("msn") || currentAccount.isProtocol("gta")) {
                Resources.selectCommand.setLabel(stringTable.getValue(617));
                chatMenu.setCommandHandler(this, Resources.selectCommand);
            } else {
                chatMenu.setCommandHandler(this, (MenuCommand) null);
            }
        }
        ((BaseItem) customInput).autoScroll = true;
        chatMenu.clearItems();
        String str = getLocalizedString(4, currentAccount);
        if (currentAccount.isProtocol("gta")) {
            selectGtaDomain(chatMenu, null);
        } else if (currentAccount.isProtocol("msn")) {
            selectMsnDomain(chatMenu, null);
        } else if (currentAccount.isProtocol("ovi")) {
            selectOviDomain(chatMenu, null);
        }
        ((BaseItem) customInput).setLabel(str);
        chatMenu.append(customInput);
        chatMenu.setHeader(this.stringTable.getImage(buildResourcePath("/im_header")), getLocalizedString(28, currentAccount));
        chatMenu.displayMode = 1;
        if (currentAccount.isProtocol("icq")) {
            customInput.applyInputType(1);
        } else {
            customInput.setMode(2);
        }
        // For msn, gta and ovi, the field starts with the first domain option and its selection
        // set to 0.
        if (currentAccount.isProtocol("msn")) {
            fontCache.selectedIndex = 0;
            customInput.setText(fontCache.getSelectedText());
            customInput.setSelection(0);
        } else if (currentAccount.isProtocol("gta")) {
            bigFont.selectedIndex = 0;
            customInput.setText(bigFont.getSelectedText());
            customInput.setSelection(0);
        } else if (currentAccount.isProtocol("ovi")) {
            oviDomainChoice.selectedIndex = 0;
            customInput.setText(oviDomainChoice.getSelectedText());
            customInput.setSelection(0);
        } else {
            customInput.setText("");
        }
        if (chatMenu.selectedItem instanceof InputField) {
            chatMenu.addCommand(CommandSet.SUBMIT);
        }
        this.navigator.pushTarget(chatMenu);
    }

    /**
     * Always flushes the resource loader. When z is true, it also shows an error alert and blocks
     * the calling thread for ten seconds, ignoring interruption.
     */
    private void setBusy(boolean z) {
        ResourceLoader.flush();
        if (z) {
            Alert alert = new Alert("Error!", "Settings store failed", null, AlertType.ERROR);
            this.navigator.show(alert);
            try {
                Thread.sleep(10000L);
            } catch (Exception e) {
            }
        }
    }

    private void ensureThemeResources(Contact contact) {
        // A missing resource or failed load ends the method silently. Entries stored before the
        // failure stay cached.
        try {
            String str = contact.protocol;
            // Per-protocol resources are cached in the string table under keys built from the
            // protocol, so each is loaded at most once per protocol.
            if (this.stringTable.getObject(new StringBuffer().append("bltheme").append(str).toString()) == null) {
                String stringBuffer = new StringBuffer().append("/").append(str).append("/bg_default").toString();
                ImageAttachment imageAttachment = new ImageAttachment(0, this.stringTable.loadBytes(stringBuffer), 0, 16711680);
                this.stringTable.putObject(new StringBuffer().append("bltheme").append(str).toString(), imageAttachment);
                this.stringTable.putObject(new StringBuffer().append("bltheme").append(str).toString(), imageAttachment);
            }
            // The "/imsend" key guards both sounds, so "/imrcv" is loaded only in the same pass as
            // "/imsend".
            if (this.stringTable.getObject(new StringBuffer().append("/imsend").append(str).toString()) == null) {
                ImageAttachment imageAttachment = new ImageAttachment(null, null, null,
                        this.stringTable.loadBytes(new StringBuffer().append("/").append(str).append("/imsend").toString()), "audio/midi");
                this.stringTable.putObject(new StringBuffer().append("/imsend").append(str).toString(), imageAttachment);
                // The receive sound's MIME type defaults to key 198. It is replaced for the
                // audio types "mp3", "mid", "wav", "amr" and "3gp".
                String mimeType = this.stringTable.getKey(198);
                byte[] loadBytes2 = this.stringTable.loadBytes(new StringBuffer().append("/").append(str).append("/imrcv").toString());
                if (ResourceLoader.audioType != null) {
                    if (ResourceLoader.audioType.equals("mp3")) {
                        mimeType = "audio/mpeg";
                    } else if (ResourceLoader.audioType.equals("mid")) {
                        mimeType = "audio/midi";
                    } else if (ResourceLoader.audioType.equals("wav")) {
                        mimeType = "audio/x-wav";
                    } else if (ResourceLoader.audioType.equals("amr")) {
                        mimeType = "audio/amr";
                    } else if (ResourceLoader.audioType.equals("3gp")) {
                        mimeType = "audio/3gpp";
                    }
                }
                ImageAttachment imageAttachment2 = new ImageAttachment(null, null, null, loadBytes2, mimeType);
                this.stringTable.putObject(new StringBuffer().append("/imrcv").append(str).toString(), imageAttachment2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Table slot 1 + contactIndex(contact) holds a decimal base offset for that contact's strings,
     * and index is added to it. With a base of "200", index 4 reads slot 204. A non-numeric base
     * throws NumberFormatException.
     */
    public final String getLocalizedString(int index, Contact contact) {
        int idx = 1 + contactIndex(contact);
        int parseInt = Integer.parseInt(stringTable.getValue(idx), 10);
        return stringTable.getValue(index + parseInt);
    }

    public final String getAccountString(int index, Contact contact) {
        // Key slots are offset by countMessages(contact), in the same way getLocalizedString
        // offsets values.
        return stringTable.getKey(countMessages(contact) + index);
    }

    public static final ResourceLoader getResources() {
        AppContext2 instance = getInstance();
        ResourceLoader resources = instance.stringTable;
        return resources;
    }

    /**
     * Strips a leading "wv:" in any letter case, so "WV:user1" becomes "user1". Null and other
     * strings are returned unchanged.
     */
    public static final String escapeText(String str) {
        if (str != null) {
            if (str.regionMatches(true, 0, "wv:", 0, 3)) {
                str = str.substring(3);
            }
        }
        return str;
    }

    private void loadAccountSettings(Contact contact) {
        RecordStore recordStore = null;
        String stringBuffer = new StringBuffer().append("settings").append(contact.protocol).toString();
        try {
            // The store name is "settings" plus the protocol and it holds a single record. A store
            // with no record is deleted and rewritten from the contact's current values through
            // isOnline. The read order below must therefore stay the exact mirror of the write
            // order there.
            if ((recordStore = RecordStore.openRecordStore(stringBuffer, true)).getNumRecords() < 1) {
                recordStore.closeRecordStore();
                recordStore = null;
                RecordStore.deleteRecordStore(stringBuffer);
                isOnline(contact);
                return;
            }
            byte[] record = recordStore.getRecord(1);
            RecordDataStream stream = new RecordDataStream();
            stream.setData(record);
            contact.loggedIn = stream.readByte() == 1;
            contact.requested = false;
            // Each of the activeSlot entries is read as a domain index byte, name, entry value,
            // status text, extra, secure byte and remember byte. Adding or reordering a field here
            // without the same change in isOnline shifts every later read.
            for (int i = 0; i < activeSlot; i++) {
                byte domainIndex = stream.readByte();
                String trim = stream.readString().trim();
                String trim2 = stream.readString().trim();
                String readString = stream.readString();
                String trim3 = stream.readString().trim();
                boolean z = stream.readByte() == 1;
                boolean z2 = stream.readByte() == 1;
                if (trim == null) {
                    trim = "";
                }
                if (trim2 == null) {
                    trim2 = "";
                }
                if (contact.isProtocol("msn")) {
                    msnDomainIndexes[i] = domainIndex;
                } else if (contact.isProtocol("gta")) {
                    gtaDomainIndexes[i] = domainIndex;
                } else if (contact.isProtocol("ovi")) {
                    oviDomainIndexes[i] = domainIndex;
                }
                contact.addEntryWithLabel(trim, trim2, readString, trim3, z, i, z2);
                contact.fillEntry(i);
            }
            // The current index is stored before the active index. Both are signed bytes, so -1
            // survives the round trip and means no current entry.
            byte b2 = stream.readByte();
            byte b = stream.readByte();
            contact.nickname = stream.readString().trim();
            if (b2 > -1) {
                contact.currentIndex = b2;
                if (!contact.requested) {
                    contact.requested = true;
                }
            }
            contact.activeIndex = b;
            contact.loadEntry();
            contact.displayHandle = contact.userId;
            // format marker, always written as 1
            stream.readByte();
            contact.supportsMessages = stream.readByte() != 0;
            byte readByte = stream.readByte();
            contact.replacePacket(stream.readLengthPrefixed());
            if (contact.hasBadHeader()) {
                contact.type = 1;
            }
            // Status codes of 9 and above are restored only together with a bad header. For ovi
            // the same test decides whether the extra profile strings are present.
            if (contact.hasBadHeader() && readByte >= 9) {
                contact.setStatusCode(readByte);
                contact.subState = readByte;
                contact.type = 1;
                contact.lastSync = System.currentTimeMillis();
            } else if (!contact.hasBadHeader() && b2 > -1) {
                contact.activeIndex = b2;
                contact.updateDisplay();
            }
            contact.proxy = stream.readString().trim();
            // The first profile string has the form "userId:greeting". The profile fields are
            // applied only when the part before the first ':' equals the contact's user ID. A
            // string with no ':' makes substring throw, and the outer catch absorbs it.
            if (contact.isProtocol("ovi") && contact.hasBadHeader() && contact.statusCode >= 9) {
                String trim4 = stream.readString().trim();
                if (trim4 != null) {
                    if (contact.userId.equals(trim4.substring(0, trim4.indexOf(58)))) {
                        contact.greeting = trim4.substring(trim4.indexOf(58) + 1, trim4.length());
                        contact.awayMessage = stream.readString().trim();
                        contact.realName = stream.readString().trim();
                        contact.groupName = stream.readString().trim();
                        contact.email = stream.readString().trim();
                        contact.phone = stream.readString().trim();
                    }
                } else {
                    contact.greeting = "";
                    contact.awayMessage = "";
                    contact.realName = "";
                    contact.groupName = "";
                    contact.email = "";
                    contact.phone = "";
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
            // The profile picture lives in a separate record named with the protocol plus
            // "myprofile". If its bytes cannot be decoded, the icon stays as it was. Only a service
            // with the profile (<P>ENABLEMYPROFILE, set in loadAccounts) has one.
            if (contact.profileEnabled) {
                contact.keyMap = loadRecord(new StringBuffer().append(contact.protocol).append("myprofile").toString());
                if (contact.keyMap != null) {
                    try {
                        contact.iconImage = Image.createImage(contact.keyMap, 0, contact.keyMap.length);
                        if (contact.isProtocol("ovi") && notifier != null) {
                            this.notifier.setAvatar(contact.iconImage);
                        }
                    } catch (Exception e3) {
                    }
                }
            }
        } catch (Exception e) {
            // Any read failure stops loading at that point and keeps the fields already set on the
            // contact. The only cleanup is closing the store.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Serialises the contact's settings into record 1 of "settings" plus the protocol. Returns
     * false when the save reports a non-positive record id. The field order must match
     * loadAccountSettings.
     */
    public static final boolean isOnline(Contact contact) {
        boolean z = true;
        try {
            int i = -1;
            RecordDataStream recordDataStream = new RecordDataStream();
            recordDataStream.reset();
            recordDataStream.write(contact.loggedIn ? (byte) 1 : (byte) 0);
            String[] names = contact.names;
            String[] statusTexts = contact.statusTexts;
            String[] extras = contact.extras;
            boolean[] secureFlags = contact.secureFlags;
            boolean[] rememberFlags = contact.rememberFlags;
            for (int i2 = 0; i2 < activeSlot; i2++) {
                String name = names[i2];
                String statusText = statusTexts[i2];
                String entryValue = contact.getEntryValue(i2);
                String extra = extras[i2];
                boolean secure = secureFlags[i2];
                boolean remember = rememberFlags[i2];
                if (contact.isProtocol("msn")) {
                    recordDataStream.write(msnDomainIndexes[i2]);
                } else if (contact.isProtocol("gta")) {
                    recordDataStream.write(gtaDomainIndexes[i2]);
                } else if (contact.isProtocol("ovi")) {
                    recordDataStream.write(oviDomainIndexes[i2]);
                } else {
                    // Protocols without a domain list still write a placeholder byte, so every
                    // entry has the same layout.
                    recordDataStream.write((byte) 0);
                }
                recordDataStream.write(name);
                recordDataStream.write(entryValue);
                recordDataStream.write(statusText);
                recordDataStream.write(extra);
                recordDataStream.write((byte) (secure ? 1 : 0));
                recordDataStream.write((byte) (remember ? 1 : 0));
            }
            // The byte cast keeps only values from -128 to 127; an index outside that range would
            // not read back unchanged.
            recordDataStream.write((byte) contact.currentIndex);
            recordDataStream.write((byte) contact.activeIndex);
            recordDataStream.write(contact.nickname);
            // This marker byte is read and skipped by loadAccountSettings.
            recordDataStream.write((byte) 1);
            recordDataStream.write((byte) (contact.supportsMessages ? 1 : 0));
            recordDataStream.write(contact.statusCode);
            recordDataStream.writeLengthPrefixed(contact.packetBuffer);
            recordDataStream.write(contact.proxy);
            // This condition must match the reader's test, or these six strings are dropped or
            // misread.
            if (contact.isProtocol("ovi") && contact.hasBadHeader() && contact.statusCode >= 9) {
                recordDataStream.write(contact.userId + ":" + contact.greeting);
                recordDataStream.write(contact.awayMessage);
                recordDataStream.write(contact.realName);
                recordDataStream.write(contact.groupName);
                recordDataStream.write(contact.email);
                recordDataStream.write(contact.phone);
            }
            String stringBuffer = new StringBuffer().append("settings").append(contact.protocol).toString();
            int size = recordDataStream.size();
            try {
                i = RecordDataStream.saveRecord(stringBuffer, 1, recordDataStream.toByteArray(), size);
            } catch (Exception e) {
            }
            if (i <= 0) {
                z = false;
            }
        } catch (Exception e2) {
        }
        return z;
    }

    private boolean storeOnlineFlag(Contact contact) {
        // A contact's enabled flag is kept as "1" or "0" at key slot 51 past that contact's
        // countMessages offset.
        int countMessages = 51 + countMessages(contact);
        return this.stringTable.setKeyAt(countMessages, contact.enabled ? "1" : "0");
    }


  private static String findLocaleCode(String value) {
    // The first row whose second column contains the value wins. If no row matches, row 0's code
    // is returned. An empty value always matches row 0.
    String code = CommandSet.mimeTypes[0][0];
    for (int i = 0; i < CommandSet.mimeTypes.length; i++) {
      if (CommandSet.mimeTypes[i][1].indexOf(value) != -1) {
        code = CommandSet.mimeTypes[i][0];
        break;
      }
    }
    return code;
  }

  private final String selectGtaDomain(ItemMenuScreen menu, String text) {
    ListItem2.setArrowIcon(stringTable.getImage("/downarrow"));
    // The list item is static and built once, so its items come from groupNames as they were on
    // the first call. Later changes to groupNames do not reach it.
    if (bigFont == null) {
      bigFont = new ListItem2(getLocalizedString(73, currentAccount));
      bigFont.setItems(groupNames);
    }
    if (menu != null) {
      int commandType = menu.code;
      // The list is added when the active account's read flag is -1 or when the menu was not
      // opened with command 1002.
      if (currentAccount.readFlags[currentAccount.activeIndex] == -1 || commandType != 1002) {
        menu.addItem(bigFont);
      }
    }
    // On empty text the previous selection is kept and the text is returned unchanged.
    if (!Utils.isEmpty(text)) {
      int matched = 0;
      // The last entry is left out of the match because it is the custom-address choice and serves
      // as the fallback index. Every remaining entry is tested, and once a suffix is cut off the
      // shorter text is what later entries are matched against. With entries {"@x", "@y", custom},
      // "joe@y" returns "joe" with index 1, while "joe@z" keeps its text and gets index 2.
      for (int index = 0; index < groupNames.length - 1; index++) {
        if (text != null && text.endsWith(groupNames[index])) {
          text = text.substring(0, text.lastIndexOf('@'));
          bigFont.selectedIndex = index;
          matched = 1;
        }
      }
      if (matched == 0) {
        bigFont.selectedIndex = groupNames.length - 1;
      }
    }
    return text;
  }

  private final String selectOviDomain(ItemMenuScreen menu, String text) {
    ListItem2.setArrowIcon(stringTable.getImage("/downarrow"));
    // Same rules as selectMsnDomain, but using hintTexts and a separately cached static list.
    if (oviDomainChoice == null) {
      oviDomainChoice = new ListItem2(getLocalizedString(73, currentAccount));
      oviDomainChoice.setItems(hintTexts);
    }
    if (menu != null) {
      int commandType = menu.code;
      if (currentAccount.readFlags[currentAccount.activeIndex] == -1 || commandType != 1002) {
        menu.addItem(oviDomainChoice);
      }
    }
    if (!Utils.isEmpty(text)) {
      int matched = 0;
      for (int index = 0; index < hintTexts.length - 1; index++) {
        if (text != null && text.endsWith(hintTexts[index])) {
          text = text.substring(0, text.lastIndexOf('@'));
          oviDomainChoice.selectedIndex = index;
          matched = 1;
        }
      }
      if (matched == 0) {
        oviDomainChoice.selectedIndex = hintTexts.length - 1;
      }
    }
    return text;
  }

  private final String selectMsnDomain(ItemMenuScreen menu, String text) {
    ListItem2.setArrowIcon(stringTable.getImage("/downarrow"));
    // Same rules as selectMsnDomain, but using contactNames. This creates the fontCache list that
    // appendDomainIfMissing and trimAddress read.
    if (fontCache == null) {
      fontCache = new ListItem2(getLocalizedString(73, currentAccount));
      fontCache.setItems(contactNames);
    }
    if (menu != null) {
      int commandType = menu.code;
      if (currentAccount.readFlags[currentAccount.activeIndex] == -1 || commandType != 1002) {
        menu.addItem(fontCache);
      }
    }
    if (!Utils.isEmpty(text)) {
      int matched = 0;
      for (int index = 0; index < contactNames.length - 1; index++) {
        if (text != null && text.endsWith(contactNames[index])) {
          text = text.substring(0, text.lastIndexOf('@'));
          fontCache.selectedIndex = index;
          matched = 1;
        }
      }
      if (matched == 0) {
        fontCache.selectedIndex = contactNames.length - 1;
      }
    }
    return text;
  }

  private static String appendDomain(String value) {
    // bigFont must already exist, since it is only built in selectMsnDomain. The suffix is skipped
    // when the text already has an '@' or when the selection equals resource 481. For example,
    // "joe" with "@x" selected becomes "joe@x".
    if (!Utils.isEmpty(value) && value.indexOf("@") < 0 && bigFont.getSelectedValue().compareTo(getResources().getValue(481)) != 0) {
      value = new StringBuffer().append(value).append(bigFont.getSelectedValue()).toString();
    }
    return value;
  }

  public final String appendDomainIfMissing(String value) {
    // selectMsnDomain builds fontCache if no login form has built it yet. The same rules as
    // appendDomain apply.
    selectMsnDomain(null, null);
    if (!Utils.isEmpty(value) && value.indexOf("@") < 0 && fontCache.getSelectedValue().compareTo(getResources().getValue(481)) != 0) {
      value = new StringBuffer().append(value).append(fontCache.getSelectedValue()).toString();
    }
    return value;
  }

  private void showTextInput(String title) {
    if (activeSession.current != null) {
      String alias = contactStore.getAlias(activeSession.current.key);
      Object placeholder = null;
      ContactEntry entry = alias != null ? contactStore.findEntryByNameAndKey(alias, activeSession.current.key) : contactStore.getEntry(activeSession.current.key);
      // For an MSN contact marked selected, message 92 is shown with no time limit instead of
      // opening the box. Any pending lastError is discarded.
      if (currentAccount.protocol.equals("msn") && entry.selected) {
        String message = getLocalizedString(92, currentAccount);
        alertManager.showText(message, 2147483647L, 200);
        lastError = null;
        return;
      }
    }
    if (messageBox == null) {
      // The box is created once with room for 256 characters and no input constraints, then reused
      // with its title and text reset.
      messageBox = new TextBox(title, "", 256, 0);
      ((Displayable) messageBox).addCommand(Resources.nextCommand);
      // The clear command is offered only when notify is set and the smiley image is not 1 pixel
      // in either dimension.
      if (currentAccount.notify && currentAccount.smileyScreenImage.getHeight() != 1 && currentAccount.smileyScreenImage.getWidth() != 1) {
        ((Displayable) messageBox).addCommand(CommandSet.clearCommand);
      }
      if (currentAccount != null) {
        CommandSet.sendCommand.setLabel(stringTable.getValue(618));
      }
      // lastError pre-fills only the next box opened and is then cleared.
      if (lastError != null) {
        messageBox.setString(lastError);
        lastError = null;
      }
    } else {
      if (currentAccount.notify) {
        if (currentAccount.smileyScreenImage.getHeight() != 1 && currentAccount.smileyScreenImage.getWidth() != 1) {
          ((Displayable) messageBox).removeCommand(CommandSet.clearCommand);
          ((Displayable) messageBox).addCommand(CommandSet.clearCommand);
        }
      } else {
        ((Displayable) messageBox).removeCommand(CommandSet.clearCommand);
      }
      if (lastError != null) {
        messageBox.setString(lastError);
        lastError = null;
      } else {
        messageBox.setString("");
      }
      messageBox.setTitle(title);
    }
    // sendCommand is shared and static, so its label is set again on every open.
    CommandSet.sendCommand.setLabel(stringTable.getValue(618));
    ((Displayable) messageBox).addCommand(CommandSet.sendCommand);
    ((Displayable) messageBox).setCommandListener(Dispatcher.getInstance());
    navigator.pushTarget(messageBox);
  }

  public final void refreshContactList(Contact account) {
    if (account == currentAccount) {
      chatList.setAccount(contactStore.getByIndex(chatList.getSelectedIndex()));
      chatList.markDirty();
      // The list has labelled chatCommand and historyCommand as its entries: an open chat shown
      // instead labels them as its own again.
      if (chatView != null && navigator.currentTarget != chatList)
        chatView.updateCommands();
    }
  }

  public final Image getStatusIcon(ContactEntry entry, Contact account) {
    Object placeholder = null;
    boolean isMsn = account.isProtocol("msn");
    String iconName;
    // A null entry, like type 0, shows the offline icon.
    if (entry != null) {
      if (entry.selected && isMsn) {
        if (entry.type != 0) {
          iconName = "/block_online";
        } else {
          String blockedAlias;
          if ((blockedAlias = contactStore.getAlias(entry.path)) != null) {
            iconName = "/status_blocked";
          } else {
            iconName = "/status_offline";
          }
        }
      } else if (entry.selected) {
        iconName = "/status_blocked";
      } else if (entry.type == 2) {
        iconName = "/status_away";
      } else if (entry.type == 9) {
        iconName = "/status_busy";
      } else if (entry.type != 0) {
        iconName = entry.type == 6 ? "/status_idle" : entry.state == 4 && !isMsn ? "/status_mob" : "/status_online";
      } else {
        iconName = "/status_offline";
      }
    } else {
      iconName = "/status_offline";
    }
    String iconSuffix = iconName;
    StringBuffer buffer;
    (buffer = new StringBuffer()).append("/").append(account.protocol).append(iconSuffix);
    return stringTable.getImageOrLoad(buffer.toString(), false);
  }

  private static void openUrl(String url) {
    try {
      int index = 0;
      String rest;
      StringBuffer builder;
      String prefix;
      if (url.startsWith("www.")) {
        rest = url;
        builder = new StringBuffer();
        prefix = "http://";
        url = builder.append(prefix).append(rest).toString();
      } else if (!url.startsWith("http://www.")) {
        rest = url;
        if (url.startsWith("http://")) {
          rest = url.substring(url.indexOf("http://") + 7);
        }
        builder = new StringBuffer();
        prefix = "http://www.";
        url = builder.append(prefix).append(rest).toString();
      }
      App.getMidlet().platformRequest(url);
      return;
    } catch (Throwable error) {
      return;
    }
  }

  public final void setPersonalMessage(String host, Contact account) {
    account.host = host;
    stringTable.setKeyAt(countMessages(account) + 23, host);
  }

  public final void saveCredentials(String name) {
    // The name is kept in memory before writing, so it still applies for this session if the save
    // fails. Write errors are ignored.
    this.pendingName = name;
    try {
      RecordDataStream stream;
      (stream = new RecordDataStream()).reset();
      // Record 1 of "CIRMETHOD" holds the name string and then one byte, 1 or 0, for configured.
      // loadCredentials reads the fields back in this same order.
      stream.writeString(name);
      stream.writeByte((byte) (configured ? 1 : 0));
      int size = stream.size();
      String recordName = "CIRMETHOD";
      RecordDataStream.saveRecord("CIRMETHOD", 1, stream.toByteArray(), size);
      return;
    } catch (Exception ex) {
      return;
    }
  }

  private void loadCredentials() {
    try {
      // With createIfNecessary false, a missing store throws, and pendingName and configured then
      // keep their earlier values.
      RecordStore store = RecordStore.openRecordStore("CIRMETHOD", false);
      RecordDataStream stream;
      (stream = new RecordDataStream()).setData(store.getRecord(1));
      pendingName = stream.readString();
      configured = stream.readByte() == 1;
      store.closeRecordStore();
    } catch (Exception ex) {
    }
    // Falls back to "WAPSMS" when nothing was stored or the read failed.
    if (pendingName == null) {
      pendingName = "WAPSMS";
    }
  }

  private void retryLogin() {
    // The flag is set before saving, so the stored record carries configured = 1.
    configured = true;
    saveCredentials(pendingName);
  }

  private Vector buildContactRow(ContactEntry entry) {
    // Consumers read this row by position. The order is option 0, option 1, title, detail, an
    // empty cell, path, state text, and then either the group name followed by every attribute, or
    // one empty cell. A row with no attributes has 8 cells, and one with 2 attributes has 10.
    // Missing values show as " - ".
    Vector row = new Vector();
    String path = entry.path;
    // Title and detail are cut with an ellipsis to twice the canvas size in width.
    int columnWidth = BaseCanvas.canvasSize * 2;
    Vector row1;
    String secondLabel;
    if (entry.options == null) {
      row.addElement(" - ");
      row1 = row;
      secondLabel = " - ";
    } else {
      row.addElement(entry.options[0] == "" ? " - " : entry.options[0]);
      String secondOption = entry.options[1] == "" ? " - " : entry.options[1];
      row1 = row;
      secondLabel = secondOption;
    }
    row1.addElement(secondLabel);
    Vector row2;
    String titleText;
    if (Utils.isEmpty(entry.title)) {
      row2 = row;
      titleText = " - ";
    } else {
      String wrappedTitle = Utils.truncateWithEllipsis(entry.title, Resources.plainFont, columnWidth);
      row2 = row;
      titleText = wrappedTitle;
    }
    row2.addElement(titleText);
    Vector row3;
    String detailText;
    // Detail is shown only for MSN accounts. Other protocols always get " - ".
    if (currentAccount.protocol.equals("msn")) {
      if (entry.detail != null) {
        String wrappedDetail = Utils.truncateWithEllipsis(entry.detail, Resources.plainFont, columnWidth);
        row3 = row;
        detailText = wrappedDetail;
      } else {
        row3 = row;
        detailText = " - ";
      }
    } else {
      row3 = row;
      detailText = " - ";
    }
    row3.addElement(detailText);
    row.addElement("");
    row.addElement(path);
    Vector row4;
    String stateText;
    // Types 1, 2, 6 and 9 count as present and get text 392, or text 427 when state is 4. All
    // other types get " - ".
    if (entry.type != 1 && entry.type != 2 && entry.type != 6 && entry.type != 9) {
      row4 = row;
      stateText = " - ";
    } else {
      String statusText = stringTable.getValue(392);
      if (entry.state == 4) {
        statusText = stringTable.getValue(427);
      }
      row4 = row;
      stateText = statusText;
    }
    row4.addElement(stateText);
    LinkStore links;
    Vector attributes = (links = LinkStore.reinit()).getEntryAttributes(path);
    String groupName = links.getValueFor(path);
    if (attributes != null) {
      row.addElement(groupName);
      for (int i = 0; i < attributes.size(); i++) {
        row.addElement(attributes.elementAt(i).toString());
      }
    } else {
      row.addElement("");
    }
    return row;
  }

  public final int getTypeIndex() {
    return contactIndex(currentAccount);
  }

  private void updateDomainSelection(Contact account) {
    ((BaseItem) bannerPanel).alignment = 4;
    account.updateDisplay();
    if (mainMenu != null) {
      // An account with no user id loses its saved password and both remember flags.
      if (Utils.isEmpty(account.userId)) {
        account.secure = false;
        account.isCurrent = false;
        account.password = "";
      }
      CheckableItem item;
      boolean isChecked;
      if (account.currentIndex == account.activeIndex) {
        item = cancelIcon;
        isChecked = true;
      } else {
        item = cancelIcon;
        isChecked = false;
      }
      item.checked = isChecked;
      inputField2.clearText();
      // The password is refilled only when one is stored and it is marked secure or current.
      if (account.password != "" && account.password.length() >= 1 && (account.secure || account.isCurrent)) {
        inputField2.appendText(account.password);
      }
      if (account.userId.length() == 0) {
        Contact target;
        ListItem2 domainList;
        if (account.isProtocol("msn")) {
          // Per-protocol tables map activeIndex to a default domain index, and each one must have
          // an entry for it. The domain lists must already have been built. Protocols other than
          // msn, gta and ovi return without setting a domain.
          byte index = msnDomainIndexes[account.activeIndex];
          fontCache.selectedIndex = index;
          target = account;
          domainList = fontCache;
        } else if (account.isProtocol("gta")) {
          byte index = gtaDomainIndexes[account.activeIndex];
          bigFont.selectedIndex = index;
          target = account;
          domainList = bigFont;
        } else {
          if (!account.isProtocol("ovi")) {
            return;
          }
          byte index = oviDomainIndexes[account.activeIndex];
          oviDomainChoice.selectedIndex = index;
          target = account;
          domainList = oviDomainChoice;
        }
        target.domain = domainList.getSelectedValue();
      }
    }
  }

  /**
   * ItemObserver: a change of an item's value (InputField reports 7) goes the same way as the
   * other item actions.
   */
  public final void onChange(BaseItem item, int action) {
    onItemAction(item, action);
  }

  /** ItemMenuScreen reports select (3) and leave (4) on its selected item so: = onItemAction. */
  public final void onItem(MenuItem item, int action) {
    onItemAction((BaseItem) item, action);
  }

  public final void onItemAction(BaseItem item, int action) {
    Object current = navigator.currentTarget;
    // For msn, ovi and gta on actions 3 or 4, the address fields are disabled and the cursor is
    // reset before any other handling.
    if ((currentAccount.isProtocol("msn") || currentAccount.isProtocol("ovi") || currentAccount.isProtocol("gta")) && (action == 4 || action == 3)) {
      if (item == bannerPanel || item == customInput) {
        item.enabled = false;
      }
      if (bannerPanel != null) {
        bannerPanel.setCursor(0);
      }
    }
    if (item == closeCommand && action == 5) {
      dispatchCommand(CommandSet.mainMenuCommand, mainMenu);
      return;
    }
    if (item == chatSession && action == 5) {
      dispatchCommand(CommandSet.addCommand, backScreen);
      return;
    }
    if (avatarScreen != null && item == this.avatarPanel && current == avatarScreen && action == 5) {
      dispatchCommand(CommandSet.cancelCommand, avatarScreen);
      return;
    }
    if (accountMenu != null && current == accountMenu) {
      if (item.kind == 4) {
        int flag;
        // A checked box turns alerts off, uses Settings.localeTag as the client id and stores
        // NOTIFY_NEW_VERSION as "0".
        if ((flag = activeDialog.checked ? 1 : 0) != 0) {
          needsRefresh = false;
          Settings.appTitle = Settings.localeTag;
          stringTable.setText("_CLIENT_ID", Settings.appTitle);
          stringTable.setText("NOTIFY_NEW_VERSION", "0");
          return;
        }
        needsRefresh = true;
        // The property key is the upper-cased protocol plus "_CLIENT_ID", e.g. "MSN_CLIENT_ID".
        Settings.appTitle = ((MIDlet) messenger)
            .getAppProperty(new StringBuffer().append(currentAccount.protocol.toUpperCase()).append("_CLIENT_ID")
                .toString());
        stringTable.setText("_CLIENT_ID", Settings.appTitle);
        stringTable.setText("NOTIFY_NEW_VERSION", "1");
        return;
      }
    } else if (mainMenu != null && current == mainMenu) {
      int count = 0;
      if (item.kind == 4 && action == 5) {
        boolean autoChecked = this.autoLogin.checked;
        boolean cancelChecked = cancelIcon.checked;
        boolean bannerChecked = bannerItem.checked;
        if (item != bannerItem && ((CheckableItem) item).checked && !autoChecked && item == this.autoLogin) {
          inputField2.clearText();
          currentAccount.setCredentials(currentAccount.userId, inputField2.getText(), cancelChecked, autoChecked, bannerChecked);
        }
        // For MSN, checking any box shows text 452. When cancelIcon is checked it shows text 384
        // instead, prefixed by 452 only if autoLogin was not already checked.
        if (((CheckableItem) item).checked && currentAccount.isProtocol("msn")) {
          Splash splash;
          String message;
          if (cancelChecked) {
            this.alertManager.resetColors();
            String prefix = "";
            if (!autoChecked) {
              prefix = new StringBuffer().append(stringTable.getValue(452)).append("\\n").toString();
            }
            String text = new StringBuffer().append(prefix).append(stringTable.getValue(384)).toString();
            splash = this.alertManager;
            message = text;
          } else {
            this.alertManager.resetColors();
            splash = this.alertManager;
            message = stringTable.getValue(452);
          }
          splash.showText(message, 2147483647L, 0);
        }
        CheckableItem toggle;
        boolean value;
        // Checking cancelIcon forces autoLogin on, and unchecking autoLogin forces cancelIcon off.
        if (item == cancelIcon && cancelIcon.checked) {
          toggle = this.autoLogin;
          value = true;
          toggle.checked = value;
        } else if (item == this.autoLogin && !this.autoLogin.checked) {
          cancelChecked = false;
          toggle = cancelIcon;
          value = false;
          toggle.checked = value;
        }
        // The flags are stored from values read before the toggles above. The one exception is
        // that unchecking autoLogin also stores cancelIcon as off.
        currentAccount.secure = autoChecked;
        currentAccount.isCurrent = cancelChecked;
        currentAccount.remember = bannerChecked;
        return;
      }
      if (item == fontCache) {
        Object placeholder = null;
        String selectedText;
        // An index below the last applies a listed domain to the field. The last index keeps the
        // typed text and prepares a custom address unless the action is 3.
        if (((ListItem2) item).selectedIndex < contactNames.length - 1) {
          selectedText = trimAddress(bannerPanel);
        } else {
          selectedText = bannerPanel.getText().trim();
          if (action != 3) {
            keepUserPart(bannerPanel);
          }
        }
        // If the address matches the stored user id and the password is saved, the password is
        // filled back in.
        if (selectedText.equals(currentAccount.userId)) {
          if (currentAccount.secure) {
            inputField2.appendText(currentAccount.password);
            return;
          }
        } else if (action == 5) {
          return;
        }
      } else if (item == bigFont) {
        Object placeholder = null;
        String selectedText;
        if (((ListItem2) item).selectedIndex < groupNames.length - 1) {
          selectedText = applyGtalkDomain(bannerPanel);
        } else {
          selectedText = bannerPanel.getText().trim();
          if (action != 3) {
            keepUserPart(bannerPanel);
          }
        }
        if (selectedText.equals(currentAccount.userId) && currentAccount.secure) {
          inputField2.appendText(currentAccount.password);
        }
        if (action == 5) {
          String selected;
          // Resource 481 is the entry that appendDomain treats as "append nothing". It switches
          // the hint to text 649 instead of localized text 4.
          if ((selected = ((ListItem2) item).getSelectedValue()).equals(stringTable.getValue(481))) {
            ((BaseItem) bannerPanel).setLabel(stringTable.getValue(649));
            return;
          }
          ((BaseItem) bannerPanel).setLabel(getLocalizedString(4, currentAccount));
          return;
        }
      } else if (item == oviDomainChoice) {
        Object placeholder = null;
        String selectedText;
        if (((ListItem2) item).selectedIndex < hintTexts.length - 1) {
          selectedText = applyOviDomain(bannerPanel);
        } else {
          selectedText = bannerPanel.getText().trim();
          if (action != 3) {
            keepUserPart(bannerPanel);
          }
        }
        if (selectedText.equals(currentAccount.userId)) {
          if (currentAccount.secure) {
            inputField2.appendText(currentAccount.password);
            return;
          }
        } else if (action == 5) {
          return;
        }
      } else if (item == bannerPanel && !currentAccount.isProtocol("ovi")) {
        syncDomainChoice(bannerPanel);
        return;
      }
    } else if (current != chatMenu && current != backScreen) {
      if (cacheForm != null && current == cacheForm) {
        // Item 0 of cacheForm must be an AccountItem.
        Contact account = ((Message2) cacheForm.getTarget(0)).contact;
        if (action == 5) {
          if (account.isProtocol("yah")) {
            CheckableItem toggleTarget;
            boolean value;
            // For "yah", appIcon and closeButton are exclusive and one of them is always on, so
            // unchecking either one checks the other. friendToggleC is cleared whenever appIcon is
            // off, and alertCheck whenever closeButton is off.
            if ((CheckableItem) item == appIcon) {
              if (appIcon.checked) {
                closeButton.checked = false;
                if (this.alertCheck != null && this.alertCheck.checked) {
                  toggleTarget = this.alertCheck;
                  value = false;
                  toggleTarget.checked = value;
                }
              } else {
                toggleTarget = closeButton;
                value = true;
                toggleTarget.checked = value;
              }
            } else if ((CheckableItem) item == closeButton) {
              if (closeButton.checked) {
                appIcon.checked = false;
                if (friendToggleC != null && friendToggleC.checked) {
                  toggleTarget = friendToggleC;
                  value = false;
                  toggleTarget.checked = value;
                }
              } else {
                toggleTarget = appIcon;
                value = true;
                toggleTarget.checked = value;
              }
            }
            if (!appIcon.checked && friendToggleC != null) {
              friendToggleC.checked = false;
            }
            if (!closeButton.checked && this.alertCheck != null) {
              this.alertCheck.checked = false;
              return;
            }
          } else if (account.isProtocol("msn")) {
            // For MSN, appIcon and closeButton are opposites, and friendToggleC follows appIcon
            // when present.
            if (item == appIcon) {
              if (appIcon.checked) {
                closeButton.checked = false;
                if (friendToggleC != null) {
                  friendToggleC.checked = true;
                  return;
                }
              } else {
                closeButton.checked = true;
                if (friendToggleC != null) {
                  friendToggleC.checked = false;
                  return;
                }
              }
            } else if (item == closeButton) {
              if (closeButton.checked) {
                if (friendToggleC != null) {
                  friendToggleC.checked = false;
                }
                appIcon.checked = false;
                return;
              }
              if (friendToggleC != null) {
                friendToggleC.checked = true;
              }
              appIcon.checked = true;
              return;
            }
          }
        }
      } else if (backForm != null && current == backForm) {
        // Kind 9 rebuilds the full command set. The extra command is added only once an avatar has
        // been loaded.
        if (item.kind != 9) {
          if (backForm.selectedItem instanceof InputField) {
            commandMenu = CommandMenu.getInstance();
            commandMenu.listener = this;
            backForm.setLeftCommand(Resources.menuCommand);
            commandMenu.addCommand(CommandSet.cancelCommand);
            return;
          }
          commandMenu = null;
          backForm.addCommand(CommandSet.cancelCommand);
          backForm.addCommandAt(Resources.backCommand, 1);
          return;
        }
        commandMenu = CommandMenu.getInstance();
        commandMenu.listener = this;
        backForm.setLeftCommand(Resources.menuCommand);
        backForm.addCommandAt(Resources.backCommand, 1);
        commandMenu.addCommand(CommandSet.cancelCommand);
        commandMenu.addCommand(CommandSet.selectCommand);
        commandMenu.addSubCommand(CommandSet.subSelectCommand, CommandSet.selectCommand);
        commandMenu.addSubCommand(CommandSet.subBackCommand, CommandSet.selectCommand);
        if (avatarLoaded) {
          commandMenu.addCommand(CommandSet.extraCommand);
          return;
        }
      } else if (backTarget != null && current == backTarget) {
        if (item.kind == 17) {
          // The screen completes without a command when no action is pending or nothing is
          // selected. Otherwise it offers the target command, and action 5 dials the text.
          if (!item.actionPending) {
            backTarget.complete(this, null);
            return;
          }
          String text;
          if ((text = getSelectedText()) == null) {
            backTarget.complete(this, null);
            return;
          }
          CommandSet.targetCommand.setLabel(stringTable.getValue(590));
          backTarget.complete(this, CommandSet.targetCommand);
          if (action == 5) {
            dialPhone(text);
            return;
          }
        }
      } else if (current == alertForm && action == 5) {
        // The select key on the archive name: Save, as the form's left soft key.
        dispatchCommand(CommandSet.saveCommand, navigator.currentTarget);
      }
    } else {
      int placeholderCount = 0;
      // The menu command is cleared only when the content is not an input field. chatMenu then
      // gets save inserted as its first command.
      if (!(((ItemMenuScreen) current).selectedItem instanceof InputField)) {
        ((BaseCanvas) current).setMenuCommand((MenuCommand) null);
        if (current == chatMenu) {
          chatMenu.insertCommand(CommandSet.saveCommand, 0);
        }
      } else if (current == backScreen) {
        // Back on a field of the add form: its Add comes back (handleAction 1004).
        handleAction(1004);
      }
      if (currentAccount.isProtocol("msn")) {
        handleMsnItem(item, action);
        return;
      }
      if (currentAccount.isProtocol("gta")) {
        handleGtaItem(item, action);
        String selected;
        // As on the main menu, resource 481 switches the hint to text 649.
        if ((selected = bigFont.getSelectedValue()).equals(stringTable.getValue(481))) {
          ((BaseItem) customInput).setLabel(stringTable.getValue(649));
          return;
        }
        ((BaseItem) customInput).setLabel(getLocalizedString(4, currentAccount));
        return;
      }
      if (currentAccount.isProtocol("ovi")) {
        handleOviItem(item, action);
        return;
      }
    }
  }

  // Replaces the domain part of the field's text with the selected MSN domain and puts the cursor at '@'.
  private static String trimAddress(BaseItem item) {
    String text;
    int atIndex;
    // For example, "joe@old" with "@new" selected gives "joe@new", "joe" gives "joe@new", and
    // empty text gives just "@new".
    String result = !Utils.isEmpty(text = ((InputField) item).getText())
        ? (atIndex = text.indexOf('@')) >= 0
        ? new StringBuffer().append(text.substring(0, atIndex)).append(fontCache.getSelectedValue()).toString()
        : new StringBuffer().append(text).append(fontCache.getSelectedValue()).toString() : fontCache.getSelectedValue();
    ((InputField) item).appendText(result);
    if (result != null) {
      ((InputField) item).setCursor(result.indexOf(64));
    }
    return result;
  }


    /**
     * Replaces the domain part of the user name with the selected Google Talk domain.
     */
    private static String applyGtalkDomain(BaseItem item) {
        String text;
        int at;
        String result = !Utils.isEmpty(text = ((InputField) item).getString())
                ? (at = text.indexOf('@')) >= 0
                ? text.substring(0, at) + bigFont.getString()
                : text + bigFont.getString() : bigFont.getString();
        ((InputField) item).appendText(result);
        // The caret goes to the first '@' of the result, which is the end of the user part when
        // the picker string supplies the '@'.
        if (result != null) {
            ((InputField) item).setCursor(result.indexOf('@'));
        }
        return result;
    }

    /**
     * Replaces the domain part of the user name with the selected Ovi domain.
     */
    private static String applyOviDomain(BaseItem item) {
        String text;
        int at;
        String result = !Utils.isEmpty(text = ((InputField) item).getString())
                ? (at = text.indexOf('@')) >= 0
                ? text.substring(0, at) + oviDomainChoice.getString()
                : text + oviDomainChoice.getString() : oviDomainChoice.getString();
        ((InputField) item).appendText(result);
        if (result != null) {
            ((InputField) item).setCursor(result.indexOf('@'));
        }
        return result;
    }

    /**
     * Cuts the user name right after the '@', or clears it when it starts with '@'.
     */
    private static void keepUserPart(BaseItem item) {
        String text;
        // Text that is empty or only whitespace is left untouched.
        if (Utils.isEmpty(text = ((InputField) item).getString().trim())) {
            return;
        }
        int at;
        if ((at = text.indexOf('@')) == 0) {
            ((InputField) item).clearText();
            return;
        }
        if (at > 0) {
            ((InputField) item).appendText(text.substring(0, at + 1));
            ((InputField) item).setCursor(at + 1);
        }
    }

    /**
     * Selects the domain picker entry matching the typed user name, or the last entry if none matches.
     */
    private void syncDomainChoice(BaseItem item) {
        ListItem2 choice;
        String[] domains;
        if (currentAccount.isProtocol("msn")) {
            // The last suffix is left out of the search because it is the fallback chosen when
            // nothing matches. The first matching suffix wins, so a suffix that is the tail of
            // another must come after it.
            for (int i = 0; i < this.contactNames.length - 1; i++) {
                String text;
                if ((text = ((InputField) item).getString()).trim().endsWith(this.contactNames[i])) {
                    AppContext2.fontCache.selectedIndex = i;
                    return;
                }
            }
            choice = AppContext2.fontCache;
            domains = this.contactNames;
        } else if (currentAccount.isProtocol("gta")) {
            for (int i = 0; i < groupNames.length - 1; i++) {
                String text;
                if ((text = ((InputField) item).getString()).trim().endsWith(groupNames[i])) {
                    bigFont.selectedIndex = i;
                    return;
                }
            }
            choice = bigFont;
            domains = groupNames;
        } else {
            if (!currentAccount.isProtocol("ovi")) {
                return;
            }
            for (int i = 0; i < hintTexts.length - 1; i++) {
                String text;
                if ((text = ((InputField) item).getString()).trim().endsWith(hintTexts[i])) {
                    oviDomainChoice.selectedIndex = i;
                    return;
                }
            }
            choice = oviDomainChoice;
            domains = hintTexts;
        }
        choice.selectedIndex = domains.length - 1;
    }

    private void onMsnDomainEvent(BaseItem item, int key) {
        if (item == fontCache) {
            // A real domain replaces the typed one. The last entry strips the domain unless key is
            // 3, which leaves the text as it is.
            if (fontCache.selectedIndex < contactNames.length - 1) {
                trimAddress(customInput);
                return;
            }
            if (key != 3) {
                keepUserPart(customInput);
                return;
            }
        } else if (item == customInput) {
            // Typing in the field moves the picker to the domain the text already ends with.
            syncDomainChoice(customInput);
        }
    }

    /**
     * Same handling as onMsnDomainEvent, for the Google Talk picker and its suffixes.
     */
    private void onGtalkDomainEvent(BaseItem item, int key) {
        if (item == bigFont) {
            if (bigFont.selectedIndex < groupNames.length - 1) {
                applyGtalkDomain(customInput);
                return;
            }
            if (key != 3) {
                keepUserPart(customInput);
                return;
            }
        } else if (item == customInput) {
            syncDomainChoice(customInput);
        }
    }

    /**
     * Same handling as onMsnDomainEvent, for the Ovi picker and its suffixes.
     */
    private void onOviDomainEvent(BaseItem item, int key) {
        if (item == oviDomainChoice) {
            if (oviDomainChoice.selectedIndex < hintTexts.length - 1) {
                applyOviDomain(customInput);
                return;
            }
            if (key != 3) {
                keepUserPart(customInput);
                return;
            }
        } else if (item == customInput) {
            syncDomainChoice(customInput);
        }
    }

    public Contact contactAt(int pos) {
        // Positions past the end give null, but a negative position still throws from Vector.
        if (pos >= contacts.size()) {
            return null;
        }
        return (Contact) contacts.elementAt(pos);
    }

    private String displayUserName(String userId, Contact account) {
        // With an account, every branch returns userId unchanged. Only without an account is the
        // part from the first '@' dropped: "bob@host" gives "bob", while "@host" stays whole.
        if (account != null) {
            if (account.isProtocol("msn") && fontCache != null && fontCache.getString().equals(stringTable.getValue(481))) {
                return userId;
            }
            if (account.isProtocol("gta") && bigFont != null && bigFont.getString().equals(stringTable.getValue(481))) {
                return userId;
            }
            if (account.isProtocol("ovi") && oviDomainChoice != null && oviDomainChoice.getString().equals(stringTable.getValue(481))) {
                return userId;
            }
        } else {
            int at;
            if ((at = userId.indexOf("@")) > 0) {
                return userId.substring(0, at);
            }
        }
        return userId;
    }

    /**
     * Dropping these references lets the items be collected. They stay null until they are
     * assigned again.
     */
    private void releaseItems() {
        oviItem = null;
        signatureItem = null;
        rosterItem = null;
    }

    /**
     * The box is cleared before the reference is dropped.
     */
    private void disposeAlertBox() {
        if (commandMenu != null) {
            commandMenu.clear();
            commandMenu = null;
        }
    }

    /*
     * Creates the shared commands with their labels, types and priorities
     */
    private void initCommands() {
        // stringTable must be loaded first, since every label except the blank ones comes from it.
        CommandSet.back530 = new MenuCommand(stringTable.getValue(530), 2, 1);
        CommandSet.okCommand = new MenuCommand(stringTable.getValue(534), 4, 1);
        CommandSet.ok607 = new MenuCommand(stringTable.getValue(607), 4, 1);
        CommandSet.ok623 = new MenuCommand(stringTable.getValue(623), 4, 1);
        CommandSet.back606 = new MenuCommand(stringTable.getValue(606), 2, 2);
        CommandSet.blockCommand = new MenuCommand(stringTable.getValue(527), 1, 12);
        CommandSet.historyCommand = new MenuCommand(stringTable.getValue(526), 1, 12);
        CommandSet.editCommand = new MenuCommand(stringTable.getValue(612), 1, 12);
        CommandSet.openCommand = new MenuCommand(stringTable.getValue(498), 1, 12);
        CommandSet.deleteAllCommand = new MenuCommand(stringTable.getValue(525), 1, 12);
        CommandSet.ok613 = new MenuCommand(stringTable.getValue(613), 4, 1);
        CommandSet.screen592 = new MenuCommand(stringTable.getValue(592), 1, 1);
        CommandSet.cancelCommand = new MenuCommand(stringTable.getValue(542), 2, 1);
        CommandSet.ok615 = new MenuCommand(stringTable.getValue(615), 4, 1);
        CommandSet.blankScreenP1 = new MenuCommand("", 1, 1);
        CommandSet.ok586 = new MenuCommand(stringTable.getValue(586), 4, 16);
        CommandSet.closeCommand = new MenuCommand(stringTable.getValue(599), 2, 2);
        CommandSet.blankBackP1 = new MenuCommand("", 2, 1);
        CommandSet.back612 = new MenuCommand(stringTable.getValue(612), 2, 1);
        CommandSet.back507 = new MenuCommand(stringTable.getValue(507), 2, 2);
        CommandSet.backCommand = new MenuCommand(stringTable.getValue(494), 2, 2);
        CommandSet.blankBackP3 = new MenuCommand("", 2, 3);
        CommandSet.screen587P3 = new MenuCommand(stringTable.getValue(587), 1, 3);
        CommandSet.screen587P2 = new MenuCommand(stringTable.getValue(587), 1, 2);
        CommandSet.blankScreenP4First = new MenuCommand("", 1, 4);
        CommandSet.blankScreenP4Second = new MenuCommand("", 1, 4);
        CommandSet.cameraCommand = new MenuCommand(stringTable.getValue(539), 1, 5);
        CommandSet.emoticonCommand = new MenuCommand(stringTable.getValue(522), 1, 5);
        CommandSet.headerCmd = new MenuCommand(stringTable.getValue(498), 1, 3);
        CommandSet.screen523 = new MenuCommand(stringTable.getValue(523), 1, 5);
        CommandSet.blankScreenP6First = new MenuCommand("", 1, 6);
        CommandSet.blankScreenP6Second = new MenuCommand("", 1, 6);
        CommandSet.blankScreenP6Third = new MenuCommand("", 1, 6);
        CommandSet.statusHeaderCommand = new MenuCommand(stringTable.getValue(495), 1, 5);
        CommandSet.blankScreenP6Fourth = new MenuCommand("", 1, 6);
        CommandSet.blankScreenP6Fifth = new MenuCommand("", 1, 6);
        CommandSet.blankScreenP6Sixth = new MenuCommand("", 1, 6);
        CommandSet.blankScreenP6Seventh = new MenuCommand("", 1, 6);
        CommandSet.blankScreenP6Eighth = new MenuCommand("", 1, 6);
        CommandSet.blankScreenP6Ninth = new MenuCommand("", 1, 6);
        CommandSet.blankScreenP7First = new MenuCommand("", 1, 7);
        CommandSet.blankScreenP7Second = new MenuCommand("", 1, 7);
        // CommandSet.colorCount must be set before this runs because it sizes the slot array.
        CommandSet.colorCommands = new MenuCommand[CommandSet.colorCount];
        CommandSet.blankScreenP7Third = new MenuCommand("", 1, 7);
        CommandSet.screen596Labelled = new MenuCommand(stringTable.getValue(596), 1, 7);
        CommandSet.screen596Labelled.setLabel(stringTable.getValue(620));
        CommandSet.screen596 = new MenuCommand(stringTable.getValue(596), 1, 7);
        CommandSet.imageCommand = new MenuCommand(stringTable.getValue(516), 1, 7);
        Resources.screen595 = new MenuCommand(stringTable.getValue(595), 1, 9);
        Resources.cmdTools = new MenuCommand("", 1, 20);
        CommandSet.blankScreenP12First = new MenuCommand("", 1, 12);
        CommandSet.pingCommand = new MenuCommand(stringTable.getValue(519), 1, 8);
        CommandSet.saveCommand = new MenuCommand(stringTable.getValue(616), 4, 1);
        new MenuCommand(stringTable.getValue(614), 2, 1);
        CommandSet.denyCommand = new MenuCommand(stringTable.getValue(505), 1, 1);
        CommandSet.acceptCommand = new MenuCommand(stringTable.getValue(502), 1, 1);
        CommandSet.item618 = new MenuCommand(stringTable.getValue(618), 8, 1);
        new MenuCommand(stringTable.getValue(625), 1, 1);
        CommandSet.addContactCommand = new MenuCommand(stringTable.getValue(490), 1, 2);
        CommandSet.statusCommand = new MenuCommand(stringTable.getValue(533), 1, 12);
        CommandSet.blankScreenP12Second = new MenuCommand("", 1, 12);
        CommandSet.ignoreCommand = new MenuCommand(stringTable.getValue(501), 1, 11);
        CommandSet.copyCommand = new MenuCommand(stringTable.getValue(491), 1, 7);
        CommandSet.screen608 = new MenuCommand(stringTable.getValue(608), 1, 7);
        Resources.back594 = new MenuCommand(stringTable.getValue(594), 2, 1);
        Resources.back621 = new MenuCommand(stringTable.getValue(621), 2, 1);
        CommandSet.parsedLine = new MenuCommand("Parsed Line", 1, 3);
        CommandSet.profileCommand = new MenuCommand(stringTable.getValue(508), 1, 7);
        CommandSet.screen618 = new MenuCommand(stringTable.getValue(618), 1, 7);
        CommandSet.sessionCommand = new MenuCommand(stringTable.getValue(496), 1, 12);
        CommandSet.moveCommand = new MenuCommand(stringTable.getValue(509), 1, 12);
        CommandSet.blankItemP3 = new MenuCommand("", 8, 3);
        CommandSet.ok618 = new MenuCommand(stringTable.getValue(618), 4, 3);
        CommandSet.renameCommand = new MenuCommand(stringTable.getValue(500), 1, 12);
        CommandSet.chatCommand = new MenuCommand(stringTable.getValue(499), 1, 2);
        CommandSet.screen591 = new MenuCommand(stringTable.getValue(591), 1, 20);
        CommandSet.blankScreenP2First = new MenuCommand("", 1, 2);
        CommandSet.blankScreenP2Second = new MenuCommand("", 1, 2);
        CommandSet.quitCommand = new MenuCommand(stringTable.getValue(588), 1, 20);
        Resources.optionsCommand = new MenuCommand(stringTable.getValue(493), 1, 20);
        CommandSet.screen503 = new MenuCommand(stringTable.getValue(503), 1, 20);
        // The chat's two quick-text entries (ConversationItem): the list 1042, its pick going to the
        // compose box (show) or in at the caret (hide); AppContext2.handleOk opens it on either.
        CommandSet.showCommand = new MenuCommand(stringTable.getValue(521), 1, 10);
        CommandSet.hideCommand = new MenuCommand(stringTable.getValue(504), 1, 10);
        CommandSet.menuCommand = new MenuCommand(stringTable.getValue(517), 1, 4);
        CommandSet.viewCommand = new MenuCommand(stringTable.getValue(518), 1, 5);
        CommandSet.screen532 = new MenuCommand(stringTable.getValue(532), 1, 1);
        CommandSet.back593 = new MenuCommand(stringTable.getValue(593), 2, 3);
        CommandSet.screen492 = new MenuCommand(stringTable.getValue(492), 1, 3);
        // The chat's picture entries (gallery, camera) and its entry for a selected picture line;
        // the camera view's soft keys are the OK and Back its handlers (1024, 1057) test.
        CommandSet.galleryCommand.setLabel(stringTable.getValue(492));
        CommandSet.fileCommand.setLabel(stringTable.getValue(518));
        CommandSet.cameraCommands = new MenuCommand[] { CommandSet.okCommand, Resources.nextCommand };
        // Entries built without a text: the contact list's submenu of Ignore (its Settings row is
        // labelled where that menu is built), the chat's entry on a number in a message (it dials),
        // the sign-up entry (it offers the service's page, alert 561) and Home (back to the grid).
        CommandSet.tipCommand.setLabel(stringTable.getValue(655));
        CommandSet.mailCommand.setLabel(stringTable.getValue(491));
        CommandSet.serviceCommand.setLabel(stringTable.getValue(654));
        CommandSet.homeCommand.setLabel(stringTable.getValue(516));
        // The archive's replace question (alert 1057): its left key replaces the saved conversation.
        CommandSet.replaceCommand.setLabel(stringTable.getValue(592));
    }

    /*
     * Loads up to eight login domain names, stopping at the first empty one
     */
    private void initLoginDomains() {
        // The array always has eight slots, and the entries after the first empty key stay null.
        accountNames = new String[8];
        int numAccounts = 8;
        // Keys 482 to 489 are read in order. For example, if 485 is empty, only three account
        // commands are built.
        for (int i = 0; i < 8; i++) {
            accountNames[i] = stringTable.getValue(482 + i);
            if (Utils.isEmpty(accountNames[i])) {
                numAccounts = i;
                break;
            }
        }

        CommandSet.quickTextCommands = new MenuCommand[numAccounts];
        for (int i = 0; i < numAccounts; i++) {
            CommandSet.quickTextCommands[i] = new MenuCommand(accountNames[i], 1, 3);
        }
    }

    private void loadSettings() {
        Contact account;

        // ignoreErrors is updated only when an ovi account exists. Otherwise it keeps its previous
        // static value.
        if ((account = findAccount("ovi")) != null) {
            ignoreErrors = stringTable.getIntWithRadix(315, 10) > 0;
            account.saved = ignoreErrors;
        }

        soundEnabled = stringTable.getIntWithRadix(32, 10) > 0;
        vibrateEnabled = stringTable.getIntWithRadix(172, 10) > 0;
        autoConnect = stringTable.getIntByKey("AUTOHIDEDIS", 10) > 0;
        // MSISDN sources are tried in order, each only if the previous gave nothing: the Nokia
        // system property, then the string table, then the application property.
        if (Utils.isEmpty(msisdn)) {
            msisdn = System.getProperty("com.nokia.mid.msisdn");
        }

        if (Utils.isEmpty(msisdn)) {
            msisdn = stringTable.getLocalizedFromKeys("msisdn");
            if (Utils.isEmpty(msisdn)) {
                msisdn = ((MIDlet) messenger).getAppProperty("MSISDN");
            }
        }

        fullScreen = stringTable.getIntWithRadix(59, 10) > 0;
        Settings.appTitle = stringTable.getLocalizedFromKeys("_CLIENT_ID");
        // Reads the per-protocol property, for example "MSN_CLIENT_ID" for protocol "msn".
        // currentAccount must be set before this runs.
        String appProperty = ((MIDlet) messenger)
                .getAppProperty(currentAccount.protocol.toUpperCase() + "_CLIENT_ID");
        needsRefresh = stringTable.getIntWithRadix(232, 10) > 0;
        // When the string table has no client id, the protocol property is used and written back
        // so later lookups find it.
        if (Settings.appTitle == null) {
            Settings.appTitle = appProperty;
            stringTable.setText("_CLIENT_ID", Settings.appTitle);
            Settings.localeTag = Settings.appTitle;
        }
        // This assignment decides the final localeTag: the protocol property when alerts are
        // enabled, otherwise appTitle.
        Settings.localeTag = needsRefresh ? appProperty : Settings.appTitle;
    }

    private void sendTextMessage(String str) {
        // Empty text is not sent; a notice is shown for 3000 ms instead.
        if (str.length() != 0) {
            activeSession.current.beginOutgoing();
            activeSession.sendLeave(str);

            String from = currentAccount.userId;

            // findEntry must find the peer. Otherwise msg is null and the next line throws after
            // sendLeave has already run.
            ContactEntry msg = currentAccount.getMessageList(false)
                .findEntry(activeSession.current.peerId);
            msg.timestamp = System.currentTimeMillis();
            messageSender.sendChatMessage(str, from, activeSession.current.peerId, currentAccount, false);
        } else {
            alertManager.showText(stringTable.getValue(362), 3000L, 200);
        }

        if (activeSession.current.getEntryCount() == 0) {
            alertManager.showText(stringTable.getValue(362), 3000L, 200);
        }
    }

    public final void openChatWith(Contact b) {
        notifier.setDisplayName(null, b);
    }

    private void showImHeaderIfAny() {
        if (commandMenu != null) {
            // The sub-command is removed first so it is added at most once. It stays removed when
            // no account has a bad header.
            commandMenu.removeSubCommand(CommandSet.imageCommand, Resources.headerCommand);

            for (int i = 0; i < accounts2.size(); i++) {
                Contact account;
                // Only the first account with a bad header sets up the screen, and the loop stops
                // there.
                if ((account = (Contact) accounts2.elementAt(i)).hasBadHeader()) {
                    commandMenu.addSubCommand(CommandSet.imageCommand, Resources.headerCommand);
                    app.setupScreen(baseScreen, commandMenu, IM_HEADER_IMAGE);
                    baseScreen.setBackgroundTitled(stringTable.getImage(IM_HEADER_IMAGE),
                        stringTable.getValue(581));
                    return;
                }
            }
        }
    }

    /**
     * Unknown names give -1. Matching is case-sensitive, and a null protocol throws.
     */
    private static int protocolId(String protocol) {
        if (protocol.equals("aim")) {
            return 101;
        }
        if (protocol.equals("msn")) {
            return 102;
        }
        if (protocol.equals("yah")) {
            return 103;
        }
        if (protocol.equals("gta")) {
            return 104;
        }
        if (protocol.equals("icq")) {
            return 105;
        }
        if (protocol.equals("facebook")) {
            return 106;
        }
        if (protocol.equals("mys")) {
            return 107;
        }
        if (protocol.equals("ovi")) {
            return 108;
        }
        return -1;
    }

    public final void onIdentityReceived(String userId) {
        // Acts only on the first identity, while lastStatus is still null, and only while the
        // archive panel or the contact list is on top.
        if (currentAccount.lastStatus == null
            && (messagePanel != null && navigator.currentTarget == messagePanel
            || archiveList != null && navigator.currentTarget == archiveList)) {
            currentAccount.lastStatus = userId;

            // The UI commands are built lazily, the first time they are needed here.
            if (CommandSet.progressCommand == null) {
                initUi();
            }

            alertManager.setCommands(CommandSet.progressCommand, CommandSet.back606);
            // 2147483647 ms is Integer.MAX_VALUE, about 24.8 days, so the text effectively stays
            // until it is replaced.
            alertManager.showAnimatedText(getLocalizedString(40, currentAccount), 2147483647L, 1058, 1);
        }
    }

    /*
     * Shows the archived conversation stored under the given record id
     */
    private void handleLink(String recordId) {
        // The panel is built once and reused; later calls only reset it.
        if (this.messagePanel == null) {
            this.messagePanel = new MessagePanel(1035);
            this.messagePanel.textAlign = 4;
            this.messagePanel.setCommand(this, null);
            this.messagePanel.addCommand(Resources.nextCommand, 1);
            this.messagePanel.listener = this;
            this.messagePanel.listener = this;
        } else {
            this.messagePanel.reset();
        }

        // msn and yah accounts get no bottom image.
        if (!currentAccount.protocol.equals("msn") && !currentAccount.protocol.equals("yah")) {
            String imageName = "/" + currentAccount.protocol + "/bg_default";
            Image image = stringTable.getImage(imageName);
            this.messagePanel.bottomImage = image;
        }

        // The new-message badge needs a statusCode of at least 9 and unread messages.
        // showArchiveHeader uses the same test.
        boolean showBadge = currentAccount.statusCode >= 9 && currentAccount.getConnection().hasNewMessages();
        MessagePanel screen = this.messagePanel;
        Image topImg = stringTable.getImage(buildResourcePath(IM_HEADER_IMAGE));
        // archiveList must already exist, because its selected text becomes the header title.
        String title = archiveList.getSelectedText();
        Image secondImg = showBadge
            ? stringTable.getImage("/" + currentAccount.protocol + "/status_newim")
            : null;
        screen.setHeader(topImg, title, secondImg);

        this.messagePanel.headerMode = 1;
        Vector lines = loadArchivedMessages(recordId);
        this.messagePanel.lines = lines;
        this.messagePanel.relayout();
        navigator.pushTarget(this.messagePanel);
    }

    /**
     * Reads one archive record and returns its message lines. An open or read failure returns
     * whatever was collected so far.
     */
    private Vector loadArchivedMessages(String recordId) {
        Vector lines = new Vector();
        RecordStore rs = null;
        // A non-numeric recordId throws NumberFormatException here, before the try block, so it
        // reaches the caller instead of giving an empty list.
        int messageId = Integer.parseInt(recordId);

        try {
            byte[] bs = (rs = RecordStore.openRecordStore(RECORD_STORE_IM_ARCHIVE, true)).getRecord(messageId);
            RecordDataStream recordInput = new RecordDataStream();
            recordInput.setData(bs);

            // The field order matches the order reloadArchiveIndex reads: name, nickname, account
            // index, record id, message, then an int.
            String username = recordInput.readString();
            recordInput.readString();
            recordInput.readInt();
            int msgId = recordInput.readInt();
            String message = recordInput.readString();
            recordInput.readInt();

            // Lines are added only when the id stored in the record equals the requested record
            // id. Otherwise the empty Vector is returned.
            if (msgId == messageId) {
                readArchiveLines(lines, recordInput, message, username);
            }
        } catch (Exception ex) {
            // whatever was read so far is returned
        } finally {
            // rs is still null when opening failed; the NullPointerException from that is
            // swallowed here.
            try {
                rs.closeRecordStore();
            } catch (Exception ex3) {
            }
        }

        return lines;
    }

    /*
     * Rebuilds the archive index (name, record id), sorted by name
     */
    private void reloadArchiveIndex(boolean newestOnTop) {
        RecordStore rs = null;

        try {
            RecordEnumeration e = (rs = RecordStore.openRecordStore(RECORD_STORE_IM_ARCHIVE, true))
                .enumerateRecords(null, null, false);

            // When the account grid is on top, its selected account decides the filter instead of
            // the current account.
            int accountIndex = contactIndex(currentAccount);
            if (baseScreen != null && navigator.currentTarget == baseScreen) {
                accountIndex = contactIndex((Contact) baseScreen.getSelectedItem());
            }

            // tempArchive is sized by the record count so it can hold every record. index counts
            // only the entries the filter keeps.
            int numRecords = rs.getNumRecords();
            int index = 0;
            String[][] tempArchive = new String[numRecords][2];

            while (e.hasNextElement()) {
                byte[] data = e.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                dis.readUTF();
                String nickname = dis.readUTF();
                int archiveId = dis.readInt();
                int messageId = dis.readInt();
                dis.readUTF();
                dis.readInt();

                // only the selected account's entries when filtering
                if (accountIndex != archiveId && newestOnTop) {
                    continue;
                }
                tempArchive[index][0] = nickname;
                tempArchive[index][1] = "" + messageId;
                index++;
            }

            // This is reached only if the whole enumeration was read. Any exception before here
            // leaves archiveEntries as it was.
            archiveEntries = new String[index][2];
            String[] as = new String[archiveEntries.length];
            String[][] bs = new String[1][2];

            for (int i = 0; i < index; i++) {
                archiveEntries[i][0] = tempArchive[i][0];
                archiveEntries[i][1] = tempArchive[i][1];
                as[i] = archiveEntries[i][0];
            }

            String[] sorted = sortNames(as);
            int i = 0;

            // Reorders archiveEntries to follow sortNames. For each slot i, the first entry at or
            // after i with the same name is swapped in, so duplicate names keep one slot each.
            // Example: [c,a,b] becomes [a,c,b] at i=0, then [a,b,c] at i=1.
            while (i < sorted.length) {
                int j = i;
                while (true) {
                    if (j < archiveEntries.length) {
                        if (!sorted[i].equals(archiveEntries[j][0])) {
                            j++;
                            continue;
                        }
                        if (i != j) {
                            bs[0][0] = archiveEntries[j][0];
                            bs[0][1] = archiveEntries[j][1];
                            archiveEntries[j][0] = archiveEntries[i][0];
                            archiveEntries[j][1] = archiveEntries[i][1];
                            archiveEntries[i][0] = bs[0][0];
                            archiveEntries[i][1] = bs[0][1];
                        }
                    }
                    i++;
                    break;
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ex3) {
            }
        }
    }

    /**
     * Failures to open the store or delete the record are ignored.
     */
    private void deleteArchiveRecord() {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(RECORD_STORE_IM_ARCHIVE, true);
            // The selected list row indexes archiveEntries directly, so the list must show entries
            // in archiveEntries order. archiveEntries is not updated here and is stale until
            // reloadArchiveIndex runs again.
            rs.deleteRecord(Integer.parseInt(archiveEntries[archiveList.getSelectedIndex()][1]));
        } catch (Exception ex) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ex3) {
            }
        }
    }

    /**
     * Gives the archive list the same header image and badge rule as handleLink, with title text
     * 578.
     */
    private void showArchiveHeader() {
        Image secondImg = null;
        if (currentAccount.statusCode >= 9 && currentAccount.getConnection().hasNewMessages()) {
            secondImg = stringTable.getImage("/" + currentAccount.protocol + "/status_newim");
        }

        archiveList.setHeader(stringTable.getImage(buildResourcePath(IM_HEADER_IMAGE)),
            stringTable.getValue(578), secondImg);
        // The rows (or the empty archive's text) start below the title bar.
        archiveList.setTopOffset(BaseCanvas.headerHeight);
        archiveList.headerMode = 1;
    }


    /**
     * Form values are copied only while the chat menu is on top and an account is selected.
     * modified is set first, so the account stays flagged even if a read below throws.
     */
    public final void syncAccountState() {
        if (navigator.currentTarget != mainMenu || currentAccount == null) {
            return;
        }
        currentAccount.modified = true;

        currentAccount.login = bannerPanel.getText();

        currentAccount.password = inputField2.getText();

        currentAccount.autoLogin = autoLogin.checked;

        currentAccount.showBanner = bannerItem.checked;

        if (currentAccount.isProtocol("msn")
                && currentAccount.login != null
                && currentAccount.login.trim().indexOf(64) < 1) {
            return;
        }
    }

    private void openContactList() {
        if (archiveList == null) {
            archiveList = new ImageListMenu(1036);
            archiveList.setColors(buttonColors);
            accounts = CommandMenu.getInstance();
            archiveList.listener = this;
            accounts.listener = this;
        }
        // The index is reloaded before archiveEntries.length is read, so records saved since the
        // last visit appear.
        reloadArchiveIndex(true);
        refreshHeader();
        archiveList.clearAll();
        if (archiveEntries.length > 0) {
            archiveList.showNumbers = true;
            archiveList.emptyText = null;
            archiveList.addCommand(Resources.menuCommand); // Options: view, delete, rename
            archiveList.setCommandListener(this, CommandSet.archiveCommand);

            // Rows with a null name are skipped, but each key keeps its original index, so a key
            // always maps back to its row in archiveEntries.
            for (int i = 0; i < archiveEntries.length; i++) {
                if (archiveEntries[i][0] != null) {
                    archiveList.addKeyedItem("" + i, archiveEntries[i][0]);
                }
            }
        } else {
            // An empty archive shows string 438 instead of rows, with numbering and the left
            // command removed.
            archiveList.showNumbers = false;
            archiveList.addCommand((MenuCommand) null, 0);
            archiveList.setCommandListener(this, null);
            archiveList.emptyText = stringTable.getValue(438);
        }
        archiveList.addCommand(Resources.nextCommand, 1);
        navigator.pushTarget(archiveList);
    }

    private void showChatForm(String sender, boolean isOutgoing) {
        String label;
        // The form and its name field are built once and reused; commands and contents are reset
        // on every call.
        if (alertForm == null) {
            alertForm = new ItemMenuScreen(this, 1034);
            alertForm.listener = this;

            dialog = new InputField(stringTable.getValue(627),
                    2, Resources.plainFont, Resources.boldFont);
        }
        alertForm.addCommand(Resources.backCommand, 1);
        alertForm.addCommand(CommandSet.saveCommand);
        alertForm.setCommandListener(this, CommandSet.saveCommand);
        label = isOutgoing
                ? stringTable.getValue(579)
                : stringTable.getValue(576);
        alertForm.setImageAndText(stringTable.getImage(
                buildResourcePath("/im_header")), label);
        alertForm.layoutMode = 1;
        alertForm.clearAll();
        // For msn the domain is stripped before the length cut below.
        if (currentAccount.isProtocol("msn")) {
            sender = stripDomain(sender, currentAccount);
        }

        // Outgoing names are cut to ten characters before the stamp is added, e.g. "abcdefghijkl"
        // becomes "abcdefghij_" followed by the stamp.
        if (isOutgoing) {
            if (sender.length() > 10) {
                sender = sender.substring(0, 10);
            }

            sender = sender + "_" + Settings.currentDateStamp();
        }
        dialog.setText(sender);
        ((BaseItem) dialog).needsRepaint = true;
        alertForm.addItem(dialog);
        navigator.pushTarget(alertForm);
    }

    /**
     * Each line is stored as its first character followed by the whole trimmed line. A line that
     * trims to empty makes substring throw, so every entry needs at least one non-blank character.
     */
    private static void writeHistoryLines(Vector messages,
            RecordDataStream stream) {
        for (int i = 0; i < messages.size(); i++) {
            String line = ((String) messages.elementAt(i)).trim();
            String prefix = line.substring(0, 1);
            stream.writeString(prefix);
            stream.writeString(line);
        }
    }

    /**
     * Each grouped message is written as two strings: the text of its first ChatLine, then the
     * joined fragments. readArchiveLines reads these back as a marker and a line. A group runs
     * from entry i up to a later entry that sits in a deeper column and whose text is exactly "<"
     * or ">"; that entry starts the next group.
     */
    private static void writeMessageRecords(ChatTranscript session,
            RecordDataStream stream) {
        Vector entries = session.entries;
        int i = 0;
        while (i < entries.size()) {
            int indent = ((ChatLine) entries.elementAt(i)).line;
            String fragment = ((ChatLine) entries.elementAt(i)).tag;
            StringBuffer buf = new StringBuffer();
            stream.writeString(fragment);
            // On the first pass an entry is compared with its own column, so it never breaks
            // there. Every outer pass therefore consumes at least one entry, which keeps the loop
            // finite.
            do {
                int col = ((ChatLine) entries.elementAt(i)).line;
                fragment = ((ChatLine) entries.elementAt(i)).tag;
                // Null text counts as "" only for the boundary test; the fragment appended below
                // comes from a different field.
                if (fragment == null) {
                    fragment = "";
                }
                if (indent < col && (fragment.compareTo("<") == 0
                        || fragment.compareTo(">") == 0)) {
                    break;
                }
                buf.append(((ChatLine) entries.elementAt(i)).text);
                i++;
            } while (i < entries.size());
            fragment = buf.toString();
            fragment = fragment.trim();

            // attachments are stored as a marker followed by their name
            ImageAttachment entry = session.findItem(fragment);
            if (entry == null) {
                stream.writeString(fragment);
            } else {
                // readArchiveLines turns this marker plus name back into string 407 followed by
                // the name.
                stream.writeString("#!?|#!?|");
                stream.writeString(entry.name);
            }
        }
    }

    /**
     * Reads marker/line pairs until readString returns null. The first marker is read before the
     * loop. "<" names the recipient argument as speaker, ">" names the sender argument, and any
     * other marker gives no name and no colon.
     */
    private void readArchiveLines(Vector messages, RecordDataStream stream,
            String sender, String recipient) {
        String senderTemplate = stream.readString();
        StringBuffer buf = null;
        String line = stream.readString();
        if (line != null) {
            for (; line != null; line = stream.readString()) {
                String prefix = "";
                boolean skipColon = false;
                buf = new StringBuffer();
                if (senderTemplate.equals("<")) {
                    prefix = recipient;
                } else if (senderTemplate.equals(">")) {
                    prefix = sender;
                } else {
                    skipColon = true;
                }
                // Names are cut to panelHeight pixels in the plain font so a long name cannot push
                // the message off the line.
                prefix = Utils.truncateWithEllipsis(prefix,
                        Resources.plainFont, panelHeight);
                if (!skipColon) {
                    prefix = prefix + ":";
                }
                buf.append(prefix);
                buf.append(" ");
                // A marker line means the next string is an attachment name, so this entry
                // consumes one extra string.
                if (line.equals("#!?|#!?|")) {
                    line = stream.readString();
                    line = stringTable.getValue(407) + line;
                    buf.append(line);
                } else {
                    buf.append(line);
                }
                messages.addElement(buf.toString());
                senderTemplate = stream.readString();
            }
        }
    }

    /**
     * Sorts in place by swapping the first adjacent out-of-order pair and recursing. Each call
     * makes at most one swap, so ["c","b","a"] takes three swaps and four calls. Entries must be
     * non-null because compareTo is called on each; a null array is returned as null.
     */
    private String[] sortNames(String[] names) {
        boolean needsSort = false;
        if (names != null) {
            int count = names.length;
            int j;
            for (j = 0; j < count; j++) {
                String str1 = names[j];
                // The last element is compared with itself, which never swaps, so j + 1 stays in
                // range.
                String str2 = j < count - 1 ? names[j + 1] : names[j];
                if (str1.compareTo(str2) > 0) {
                    names[j] = str2;
                    names[j + 1] = str1;
                    needsSort = true;
                    break;
                }
            }
        }
        if (needsSort) {
            sortNames(names);
        }
        return names;
    }

    /**
     * Credentials come from the saved copies when the slot id is -1, otherwise from the live
     * fields. Either way they go into the slot arrays and through addEntry.
     */
    public static void markRead(Contact contact) {
        contact.selectedIndex = 1038;
        // The login form leaves these under its own names: the typed ID and password
        // (handleLoginCommand), the presence (the slot's status text), "save password" (secure),
        // "sign in invisible" (remember) and "sign in automatically" (online, set by isSupported).
        contact.login = contact.loginName;
        contact.savedLogin = contact.savedLoginName;
        contact.info = contact.presence;
        contact.autoLogin = contact.secure;
        contact.showBanner = contact.remember;
        contact.isDefault = contact.online;
        String login;
        String password;
        if (contact.readFlags[contact.activeIndex] == -1) {
            login = contact.savedLogin;
            password = contact.savedPassword;
        } else {
            login = contact.login;
            password = contact.password;
        }
        String info = contact.info;
        // isDefault is read before addEntry and written back after it, so the contact ends with
        // the flag it had on entry.
        boolean isDefault = contact.isDefault;

        contact.names[contact.activeIndex] = login;
        contact.values[contact.activeIndex] = password;
        contact.extras[contact.activeIndex] = info;

        contact.addEntry(login, password, info, contact.autoLogin,
                contact.activeIndex, contact.showBanner);

        // Except for aim, currentIndex follows the default flag. A default contact claims its
        // slot; a non-default one releases the slot only if it currently holds it.
        if (!contact.isProtocol("aim")) {
            if (isDefault) {
                contact.currentIndex = contact.activeIndex;
            } else if (contact.activeIndex == contact.currentIndex) {
                contact.currentIndex = -1;
            }
        }
        contact.isDefault = isDefault;
        contact.updateDisplay();
        isOnline(contact);
    }

    private void showAccountMenu(Contact contact, boolean persist) {
        Vector iconVector = new Vector();

        if (backActionList == null) {
            backActionList = new ImageListMenu(1038);
            backActionList.listener = this;
            backActionList.showIcons = true;
            commandMenu = CommandMenu.getInstance();
            commandMenu.listener = this;
            backActionList.addCommandItem(appLabels, messenger);
        } else {
            BaseCanvas.repaintPending = false;
            backActionList.clearAll();
        }
        backActionList.addCommand(Resources.menuCommand);
        String sender = getLocalizedString(18, contact);
        CommandSet.accountCommand.setText(sender);
        backActionList.setCommandListener(this, CommandSet.accountCommand);

        // Sorting works on a copy, so contact.logins keeps the slot order that the slot-indexed
        // arrays in markRead rely on.
        String[] names = new String[contact.names.length];
        System.arraycopy(contact.names, 0, names, 0, names.length);
        names = sortNames(names);

        String selected = contact.login;
        int selectedIndex = 0;
        int emptyCount = 0;

        // Empty names sort ahead of all others and are not listed below. Subtracting the empties
        // seen before the match turns the sorted position into the visible row: with ["", "", "a",
        // "b"] and login "b" the row is 1.
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals("")) {
                    emptyCount++;
                }
                if (names[i].equals(selected)) {
                    selectedIndex = i - emptyCount;
                    if (selectedIndex <= 0) {
                        selectedIndex = 0;
                    }
                    break;
                }
            }
        }
        for (int i = 0; i < names.length; i++) {
            String displayName;

            displayName = names[i];
            if (displayName != null) {
                if (displayName.trim().length() > 0) {
                    backActionList.addItem(names[i]);
                    iconVector.addElement(stringTable.getImage("/"
                            + contact.protocolDir + "/title0.png"));
                }
            }
        }

        // When fewer rows than activeSlot are listed, a blank row and a new-account row (string
        // 469) are appended. With no rows at all, the chat screen opens instead of the list.
        if (backActionList.itemCount < activeSlot) {
            if (backActionList.itemCount <= 0) {
                showChatScreen(false, false);
                return;
            }

            backActionList.addItem("", 1);
            iconVector.addElement(stringTable.getImage("/newuser.png"));
            backActionList.addItem(stringTable.getValue(469));
            iconVector.addElement(stringTable.getImage("/newuser.png"));
        }

        backActionList.setTitleAndIcons(iconVector, iconVector);

        // The right-hand command is "next" only with more than one contact and auto save allowed;
        // otherwise it is "exit".
        if (contacts.size() > 1) {
            if (allowAutoSave) {
                backActionList.addCommand(Resources.nextCommand, 1);
            } else {
                backActionList.addCommand(Resources.exitCommand, 1);
            }
        } else {
            backActionList.addCommand(Resources.exitCommand, 1);
        }
        backActionList.setImageAndText((Image) null, stringTable.getValue(570));

        if (currentAccount.isProtocol("ovi")) {
            int indent = Resources.plainFont.getHeight();
            backActionList.setTopOffset(indent + 4);
        }

        backActionList.setSelection(selectedIndex);

        disconnectContact(contact);

        // With persist set, a direct-chat contact goes straight to the chat screen and every other
        // case pushes the list. Without persist, the list also becomes the root screen when none
        // is set and auto save is off.
        if (persist) {
            if (contact.directChat) {
                showChatScreen(persist, false);
                return;
            } else if (allowAutoSave) {
                navigator.pushTarget(backActionList);
                return;
            } else {
                navigator.pushTarget(backActionList);
                return;
            }
        } else {
            navigator.pushTarget(backActionList);
            if (navigator.rootScreen == null && !allowAutoSave) {
                navigator.rootScreen = backActionList;
                return;
            }
        }
    }

    /**
     * Returns the slot of the first login equal to name, or -1 when none matches.
     */
    private static int indexOfAccountName(String name, Contact contact) {
        String[] accountNames = contact.names;
        for (int i = 0; i < accountNames.length; i++) {
            if (accountNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static void disconnectContact(Contact contact) {
        int level = contact.level;
        appLabels.setLevel(level);
    }

    /**
     * The record holds the key string followed by the raw bytes. It is written only when it fits
     * in getSizeAvailable; a locked archive, a full store or any exception returns false.
     */
    public final boolean archiveMessage(String key, byte[] data) {
        if (isArchiveLocked()) {
            alertManager.showAnimatedText(stringTable.getValue(349),
                    3000L, 200, 0);
            currentAccount.getConnection().setText(stringTable.getValue(348));

            return false;
        }
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(RMS_ALERT_ARCHIVE, true);
            int id = rs.getNextRecordID();
            RecordDataStream rds;
            (rds = new RecordDataStream()).reset();
            rds.writeString(key);
            rds.writeBytes(data, 0, data.length);

            data = rds.toByteArray();
            if (data.length <= rs.getSizeAvailable()) {
                RecordDataStream.saveRecord(RMS_ALERT_ARCHIVE, id, data,
                        rds.size());
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            // If opening failed, rs is still null here, and the resulting exception is absorbed by
            // the empty catch.
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Record layout: sender, recipient, archive index, record id, screen name, message count, then
     * marker/line pairs. With archiveLoaded, an existing record is rebuilt from its stored lines;
     * otherwise a new one is built from the live session.
     */
    private boolean saveConversationArchive() {
        Vector messages = new Vector();
        int archiveIndex = 0;
        String sender = null;
        String recipient = null;
        String screenName = null;
        ChatTranscript session;
        // With no current conversation, currentLabel picks one and is then cleared, so the label
        // lookup happens once.
        if ((session = activeSession.current) == null && currentImageName != null) {
            session = activeSession.getConversation(
                    currentImageName);
            currentImageName = null;
        }
        RecordDataStream stream = new RecordDataStream();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RECORD_STORE_IM_ARCHIVE, true);
            int recordId;
            if (archiveLoaded) {
                String tempName = null;
                int index = Integer.parseInt(
                        archiveEntries[archiveList.getSelectedIndex()][1]);
                byte[] data = rs.getRecord(index);
                if (dialog != null) {
                    tempName = dialog.getText().trim();
                }
                // older archives saved under the same name are replaced
                for (int i = 0; i < archiveEntries.length; i++) {
                    if (tempName.equals(archiveEntries[i][0])) {
                        int removeIndex = Integer.parseInt(
                                archiveEntries[i][1]);
                        if (index != removeIndex) {
                            rs.deleteRecord(removeIndex);
                        }
                    }
                }
                // The stored record id and count are read and discarded. The id is replaced by the
                // next record id, and readArchiveLines reads until the stream ends rather than
                // using the count.
                stream.setData(data);
                sender = stream.readString();
                recipient = stream.readString();
                if (dialog != null) {
                    recipient = dialog.getText();
                }
                archiveIndex = stream.readInt();
                stream.readInt();
                recordId = rs.getNextRecordID();
                screenName = stream.readString();
                stream.readInt();
                readArchiveLines(messages, stream,
                        screenName, sender);
                // The old record is deleted before the rebuilt one is saved under a new id.
                rs.deleteRecord(index);
            } else {
                recipient = session.title;
                sender = currentAccount.getNickname();
                screenName = session.title;
                if (dialog != null) {
                    recipient = dialog.getText();
                }
                archiveIndex = contactIndex(currentAccount);
                messages = session.entries;
                recordId = rs.getNextRecordID();
            }
            int newSize = messages.size();
            stream.reset();
            stream.writeString(sender);
            stream.writeString(recipient);
            stream.writeInt(archiveIndex);
            stream.writeInt(recordId);
            stream.writeString(screenName);
            stream.writeInt(newSize);
            // Loaded archives hold plain strings and go through writeHistoryLines; live sessions
            // hold ChatLine entries and go through writeMessageRecords.
            if (archiveLoaded) {
                writeHistoryLines(messages, stream);
            } else {
                writeMessageRecords(session, stream);
            }
            byte[] bytes = stream.toByteArray();
            if (bytes.length <= rs.getSizeAvailable()) {
                RecordDataStream.saveRecord(RECORD_STORE_IM_ARCHIVE, recordId,
                        bytes, stream.size());
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * A failed tel: request shows string 355 for Integer.MAX_VALUE milliseconds, so the message
     * does not time out in practice.
     */
    private void dialPhone(String number) {
        try {
            ((MIDlet) messenger).platformRequest("tel:" + stripSpacesAndDashes(number));
            return;
        } catch (Exception e) {
            alertManager.showAnimatedText(stringTable.getValue(355),
                    2147483647L, 11014, 0);
            return;
        }
    }

    private void resetAlert() {
        busy = false;

        chatList.tick();
    }

    /**
     * The queue is rebuilt on every call. It takes each account other than the current one that
     * has unread messages and pending data, keeping duplicates out, and turns the tip on when one
     * is added.
     */
    public final void collectOnlineContacts() {
        queueE.removeAllElements();
        for (int i = 0; i < accounts2.size(); i++) {
            Contact contact;
            ConversationStore store;
            if ((contact = (Contact) accounts2.elementAt(i)) != currentAccount) {
                if (contact.hasUnread()) {
                    store = contact.getConnection();
                    if (store.hasPending()) {
                        if (!queueE.contains(contact)) {
                            queueE.addElement(contact);
                            chatView.setTipVisible(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removing a contact that is not queued leaves the queue unchanged.
     */
    public final void openContactDetails(Contact contact) {
        int sz = queueE.size();
        if (sz > 0) {
            queueE.removeElement(contact);
        }
    }

    /**
     * Applies only while the details screen exists. For msn version 13, the shown copy is shrunk
     * to a square of value 244 when wider. The option images fill the rows that showContactDetails
     * creates on that same path; avatarImage keeps the unscaled image.
     */
    public final void onAvatarLoaded(ContactEntry entry) {
        if (backTarget != null) {
            if (currentAccount.isProtocol("msn")
                    && currentAccount.protocolVersion == 13) {
                int w = entry.image.getWidth();
                int tw = stringTable.getIntWithRadix(244, 10);
                Image image = entry.image;
                if (w > tw) {
                    image = Utils.scaleImage(entry.image, tw, tw);
                }
                closeCommand.setImage(image);
                if (entry.options != null) {
                    avatarGallery.setImage(entry.options[0]);
                    firstChat.setImage(entry.options[1]);
                }
            }
            avatarImage = entry.image;
            backTarget.dirty = true;
        }
    }

    /**
     * Banner slots 0, 5 and 10 take colour 97; slot 15 takes colour 255.
     */
    private void setBannerColors() {
        int cg = stringTable.getHexAt(97);
        backTarget.bannerColors[0] = cg;
        cg = stringTable.getHexAt(97);
        backTarget.bannerColors[10] = cg;
        cg = stringTable.getHexAt(97);
        backTarget.bannerColors[5] = cg;
        cg = stringTable.getHexAt(255);
        backTarget.bannerColors[15] = cg;
    }

    /**
     * params is positional. Index 2 is the status (" - " means none, otherwise " - status" is
     * appended to the header), 4 is added to the title and 5 fills the info row. Indexes 0 and 1
     * feed msn version 13 rows, 3 is msn only, 6 is shown unless mys or gta, and 7 onward appear
     * only when history is non-null. At least six elements are always required.
     */
    private void showContactDetails(ContactEntry accountInfo,
            Vector params, Vector history) {
        InputField inputField;
        String info;
        this.statusView = accountInfo;
        this.historyList = history;
        if (backTarget == null) {
            backTarget = new ItemMenuScreen(this, 1058);
        } else {
            backTarget.clearAll();
        }
        backTarget.listener = messenger;
        setBannerColors();
        info = getLocalizedString(33, currentAccount);
        String bannerText = ((String) params.elementAt(2)).equals(" - ") ? ""
                : " - " + (String) params.elementAt(2);
        String prefix = info;
        info = prefix + bannerText;
        backTarget.setImageAndText(stringTable.getImage(
                buildResourcePath("/im_header")), info);
        backTarget.layoutMode = 1;
        backTarget.addCommand(Resources.nextCommand, 1);
        backTarget.setCommandListener(messenger, null);
        if (historyList != null) {
            commandMenu = CommandMenu.getInstance();
            backTarget.addCommand(Resources.helpCommand);
        } else {
            CommandSet.detailCommand.setText(stringTable.getValue(656));
            backTarget.addCommand(CommandSet.detailCommand, 0);
        }
        // A contact with a picture: View (text 518) opens it full size (photoCommand).
        avatarImage = accountInfo.image;
        if (historyList == null && avatarImage != null) {
            CommandSet.photoCommand.setLabel(stringTable.getValue(518));
            backTarget.addCommand(CommandSet.photoCommand, 0);
        }

        if (currentAccount.isProtocol("msn")) {
            if (currentAccount.protocolVersion == 13) {
                closeCommand = new ListItem(9, 4, "");
                Image image;
                // Without an image, a default is loaded and stored on accountInfo, so later calls
                // take the scaling branch.
                if (accountInfo.image == null) {
                    if (currentAccount.isProtocol("ovi")) {
                        accountInfo.image = stringTable.getImage("/"
                                + currentAccount.protocolDir + "/avatar");
                    } else {
                        accountInfo.image = stringTable.getImage(
                                buildResourcePath("/galleryimg"));
                    }
                    closeCommand.setImage(accountInfo.image);
                } else {
                    int w = accountInfo.image.getWidth();
                    int tw = stringTable.getIntWithRadix(244, 10);
                    image = accountInfo.image;
                    if (w > tw) {
                        image = Utils.scaleImage(accountInfo.image, tw, tw);
                    }
                    avatarImage = accountInfo.image;
                    closeCommand.setImage(image);
                }
                backTarget.addItem(closeCommand);
            }
        }
        inputField = new InputField("", 16, Resources.plainFont, Resources.boldFont);
        inputField.setText(stringTable.getValue(648));
        inputField.hideFill = true;
        backTarget.addItem(inputField);
        String title;

        if (accountInfo.label == null || accountInfo.label.length() <= 0) {
            title = accountInfo.getLabelFor(currentAccount);
        } else {
            title = accountInfo.label;
        }
        title = title + params.elementAt(4).toString();
        inputField = new InputField(title, 12);
        BaseItem nameField = inputField;
        inputField.setLabelMode(true);
        nameField.setText(getLabel(accountInfo, currentAccount));
        nameField.setWrap(true);
        backTarget.addItem(nameField);
        if (currentAccount.isProtocol("msn")) {
            if (currentAccount.protocolVersion == 13) {
                inputField = new InputField("", 16, Resources.plainFont, Resources.boldFont);
                inputField.setText(stringTable.getValue(633));
                inputField.hideFill = true;
                backTarget.addItem(inputField);
                String bannerText2 = (String) params.elementAt(0);
                avatarGallery = new ListItem(-1, 4, bannerText2);
                backTarget.addItem(avatarGallery);
                inputField = new InputField("", 16, Resources.plainFont, Resources.boldFont);
                inputField.setText(stringTable.getValue(635));
                inputField.hideFill = true;
                backTarget.addItem(inputField);
                bannerText2 = (String) params.elementAt(1);
                firstChat = new ListItem(-1, 4, bannerText2);
                backTarget.addItem(firstChat);
            }
        }
        if (!currentAccount.isProtocol("aim")) {
            inputField = new InputField("", 16, Resources.plainFont, Resources.boldFont);
            info = getLocalizedString(15, currentAccount);
            inputField.setText(info);
            inputField.hideFill = true;
            backTarget.addItem(inputField);
            String title2 = (String) params.elementAt(2);
            BaseItem dataField = new ListItem(-1, 4, title2);

            ((ListItem) dataField).font = Resources.plainFont;

            backTarget.addItem(dataField);
        }
        if (currentAccount.isProtocol("msn")) {
            inputField = new InputField("", 16, Resources.plainFont, Resources.boldFont);
            info = getLocalizedString(10, currentAccount);
            inputField.setText(info);
            inputField.hideFill = true;
            backTarget.addItem(inputField);

            String title2 = (String) params.elementAt(3);
            BaseItem dataField = new ListItem(-1, 4, title2);

            ((ListItem) dataField).font = Resources.plainFont;

            backTarget.addItem(dataField);
        }
        inputField = new InputField("", 16, Resources.plainFont, Resources.boldFont);
        info = getLocalizedString(16, currentAccount);
        inputField.setText(info);
        inputField.hideFill = true;
        backTarget.addItem(inputField);
        String infoTitle = (String) params.elementAt(5);
        if (currentAccount.isProtocol("mys")) {
            infoTitle = stripDomain(infoTitle, currentAccount);
        }
        BaseItem detailField = new ListItem(-1, 4, infoTitle);
        detailField.font = Resources.plainFont;
        detailField.setWrap(true);
        backTarget.addItem(detailField);
        if (!currentAccount.isProtocol("mys")
                && !currentAccount.isProtocol("gta")) {
            inputField = new InputField("", 16, Resources.plainFont, Resources.boldFont);
            info = stringTable.getValue(628);
            inputField.setText(info);
            inputField.hideFill = true;
            backTarget.addItem(inputField);
            detailField = new InputField(((String) params.elementAt(6)).trim(), 12);
            backTarget.addItem(detailField);
        }
        if (history != null) {
            inputField = new InputField("", 16, Resources.plainFont, Resources.boldFont);
            info = stringTable.getValue(641);
            inputField.setText(info);
            inputField.hideFill = true;
            backTarget.addItem(inputField);
            inputField = new InputField((String) params.elementAt(7), 12);
            backTarget.addItem(inputField);
            int size = params.size();
            // Entries from index 8 are built as kind 17 fields. One with a pending action points
            // the detail command at this screen so getSelectedText can read it.
            for (int i = 8; i < size; i++) {
                inputField = new InputField((String) params.elementAt(i), 17);
                backTarget.addItem(inputField);
                if (((BaseItem) inputField).actionPending) {
                    CommandSet.detailCommand.setText(stringTable.getValue(590));
                    backTarget.setCommandListener(this, CommandSet.detailCommand);
                }
            }
        }
        navigator.pushTarget(backTarget);
    }

    /**
     * Returns text only for kind 17 fields, i.e. those built from params index 8 onward; any other
     * selection gives null.
     */
    private String getSelectedText() {
        String text = null;
        BaseItem field = ((BaseItem) backTarget.selectedItem);
        if (field.kind == 17) {
            text = field.text;
        }
        return text;
    }


    /**
     * Builds the screen with id 1063 and pushes it; handleAction case 1063 adds the OK command to
     * it only while its focused item is an InputField.
     */
    private void buildMoreMenu() {
        menuMore = new ItemMenuScreen(this, 1063);
        menuMore.listener = this;
        menuMore.setHeader(stringTable.getImage(buildResourcePath(
            "/im_header")), stringTable.getValue(566));
        menuMore.titleMode = 1;
        menuMore.setListener(this, null);
        menuMore.addCommand(Resources.okCommand);
        menuMore.addCommandAt(Resources.backCommand, 1);
        menuMore.setLayoutMode(1);
        // The field must be inserted before the next two lines, which read it back from position 0
        // and cast it to InputField and FormItem.
        menuMore.insertItem(
            new InputField(stringTable.getValue(629), 2, Resources.plainFont,
                           Resources.boldFont), 0);
        menuMore.selectItem((InputField) menuMore.getItem(0));
        ((BaseItem) menuMore.getItem(0)).autoScroll = true;
        navigator.pushTarget(menuMore);
    }

    /**
     * Index 0 is "Online"; 1 and 5 are "Busy"; 2, 4 and 6 are "Away"; 3 and any other index are
     * "Offline".
     */
    public final String statusLabel(String status, Contact account) {
        int index = findStatusIndex(status, account);
        switch (index) {
            case 0:
                return "Online";
            case 1:
            case 5:
                return "Busy";
            case 2:
            case 4:
            case 6:
                return "Away";
            case 3:
                return "Offline";
            default:
                return "Offline";
        }
    }

    /**
     * Returns the position of status among the account's status texts, ignoring case. If nothing
     * matches it returns 0, so statusLabel shows "Online".
     */
    private int findStatusIndex(String status, Contact account) {
        // The count comes from account string 2, read as decimal. It must be at least 4, or
        // storing errorTexts[3] throws; entries past index 3 stay null.
        int count = Integer.parseInt(getAccountString(2, account), 10);
        errorTexts = new String[count];
        errorTexts[0] = getLocalizedString(67, account);
        errorTexts[1] = getLocalizedString(66, account);
        errorTexts[2] = getLocalizedString(65, account);
        errorTexts[3] = getLocalizedString(64, account);

        for (int i = 0; i < count; i++) {
            if (Utils.equalsIgnoreCase(status, errorTexts[i]))
                return i;
        }
        return 0;
    }

    /**
     * Replaces whatever commands the alert manager had with confirm and back before showing the
     * alert with id 1049.
     */
    private void showConfirmAlert() {
        alertManager.clearCommands();
        alertManager.setCommands(CommandSet.confirmCommand,
                                 Resources.backCommand);
        alertManager.showAnimatedText(stringTable.getValue(561), 2147483647L,
                                      1049, 1);
    }

    /**
     * The login screen is built only once. Later calls push the same instance until
     * releaseLoginForm clears it.
     */
    private void setupScreens() {
        if (avatarScreen == null) {
            avatarScreen = new ItemMenuScreen(this, 1065);
            avatarScreen.listener = this;
            avatarScreen.itemListener = this;
            avatarScreen.setHeader(stringTable.getImage(buildResourcePath(
                "/im_header")), stringTable.getValue(580));
            avatarScreen.titleMode = 1;
            avatarScreen.setListener(this, CommandSet.closeCommand);
            avatarPanel = new InputField(stringTable.getValue(631), 2,
                                         Resources.plainFont,
                                         Resources.boldFont);
            avatarScreen.selectItem(avatarPanel);
            avatarScreen.addCommandAt(Resources.backCommand, 1);
        }
        navigator.pushTarget(avatarScreen);
    }

    /**
     * Dropping all three references makes the next setupScreens call build a new screen; System.gc
     * only asks the VM to collect.
     */
    private void releaseLoginForm() {
        if (avatarScreen != null)
            avatarScreen = null;
        avatarPanel = null;
        cachedIcon = null;
        System.gc();
    }

    /**
     * Indices 0 and 4 give the same string. Any index outside 0 to 4 gives null.
     */
    private String getLabel(int index) {
        String label = null;
        switch (index) {
            case 0:
                label = stringTable.getValue(369);
                break;

            case 1:
                label = stringTable.getValue(359);
                break;

            case 2:
                label = stringTable.getValue(545);
                break;

            case 3:
                label = stringTable.getValue(443);
                break;

            case 4:
                label = stringTable.getValue(369);
                break;
        }
        return label;
    }

    /**
     * Rebuilds the protocol grid from contacts. Null accounts, and accounts whose icon file is
     * missing or empty, get no entry, so the grid can hold fewer entries than contacts.size().
     */
    private void rebuildMenu() {
        int count = contacts.size();
        Contact account = null;
        String path = null;
        // The scroll limit is saved before the clear and put back after it, so the rebuilt grid
        // keeps the same limit.
        int limit = ((BaseCanvas) baseScreen).scrollLimit;
        baseScreen.clearAll();
        baseScreen.clearLayout();
        ((BaseCanvas) baseScreen).scrollLimit = limit;
        byte[] iconData = null;
        for (int i = 0; i < count; i++)
            if ((account = (Contact) contacts.elementAt(i)) != null) {
                // Icon path from the protocol, e.g. protocol "msn" gives "/msn/menuicon", or
                // "/msn/menuicon_LandScape" in landscape. The path is also used as the entry key.
                // Once the services are chosen, only the ticked ones get a tile (as in buildAccountGrid).
                if (!baseScreen.checkable && !account.enabled)
                    continue;
                if (BaseCanvas.landscape)
                    path = (new StringBuffer()).append("/")
                            .append(account.protocol).append("/menuicon_LandScape")
                            .toString();
                else
                    path = (new StringBuffer()).append("/")
                            .append(account.protocol).append("/menuicon")
                            .toString();
                if ((iconData = stringTable.loadBytes(path)) != null && iconData.length > 0) {
                    baseScreen.addEntryWithKey(account, null, iconData, path);
                }
            }

        // Column and row counts come from string-table keys 221/222 in landscape and 219/220 in
        // portrait, read as decimal.
        if (BaseCanvas.landscape) {
            int columns = stringTable.getIntWithRadix(221, 10);
            int rows = stringTable.getIntWithRadix(222, 10);
            baseScreen.setGrid(columns, rows);
            baseScreen.overlayImage = stringTable.getImage(
                "/MenuSelection_LandScape");
        } else {
            int columns = stringTable.getIntWithRadix(219, 10);
            int rows = stringTable.getIntWithRadix(220, 10);
            baseScreen.setGrid(columns, rows);
            baseScreen.overlayImage = stringTable.getImage(
                "/MenuSelection");
        }
    }

    /**
     * Call after an orientation or screen size change. It rebuilds the grid and resizes the label
     * bar and the chat view.
     */
    public final void commitChanges() {
        rebuildMenu();
        // In landscape the label bar gets (screenWidth, screenHeight); in portrait the two values
        // are passed the other way round.
        if (AppContext2.appLabels != null)
            if (BaseCanvas.landscape)
                AppContext2.appLabels.setSize(BaseCanvas.screenWidth,
                                              BaseCanvas.screenHeight);
            else
                AppContext2.appLabels.setSize(BaseCanvas.screenHeight,
                                              BaseCanvas.screenWidth);
        if (chatView != null) {
            // Chat row height comes from key 125, or from key 223 in landscape. The same height
            // goes to the field, setItemHeight and the preferred size.
            chatView.itemWidth = Resources.screenState - chatView.marginX;
            int height = stringTable.getIntWithRadix(125, 10);
            if (BaseCanvas.landscape)
                height = stringTable.getIntWithRadix(223, 10);
            chatView.itemHeight = height;
            chatView.setItemHeight(height);
            ((Item) (chatView)).setPreferredSize(chatView.itemWidth, height);
            chatView.refresh();
        }
    }

    /**
     * Resets the shared command menu before each action. Only cases 1038 and 1009 leave the switch
     * with break and reach showImHeaderIfAny; every other case returns first.
     */
    private void handleAction(int action) {
        commandMenu = CommandMenu.getInstance();
        commandMenu.clear();
        commandMenu.headerCommand = null;
        commandMenu.footerHeight = notifier.topY + notifier.rowHeight;
        commandMenu.updateGeometry();
        switch (action) {
            case 1004:
                // The form command goes in at position 0 only while the form's focused item is an
                // InputField; the same rule holds for 1031, 1007, 1034, 1005, 1053 and 1063.
                if (backScreen.selectedItem instanceof InputField)
                    backScreen.addCommandAt(CommandSet.addCommand, 0);
                return;

            case 1031:
                if (loginForm.selectedItem instanceof InputField)
                    loginForm.addCommandAt(Resources.okCommand, 0);
                return;

            case 1007:
                if (chatMenu.selectedItem instanceof InputField)
                    chatMenu.addCommandAt(CommandSet.editCommand, 0);
                return;

            case 1034:
                if (alertForm.selectedItem instanceof InputField)
                    alertForm.addCommandAt(CommandSet.saveCommand, 0);
                return;

            case 1005:
                if (statusForm.selectedItem instanceof InputField)
                    statusForm.addCommandAt(Resources.saveCommand, 0);
                return;

            case 1053:
                if (aboutForm.selectedItem instanceof InputField)
                    aboutForm.addCommandAt(Resources.okCommand, 0);
                return;

            case 1056:
                // The group commands appear only when the focused item is of kind 9. Sub-command Z
                // and command W also need avatarLoaded.
                if (((BaseItem) backForm.selectedItem).kind == 9) {
                    commandMenu.addCommand(CommandSet.groupCommand);
                    commandMenu.addSubCommand(CommandSet.groupCommandX,
                                           CommandSet.groupCommand);
                    commandMenu.addSubCommand(CommandSet.groupCommandY,
                                           CommandSet.groupCommand);
                    if (avatarLoaded) {
                        commandMenu.addSubCommand(CommandSet.groupCommandZ,
                                               CommandSet.groupCommand);
                        commandMenu.addCommand(CommandSet.groupCommandW);
                    }
                }
                commandMenu.addCommand(CommandSet.saveCommand);
                return;

            case 1038:
                Resources.selectCommand.setLabel(stringTable.getValue(529));
                commandMenu.addCommand(Resources.selectCommand);
                CommandSet.moveUpCommand.setLabel(stringTable.getValue(612));
                CommandSet.moveDownCommand.setLabel(stringTable.getValue(604));
                // A selected row whose text equals string 469 gets no move up/down commands;
                // handleSend treats that row as the new-account entry.
                if (!backActionList.getSelectedItemText().equals(stringTable.getValue(469))) {
                    commandMenu.addCommand(CommandSet.moveUpCommand);
                    commandMenu.addCommand(CommandSet.moveDownCommand);
                }
                addMenuItems(commandMenu);
                break;

            case 1022:
                chatList.activateSelected();
                return;

            case 1021:
                chatView.attachToForm(mainForm);
                return;

            case 1036:
                accounts.clear();
                if (archiveEntries.length > 0) {
                    CommandSet.archiveCommand.setLabel(stringTable.getValue(498)); // Open
                    CommandSet.deleteCommand.setLabel(stringTable.getValue(604)); // Delete
                    accounts.addCommand(CommandSet.archiveCommand);
                    accounts.addCommand(CommandSet.deleteCommand);
                    accounts.addCommand(CommandSet.renameCommand);
                }
                return;

            case 1002:
                CommandSet.actionCommand.setLabel(getLocalizedString(47,
                    currentAccount));
                commandMenu.addCommand(CommandSet.actionCommand);
                addMenuItems(commandMenu);
                // The sub-action is removed first and added back only if some account reports a
                // bad header. The loop returns on the first match, so the menu never holds it
                // twice.
                commandMenu.removeSubCommand(CommandSet.subAction,
                                          Resources.quitCommand);
                for (int i = 0; i < accounts2.size(); i++) {
                    if (((Contact) accounts2.elementAt(i)).hasBadHeader()) {
                        commandMenu.addSubCommand(CommandSet.subAction,
                                               Resources.quitCommand);
                        return;
                    }
                }
                return;

            case 1009:
                boolean[] checked = baseScreen.checkStates;
                // checkStates is indexed by the selected index, so it must have an entry for every
                // grid position.
                if (!baseScreen.expanded && checked[baseScreen.getSelectedIndex()]) {
                    Resources.checkedOpenCommand
                        .setLabel(stringTable.getValue(538));
                    commandMenu.addCommand(Resources.checkedOpenCommand);
                } else {
                    Resources.selectCommand.setLabel(stringTable
                        .getValue(529));
                    commandMenu.addCommand(Resources.selectCommand);
                }
                addMenuItems(commandMenu);
                break;

            case 1063:
                if (menuMore.selectedItem instanceof InputField)
                    menuMore.addCommandAt(Resources.okCommand, 0);
                return;

            case 1058:
                // The clear-history command is added whenever historyList exists, even when it is
                // empty.
                if (historyList != null) {
                    if (historyList.size() > 0) {
                        CommandSet.historyCommand
                            .setLabel(stringTable.getValue(491));
                        commandMenu.addCommand(CommandSet.historyCommand);
                    }
                    // contactItems holds exactly the history sub-entries added here. onMenuCommand
                    // finds a chosen entry by matching the same object against this vector.
                    if (contactItems == null)
                        contactItems = new Vector();
                    else
                        contactItems.removeAllElements();
                    int count = historyList.size();
                    for (int i = 0; i < count; i++) {
                        MenuCommand entry;
                        entry = new MenuCommand(historyList.elementAt(i)
                            .toString(), 1, 7);
                        // The label is set inside the loop, so whenever the history command is
                        // shown its final label is string 590, not 491.
                        CommandSet.historyCommand.setLabel(stringTable
                            .getValue(590));
                        commandMenu.addSubCommand(entry, CommandSet.historyCommand);
                        contactItems.addElement(entry);
                    }

                    commandMenu.addCommand(CommandSet.historyClearCommand);
                }
                return;

            default:
                return;
        }
        showImHeaderIfAny();
    }

    private boolean onMidletCommand(Command command) {
        // The MIDlet is destroyed only after platformRequest returns without throwing. Any
        // exception leaves the MIDlet running.
        if (command == CommandSet.platformLinkCommand) {
            try {
                if (Settings.userAgent != null) {
                    ((MIDlet) messenger).platformRequest(Settings.userAgent);
                    ((MIDlet) messenger).notifyDestroyed();
                }
            } catch (Exception exception) {
            }
        } else if (command == CommandSet.statusLater) {
            navigator.popScreen();
            disposeAlertBox();
            activeDialog = null;
            accountMenu = null;
        }
        // currentContact is cleared for every command that reaches this method.
        currentContact = null;
        return false;
    }

    private boolean onSaveCommand(Command command) {
        Contact account;
        ContactGroups groups;
        Message2 request;
        // Item 0 of cacheForm must be the pending Message2; its target is normalized before any
        // group lookup.
        Message2 pending = (Message2) cacheForm.getTarget(0);
        String target = Message2.normalizeAddress(pending.target);
        account = pending.contact;
        if (command == Resources.okCommand) {
            groups = account.getMessageList(false);
            boolean known = groups.findGroup(target) != null;
            boolean addToList = false;
            boolean accepted = closeButton.checked;
            if (friendToggleC != null)
                addToList = friendToggleC.checked;
            if (accepted) {
                // A Yahoo connect is sent only for an accepted sender who is not yet in a group
                // and when alertCheck is checked. It goes out before setWaiting, while the MSN
                // connect below goes out after the add request.
                if (!known && account.isProtocol("yah") && alertCheck.checked)
                    processCommandFor(target, CommandSet.connectCommand, account);
            }
            messageSender.setWaiting(!accepted, target, account);
            if (!known && addToList) {
                String group = null;
                // MSN always files new contacts under account.note. Other protocols use the
                // default group and fall back to note when it is null.
                if (account.isProtocol("msn"))
                    group = account.note;
                else
                    group = groups.defaultGroup();
                if (group == null)
                    group = account.note;
                groups.addEntry(group, target, target, 0);
                // An accepted new contact is marked selected before the groups are saved, so the
                // saved state includes the flag.
                if (accepted) {
                    ContactEntry entry;
                    entry = groups.getEntry(group, target);
                    entry.selected = true;
                }
                groups.save();
                request = createRequest(1046);
                request.contact = account;
                request.configure(group, target, target, (byte) 2);
                messageSender.sendAndWait(request);
            }
            if (accepted && account.isProtocol("msn"))
                processCommandFor(target, CommandSet.connectCommand, account);
        }
        // A Yahoo account whose message failed keeps this screen open. messageFailed is reset
        // further down, so this applies to one command only.
        if (!account.isProtocol("yah") || !messageFailed)
            navigator.popScreen();
        if (command == Resources.backCommand) {
            ((BaseCanvas) chatList).scrollLimit = contactStore.firstRow;
            // After back, the first visible row is clamped so it never exceeds the restored scroll
            // limit.
            if (chatList.firstVisibleRow > ((BaseCanvas) chatList).scrollLimit)
                chatList.firstVisibleRow = ((BaseCanvas) chatList).scrollLimit;
        }
        messageFailed = false;
        if (navigator.currentTarget instanceof Dispatcher)
            navigator.popScreen();
        closeMenu();
        messageSender.removePendingMessage(pending);
        if (backTarget != null && navigator.currentTarget == backTarget)
            setBannerColors();
        alertsEnabled = true;
        return false;
    }

    private boolean onMenuCommand(Command command) {
        if (command == Resources.nextCommand) {
            String label = stringTable.getValue(626);
            Resources.helpCommand.setLabel(label);
            navigator.popScreen();
        } else if (command == CommandSet.historyClearCommand) {
            alertManager.showAnimatedText(stringTable.getValue(546),
                                          2147483647L, 1037, 1);
        } else if (command == CommandSet.historyCommand || command == CommandSet.detailCommand) {
            String path = null;
            currentTarget = navigator.currentTarget;
            // With no history list, the path comes from accountInfo and may be null. A unique link
            // shows alert 1039 once and clears isUnique, so the next call shows alert 1035
            // instead.
            if (historyList == null) {
                if (statusView != null)
                    path = statusView.path;
                LinkStore.open().setPath(path);
                if (LinkStore.getInstance().isUnique) {
                    String value = LinkStore.getInstance().getValueFor(path);
                    String text = stringTable.getValue(559);
                    alertManager.showAnimatedText(ResourceLoader.replaceAll(
                        text, "%U", value), 2147483647L, 1039, 1);
                    LinkStore.getInstance().isUnique = false;
                    return false;
                } else {
                    String name = statusView != null ? statusView.getDisplayName() :
                        "";
                    String text = stringTable.getValue(558);
                    alertManager.showAnimatedText(ResourceLoader.replaceAll(
                        text, "%U", name), 2147483647L, 1035, 1);
                    return false;
                }
            } else {
                path = getSelectedText();
                if (path == null) {
                    alertManager.showAnimatedText(
                        stringTable.getValue(360), 2147483647L, 1038, 0);
                } else {
                    dialPhone(path);
                }
                return false;
            }
        } else if (command == CommandSet.photoCommand) {
            MessagePanel photoPanel = new MessagePanel(1061);
            photoPanel.setTitle(stringTable.getImage(buildResourcePath(
                "/im_header")));
            photoPanel.addCommandAt(Resources.nextCommand, 1);
            Image image = avatarImage;
            int maxSize = Resources.getScreenState();
            // Only images wider than the screen state are scaled, to a square of maxSize by
            // maxSize.
            if (image.getWidth() > maxSize)
                image = Utils.scaleImage(avatarImage, maxSize, maxSize);
            photoPanel.setImage(image, 2, true);
            photoPanel.setListener(self, null);
            photoPanel.listener = self;
            navigator.pushTarget(photoPanel);
        } else {
            MenuCommand entry = null;
            // contactItems is filled by action 1058 and must not be null when an unmatched command
            // reaches this loop.
            for (int i = 0; i < contactItems.size(); i++) {
                entry = (MenuCommand) contactItems.elementAt(i);
                if (command == entry) {
                    String label = entry.label;
                    try {
                        dialPhone(label);
                    } catch (Exception exception) {
                    }
                    return false;
                }
            }
        }
        return false;
    }

    private boolean onBackCommand(Command command) {
        if (command == Resources.nextCommand)
            navigator.popScreen();
        return false;
    }

    /**
     * Returns true only for commands it does not handle, so the caller can pass them on.
     */
    private boolean handleSend(Command command) {
        // Up/down on the new-account row relabels select with string 617. Every other case sets
        // the listener to the action command labelled with localized string 18.
        if (backActionList.getSelectedItemText().equals(stringTable.getValue(469))
                && (command == ImageListMenu.DOWN_EVENT || command ==
            ImageListMenu.UP_EVENT)) {
            Resources.selectCommand.setLabel(stringTable.getValue(617));
            backActionList.setListener(self, Resources.selectCommand);
        } else {
            CommandSet.actionCommand.setLabel(getLocalizedString(18,
                currentAccount));
            backActionList.setListener(self, CommandSet.actionCommand);
        }
        if (command == Resources.selectCommand ||
            command == CommandSet.actionCommand) {
            if (backActionList.getSelectedItemText().equals(stringTable.getValue(469))) {
                // set up a new, empty account in the first free slot
                currentAccount.selectedIndex = 1002;
                currentAccount.changed = false;
                currentAccount.lastMessage = "";
                currentAccount.pendingText = "";
                if (autoLogin != null)
                    autoLogin.checked = false;
                if (cancelIcon != null)
                    cancelIcon.checked = false;
                currentAccount.isCurrent = false;
                currentAccount.requested = false;
                // The slot found by name is replaced by the first empty name slot. If none is
                // empty it stays as found.
                int slot = indexOfAccountName(backActionList.getSelectedItemText(),
                                              currentAccount);
                String names[] = currentAccount.names;
                for (int i = 0; i < names.length; i++)
                    if (names[i] == null || names[i].length() == 0) {
                        slot = i;
                        break;
                    }
                currentAccount.userId = "";
                currentAccount.password = "";
                currentAccount.presence = "";
                currentAccount.activeIndex = slot;
                currentAccount.remember = false;
                boolean secureFlags[] = currentAccount.secureFlags;
                // secure is taken from secureFlags only when the chosen slot is below activeSlot.
                for (int i = 0; i < activeSlot; i++) {
                    if (i == slot)
                        currentAccount.secure = secureFlags[slot];
                }

                // The presence picker is reset to its first value, and that value becomes the new
                // account's presence.
                if (defaultStore != null) {
                    defaultStore.selectedIndex = 0;
                    currentAccount.presence = defaultStore
                        .currentValue();
                }
                showChatScreen(false, false);
                return false;
            }
            currentAccount.selectedIndex = 1038;
            int slot = indexOfAccountName(backActionList.getSelectedItemText(),
                                          currentAccount);
            String names[] = currentAccount.names;
            String values[] = currentAccount.values;
            String statusTexts[] = currentAccount.statusTexts;
            boolean secureFlags[] = currentAccount.secureFlags;
            boolean rememberFlags[] = currentAccount.rememberFlags;
            currentAccount.activeIndex = slot;
            // Switching to a different handle drops the cached profile and saves null under the
            // protocol plus "myprofile", e.g. "msnmyprofile".
            if (!currentAccount.displayHandle.equals(names[slot])) {
                currentAccount.getMessageList(false).clear();
                currentAccount.nickname = null;
                currentAccount.proxy = null;
                currentAccount.iconImage = null;
                currentAccount.keyMap = null;
                saveRecord((new StringBuffer()).append(
                                                    currentAccount.protocol)
                                                    .append("myprofile")
                                                    .toString(), (byte[]) null);
            }
            currentAccount.userId = names[slot];
            currentAccount.password = values[slot];
            currentAccount.presence = statusTexts[slot];
            currentAccount.secure = secureFlags[slot];
            currentAccount.remember = rememberFlags[slot];
            currentAccount.changed = true;
            showChatScreen(false, false);
            // Auto-login: AIM and ICQ log in when the slot is the current one and has a password.
            // Other protocols need the slot's secure flag and a non-empty name and password. The
            // two conditions exclude each other, so at most one login is sent.
            if ((currentAccount.isProtocol("aim") || currentAccount
                                                     .isProtocol("icq"))
                && currentAccount.currentIndex == slot && values[slot] != null &&
                    values[slot].length() > 0)
                onCommand(CommandSet.actionCommand, mainMenu);
            if (!currentAccount.isProtocol("aim") && !currentAccount.isProtocol("icq") && currentAccount.secureFlags[slot] && names[slot] != null && names[slot].length() > 0 && values[slot] != null && values[slot].length() > 0)
                onCommand(CommandSet.actionCommand, mainMenu);
        } else if (command == CommandSet.moveUpCommand) {
            // Move up loads the slot like a selection but does not set changed, and it passes true
            // as the second showChatScreen flag.
            int slot = indexOfAccountName(backActionList.getSelectedItemText(),
                                          currentAccount);
            String names[] = currentAccount.names;
            String values[] = currentAccount.values;
            String statusTexts[] = currentAccount.statusTexts;
            boolean secureFlags[] = currentAccount.secureFlags;
            boolean rememberFlags[] = currentAccount.rememberFlags;
            currentAccount.activeIndex = slot;
            currentAccount.userId = names[slot];
            currentAccount.password = values[slot];
            currentAccount.presence = statusTexts[slot];
            currentAccount.secure = secureFlags[slot];
            currentAccount.remember = rememberFlags[slot];
            showChatScreen(false, true);
        } else if (command == CommandSet.moveDownCommand) {
            // The delete confirmation, with the account name put in for %U, is never shown for the
            // new-account row.
            if (!backActionList.getSelectedItemText().equals(stringTable.getValue(469))) {
                alertManager.clearCommands();
                String text = ResourceLoader.replaceAll(stringTable.getValue(548),
                                                        "%U", backActionList.getSelectedItemText());
                CommandSet.linkCommand.setLabel(stringTable
                    .getValue(600));
                alertManager.setCommands(CommandSet.linkCommand,
                                         Resources.backCommand);
                alertManager.showAnimatedText(text, 2147483647L, 1031, 1);
            }
        } else if (command == Resources.nextCommand) {
            leaveAccountList();
            navigator.pushTarget(baseScreen);
        } else if (command == CommandSet.pollCommand) {
            showConfirmAlert();
        } else {
            return true;
        }
        return false;
    }


    /**
     * Account picker. Select and cancel toggle the highlighted row, done finishes the screen, and
     * ok stores which accounts are checked. Any other command returns true. Every path that does
     * not return early ends by resetting the soft key to match the highlighted row.
     */
    private boolean handleListCommand(Command command) {
        boolean passOn = false;
        if (command == Resources.runTestCommand) {
            boolean[] aflag = baseScreen.checkStates;
            // A checked row on a screen that is not expanded gets the checked-open command labelled with
            // string 622. Any other row gets the select command labelled with string 617.
            if (!baseScreen.expanded && aflag[baseScreen.getSelectedIndex()]) {
                Resources.checkedOpenCommand.setLabel(stringTable.getValue(622));
                baseScreen.setCommand(self, Resources.checkedOpenCommand);
            } else {
                Resources.selectCommand.setLabel(stringTable.getValue(617));
                baseScreen.setCommand(self, Resources.selectCommand);
            }
        } else if (command == Resources.testCommand) {
            int selected = baseScreen.getSelectedIndex();
            boolean[] aflag = baseScreen.checkStates;
            Contact contact = null;
            if (!baseScreen.expanded && aflag[baseScreen.getSelectedIndex()]) {
                Resources.checkedOpenCommand.setLabel(stringTable.getValue(622));
                baseScreen.setCommand(self, Resources.checkedOpenCommand);
            } else {
                Resources.selectCommand.setLabel(stringTable.getValue(617));
                baseScreen.setCommand(self, Resources.selectCommand);
            }
            // an unchecked account whose status is not 1 is checked again with a notice
            if (!aflag[selected]) {
                // checkStates may index past accounts2. Such a row leaves contact null and is left
                // as it is.
                if (selected < contacts.size()) {
                    contact = (Contact) contacts.elementAt(selected);
                }
                if (contact != null && contact.statusCode != 1) {
                    alertManager.showAnimatedText(stringTable.getValue(345), 3000L, 200, 0);
                    baseScreen.setChecked(selected, true);
                }
            }
        } else if (command != Resources.okCommand && command != Resources.selectCommand
                && command != Resources.checkedOpenCommand) {
            if (command == Resources.doneCommand) {
                baseScreen.finish();
                return false;
            }
            passOn = true;
        } else {
            if (command == Resources.selectCommand || command == Resources.checkedOpenCommand) {
                // Once the services are chosen the tiles no longer tick: Options > Select (Open)
                // opens the tile, as its select key does (dispatchCommand).
                if (!baseScreen.checkable) {
                    return true;
                }
                baseScreen.toggleCurrent();
                return false;
            }
            boolean[] aflag = baseScreen.checkStates;
            // at least one account has to stay checked
            for (int iflag = 0; iflag < aflag.length && !aflag[iflag]; iflag++) {
                if (iflag == aflag.length - 1) {
                    alertManager.showAnimatedText(stringTable.getValue(340), 3000L, 200, 0);
                    baseScreen.selectedIndex = 0;
                    return false;
                }
            }

            // accounts2 is rebuilt from nothing in contacts order, so afterwards it holds exactly
            // the checked accounts.
            accounts2.removeAllElements();

            int itemCount = contacts.size();
            for (int i = 0; i < itemCount; i++) {
                Contact c = (Contact) contacts.elementAt(i);
                // checkStates must have at least contacts.size() entries, because both are read
                // with the same index.
                c.enabled = aflag[i];
                if (c.enabled) {
                    accounts2.addElement(c);
                }
                // The flag is written for every account, checked or not, so an unchecked account
                // is stored as "0". Its key is countMessages(c) plus 51.
                stringTable.setKeyAt(countMessages(c) + 51, c.enabled ? "1" : "0");
            }

            // The first-launch flag is cleared only when at least one account counts for login.
            // saveAll below runs either way.
            if (getEnabledCount() > 0) {
                refreshAccounts(false);
                // selectContact opens the current account: make it one of the chosen services.
                currentAccount = getEnabledAccount(0);
                stringTable.setText("IS_CLIENT_LAUNCHED_FIRST_TIME", "0");
                // The choice is made: the grid's right soft key is Exit from now on.
                baseScreen.addCommandAt(Resources.continueCommand, 1);
                selectContact();
            }
            stringTable.saveAll();
        }
        boolean[] aflag = baseScreen.checkStates;
        if (!baseScreen.expanded && aflag[baseScreen.getSelectedIndex()]) {
            Resources.checkedOpenCommand.setLabel(stringTable.getValue(622));
            baseScreen.setCommand(self, Resources.checkedOpenCommand);
        } else {
            Resources.selectCommand.setLabel(stringTable.getValue(617));
            baseScreen.setCommand(self, Resources.selectCommand);
        }
        return passOn;
    }

    private boolean handleLoginCommand(Command command) {
        // When forceReconnect is set, login and resume skip this branch. They then fall through to
        // the return true below, so they are passed on unhandled.
        if (command != CommandSet.loginCommand && command != CommandSet.resumeCommand || forceReconnect) {
            if (command != Resources.nextCommand && command != Resources.backCommand) {
                if (command == Resources.clearCommand) {
                    MenuCommand.clearInput();
                } else {
                    if (command != CommandSet.confirmCommand) {
                        return true;
                    }
                    showConfirmAlert();
                }
            } else {
                // Back and next open the account menu if any saved name of the account is
                // non-blank. Otherwise they open the main menu over the picker.
                String[] params = currentAccount.names;
                for (int pi = 0; pi < params.length; pi++) {
                    if (params[pi] != null && params[pi].trim().length() > 0) {
                        showAccountMenu(currentAccount, false);
                        return false;
                    }
                }

                buildMainMenu();
                navigator.pushScreen(baseScreen);
            }
        } else {
            if (command == CommandSet.loginCommand && currentAccount.selectedIndex != 1038) {
                currentAccount.selectedIndex = 1002;
            }
            appLabels.active = true;

            String loginName = "";
            loginName = bannerPanel.getText().trim();

            // Both rejection alerts below start with string 347. A login attempt appends string
            // 85, and a resume appends string 363.
            StringBuffer stringbuffer = new StringBuffer(stringTable
                    .getValue(347));
            if (command == CommandSet.loginCommand) {
                stringbuffer.append(" ").append(getLocalizedString(85,
                        currentAccount));
            } else {
                stringbuffer.append(" ").append(stringTable.getValue(363));
            }

            // On msn, ovi and gta a non-empty login needs an '@' that is neither first nor last.
            // "a@b" passes, while "ab", "@b" and "a@" are rejected. An empty login skips this
            // check and is rejected by the emptiness test further down.
            if ((currentAccount.isProtocol("msn")
                    || currentAccount.isProtocol("ovi") || currentAccount
                    .isProtocol("gta"))
                    && !Utils.isEmpty(loginName)
                    && (loginName.trim().indexOf("@") <= 0 || (loginName.trim()
                    .indexOf("@") == loginName.trim().length() - 1))) {

                alertManager.showText(stringbuffer.toString(), 0x7fffffffL, 200);
                return false;
            }
            String password = "";
            password = inputField2.getText();

            // The credentials are stored on the account before the emptiness and duplicate checks.
            // A rejected attempt therefore still leaves them in currentAccount.
            currentAccount.loginName = loginName;
            currentAccount.password = password;
            currentAccount.savedLoginName = loginName;
            currentAccount.savedPassword = password;
            // Only msn, gta and ovi get serverInfo set here. Other protocols keep their current
            // value.
            if (currentAccount.isProtocol("msn")) {
                currentAccount.serverInfo = fontCache.getValue();
            } else if (currentAccount.isProtocol("gta")) {
                currentAccount.serverInfo = bigFont.getValue();
            } else if (currentAccount.isProtocol("ovi")) {
                currentAccount.serverInfo = getLocalizedString(71, currentAccount);
            }

            // An empty login always fails. An empty password fails a login, and fails a resume
            // only when autoLogin is checked. A failure also unchecks cancelIcon and turns
            // savePassword off.
            if (Utils.isEmpty(loginName)
                    || (Utils.isEmpty(password)
                    && (command != CommandSet.resumeCommand || (command == CommandSet.resumeCommand
                    && autoLogin.checked)))) {
                stringbuffer = stringbuffer
                        .append("");
                String alertStr = stringbuffer.toString();

                alertManager.showText(alertStr, 0x7fffffffL, 200);
                cancelIcon.checked = false;
                currentAccount.remember = false;
                return false;
            }
            if (currentAccount.isDuplicateLogin(loginName)) {
                alertManager.showAnimatedText(stringTable.getValue(344),
                        0x7fffffffL, 1056, 0);
                return false;
            }
            // a different login drops the cached profile
            if (!currentAccount.userId
                    .equals(loginName)) {
                currentAccount.getMessageList(false).clear();
                currentAccount.displayName = null;
                currentAccount.statusMessage = null;
                currentAccount.profileInfo = null;
                currentAccount.avatarData = null;
                // The stored profile record, keyed by protocol plus "myprofile", is overwritten
                // with null together with the cached fields. userId must not be null for the
                // comparison above.
                saveRecord(currentAccount.protocol + "myprofile",
                        (byte[]) null);
            }

            if (currentAccount.isProtocol("msn")) {
                currentAccount.secondaryServer = defaultStore
                        .getValue();
                String oldAccount = currentAccount.userId;
                String newAccount = appendDomainIfMissing(loginName);
                // The session is kept only when userId equals the domain-completed login both as
                // stored and with its own domain appended, and the account is logged in. In every
                // other case the session is cleared, and the account is validated after the screen
                // change or send.
                if (!Utils.areEqual(appendDomainIfMissing(oldAccount),
                        newAccount)
                        || !Utils
                        .areEqual(oldAccount, newAccount)
                        || !currentAccount.loggedIn) {

                    clearSession();
                    if (command == CommandSet.resumeCommand) {

                        pushIndex(1);

                        navigator.pushScreen(backActionList);
                    } else {
                        trySend();
                    }
                    validateAccount(currentAccount);

                } else {
                    if (command == CommandSet.resumeCommand) {

                        pushIndex(1);

                        navigator.pushScreen(backActionList);

                    } else {
                        trySend();
                    }

                }
            } else {
                if (command == CommandSet.resumeCommand) {
                    // On aim and icq a resume starts with savedStatus when cancelIcon is checked,
                    // and with -1 otherwise.
                    if (currentAccount.isProtocol("aim")
                            || currentAccount.isProtocol("icq")) {
                        currentAccount.initialStatus = cancelIcon.checked ? currentAccount.savedStatus
                                : -1;
                    }

                    pushIndex(1);

                    navigator.pushScreen(backActionList);

                } else {
                    trySend();
                }
            }
        }
        return false;
    }

    /**
     * Contact-list commands. This returns true only from the custom status branch at the end, when
     * the command is not one of the account's custom statuses.
     */
    private boolean handleBack(Command command) {
        if (command == CommandSet.backCommand && searchMode) {
            // Back in the search (also Clear on an empty search field) leaves it: the whole list again.
            searchMode = false;
            chatList.setVisibleSearch();
            return false;
        }
        if (command == Resources.backCommand) {
            // With a bad header, the account is marked with status 2 while chatStore has an active
            // task for it, and the message is delivered otherwise. Without a bad header the chat
            // is closed.
            messageService.blockContact(currentAccount);
            if (currentAccount.hasBadHeader()) {
                if (messageService.hasActiveTask(currentAccount))
                    currentAccount.setStatusCode((byte) 2);
                else
                    deliverMessage(currentAccount);
            } else {
                closeChat(currentAccount);
            }
            currentAccount.requested = false;
            if (needsRefresh) {
                Settings.localeTag = Settings.appTitle;
            }
            return false;
        }
        // There is no return here, so this command continues into the selection lookup and the
        // final default branch below.
        if (command == CommandSet.closeChatCommand) {
            messageService.blockContact(currentAccount);
            closeChat(currentAccount);
        }
        if (command == CommandSet.resetAlertCommand) {
            resetAlert();
            return false;
        }
        // The selection is resolved once for all branches below. entry is set only for a
        // ContactEntry row. name is its path, or the row itself when the row is a String, and null
        // otherwise. The branches that call entry methods need a contact row selected.
        int index = chatList.getSelectedIndex();
        Object customElement;
        String name;
        ContactEntry entry = null;
        customElement = contactStore.getItem(index);
        name = null;
        if (ContactGroups.isEntry(customElement)) {
            name = (entry = (ContactEntry) customElement).path;
        } else if (customElement instanceof String) {
            name = (String) customElement;
        }

        // The contact submenu's entry labelled text 491 (copyCommand; the details screen 1058 gives
        // its phone-number entry the same text) calls the contact's linked phone-book number.
        if (command == CommandSet.callCommand || command == CommandSet.copyCommand) {
            Vector vector;
            String displayName = null;
            String key = null;
            currentTarget = navigator.currentTarget;
            index = chatList.getSelectedIndex();
            customElement = contactStore.getItem(index);
            if (ContactGroups.isEntry(customElement)) {
                statusView = (ContactEntry) customElement;
                displayName = statusView.getDisplayName();
                key = statusView.path;
            }

            vector = LinkStore.current().getEntryAttributes(key);
            String displayName1 = LinkStore.getInstance().getValueFor(key);

            LinkStore.getInstance();
            // While LinkStore.isUnique is set, notice 559 is shown instead of calling. The flag is
            // cleared at the same time, so the next call goes ahead.
            if (LinkStore.isUnique) {
                String message = stringTable
                        .getValue(559);
                //replace %U with user name
                message = ResourceLoader.replaceAll(message, "%U", displayName1);
                alertManager.showAnimatedText(message, 0x7fffffffL,
                        1039, 1);
                LinkStore.getInstance();
                LinkStore.isUnique = false;
                return false;
            }


            // One attribute is dialled directly, and several open a choice list. An empty list
            // shows string 360. A null list shows string 558 with the contact's display name.
            if (vector != null) {
                int i = vector.size();
                if (i > 0) {
                    if (i == 1) {
                        Object obj1 = vector.elementAt(0);
                        dialPhone(obj1.toString());
                    } else {
                        choiceList = null;
                        showChoiceList(vector, displayName1);
                    }
                } else {
                    alertManager.showAnimatedText(stringTable
                            .getValue(360), 0x7fffffffL,
                            1038, 0);
                }
            } else {
                String alertBoxText = stringTable
                        .getValue(558);
                //replace %U with user name
                alertBoxText = ResourceLoader.replaceAll(alertBoxText, "%U", displayName);
                alertManager.showAnimatedText(alertBoxText, 0x7fffffffL, 1035, 1);
            }

        } else if (command == CommandSet.chatCommand) {
            if (name == null) {
                showIdForm();
            } else {
                boolean allowChat = true;
                if (currentAccount.isProtocol("msn")) {
                    // no chat with oneself on MSN
                    String ownName = appendDomainIfMissing(currentAccount.loginName);
                    if (ownName.equals(name) || entry.selected) {
                        allowChat = false;
                    }
                }
                if (allowChat) {
                    onCommand(CommandSet.chatCommand, name);
                }
            }
        } else if (command == CommandSet.addContactCommand) {

            showIdForm();

        } else if (command == CommandSet.contactActionCommand) {
            onCommand(CommandSet.contactActionCommand, name);
            lastCommand = CommandSet.contactActionCommand;
        } else if (command == CommandSet.contactOptionCommand) {
            onCommand(CommandSet.contactOptionCommand, name);
            lastCommand = CommandSet.contactOptionCommand;
        } else if (command == CommandSet.openChatCommand) {
            archiveLoaded = false;
            showChatForm(entry.getDisplayName(), true);
            pendingName = name;
        } else if (command == CommandSet.refreshCommand
                || command == CommandSet.refreshAllCommand) {
            chatList.resetGroups();
            chatList.rebuild();

        } else if (command == CommandSet.toggleGroupCommand) {
            chatList.toggleGroup();

        } else if (command == CommandSet.invisibleCommand) {
            // statusMessage is null when status 12 is sent, whatever it held before.
            if (currentAccount.statusMessage == null) {
                currentAccount.statusMessage = "";
            }
            currentAccount.statusMessage = null;
            messageSender.sendStatus(12, currentAccount);
        } else if (command == CommandSet.awayCommand) {
            String status = CommandSet.status10Command.label;
            if (currentAccount.statusMessage == null) {
                currentAccount.statusMessage = "";
            }
            messageSender.sendStatus(10, currentAccount);

        } else if (command == CommandSet.busyCommand) {
            int defaultStatus = 0;

            // The status code is set locally before sending. Every protocol ends up sending an
            // empty text, because statusMessage is reset to "" and that text is set after the yah
            // and gta override.
            currentAccount.setStatusCode((byte) 11);
            showOffline = true;
            Message2 statusMsg = messageSender
                    .buildStatusMessage(11, currentAccount);
            if (currentAccount.isProtocol("yah")
                    || currentAccount.isProtocol("gta")) {
                statusMsg.setText("", false);
            }
            if (currentAccount.statusMessage == null) {
                currentAccount.statusMessage = "";
            }
            currentAccount.statusMessage = "";
            statusMsg.setText(currentAccount.statusMessage, false);
            messageSender.send(statusMsg);
        } else if (command == CommandSet.status13Command) {
            if (currentAccount.statusMessage == null) {
                currentAccount.statusMessage = "";
            }
            messageSender.sendStatus(13, currentAccount);

        } else if (command == CommandSet.onlineCommand) {
            int defaultStatus = 0;

            currentAccount.setStatusCode((byte) 9);
            showOffline = true;
            Message2 statusMsg = messageSender
                    .buildStatusMessage(9, currentAccount);
            if (currentAccount.isProtocol("yah")
                    || currentAccount.isProtocol("gta")) {
                statusMsg.setText("", false);
            }
            if (currentAccount.statusMessage == null) {
                currentAccount.statusMessage = "";
            }
            currentAccount.statusMessage = "";
            statusMsg.setText(currentAccount.statusMessage, false);
            messageSender.send(statusMsg);
        } else if (command == CommandSet.addCommand) {

            // When the add label equals localized string 61, the setting is saved with no contact
            // name.
            if (CommandSet.addCommand.label.equals(getLocalizedString(61,
                    currentAccount))) {
                saveSetting(null, null);
            } else {
                saveSetting(name, null);
            }

        } else if (command == CommandSet.removeContactCommand) {
            // The contact list stops taking input while the confirmation is shown. The
            // confirmation offers remove, relabelled with string 600, and back.
            alertManager.clearCommands();
            chatList.inputEnabled = false;
            String nickname = entry.getDisplayName();
            String alertBoxTitle = ResourceLoader.replaceAll(stringTable.getValue(549), "%U", nickname);
            CommandSet.removeContactCommand.setLabel(stringTable.getValue(600));
            alertManager.setCommands(CommandSet.removeContactCommand, Resources.backCommand);

            alertManager.showAnimatedText(alertBoxTitle, 0x7fffffffL, 1005, 1);
        } else if (command == CommandSet.removeGroupCommand) {

            String groupName = contactStore.getName(chatList.getSelectedIndex());

            String alertBoxTitle = ResourceLoader.replaceAll(stringTable.getValue(549), "%U", groupName);
            CommandSet.removeGroupCommand.setLabel(stringTable.getValue(600));
            alertManager.setCommands(CommandSet.removeGroupCommand, Resources.backCommand);

            alertManager.showAnimatedText(alertBoxTitle, 0x7fffffffL, 1006, 1);
        } else if (command == CommandSet.moreCommand) {
            buildMoreMenu();
        } else if (command == CommandSet.addNicknameCommand) {

            boolean allowChat = true;
            if (currentAccount.isProtocol("msn")) {
                // no chat with oneself on MSN
                String ownName = appendDomainIfMissing(currentAccount.loginName);
                if (ownName.equals(name)) {
                    allowChat = false;
                }
            }
            if (allowChat) {
                String nickname = entry.getDisplayName();
                alertManager.reset();
                String content = getLocalizedString(41, currentAccount);
                content = ResourceLoader.replaceAll(content, "%U", nickname);
                alertManager.showTextWithData(content, 0x7fffffffL, 1008, 1, name);
            }
        } else if (command == CommandSet.clearNicknameCommand) {

            String nickname = entry.getDisplayName();
            alertManager.reset();
            String content = stringTable.getValue(562);
            content = ResourceLoader.replaceAll(content, "%U", nickname);
            alertManager.showTextWithData(content, 0x7fffffffL, 1009, 1, name);

        } else if (command == CommandSet.resendPendingCommand || command == CommandSet.pingCommand) {
            // The account submenu's Ping (text 519) asks the server for the lists and presence again.

            // requestCount is raised after each resend request is sent.
            currentAccount.resendRequested = true;
            currentAccount.requestText = "";
            messageSender.resendRequest(currentAccount);
            currentAccount.requestCount++;
        } else if (command == CommandSet.resendSentCommand) {

            currentAccount.resendRequested = true;
            currentAccount.requestText = "";

            // The conversation id is the name at the list cursor, not at getSelectedIndex.
            String convId = contactStore.getName(chatList.selectedIndex);
            messageSender.resendRequest(currentAccount, convId);
            currentAccount.requestCount++;
        } else if (command == CommandSet.acceptCommand || command == CommandSet.approveCommand) {
            // A String row is a pending request. Its queued message is discarded, the row leaves
            // the pending group, and the map is set to null once empty, so null means nothing is
            // pending.
            if (customElement instanceof String) {
                if (currentAccount.pendingMessages != null) {

                    String convKey = stripTitlePrefix(name);

                    Message2 saveMsg = (Message2) currentAccount.pendingMessages
                            .get(convKey);
                    messageSender.discard(saveMsg);

                    contactStore.removeFromGroup(ContactGroups.pendingGroup, name);
                    currentAccount.pendingMessages.remove(convKey);
                    if (currentAccount.pendingMessages.size() < 1) {
                        currentAccount.pendingMessages = null;
                    }
                }
                return false;
            }
            // Accepting a contact row opens the chat and stamps acceptedAt. lookupEntry must find
            // the entry.
            onCommand(CommandSet.chatCommand, name);
            ContactEntry acceptResult;

            acceptResult = currentAccount
                    .getGroups(false).getEntry(name);
            acceptResult.timestamp = System
                    .currentTimeMillis();
            currentAccount.getPresence()
                    .changed = true;
        } else if (command == CommandSet.closeConversationCommand) {
            ChatTranscript contactHistory;

            contactHistory = activeSession.find(name);

            if (contactHistory == null)
                return false;

            activeSession.close(contactHistory);
            activeSession.remove(name);
            if (chatView != null)
                chatView.imageCache = null;

            chatList.selectedIndex = contactStore.items.size();
            if (chatList.firstVisibleRow > chatList.selectedIndex)
                chatList.firstVisibleRow = chatList.selectedIndex;
            chatList.refresh(false);
            // On ovi the closed conversation's entry must still exist, because its unread flag is
            // cleared.
            if (currentAccount.isProtocol("ovi")) {
                ContactGroups co = currentAccount
                        .getGroups(false);
                ContactEntry ce = co.getEntry(name);
                ce.hasUnread = false;
            }
        } else if (command == CommandSet.closeAllConversationsCommand) {

            activeSession.clear();
            chatList.selectedIndex = 0;
            chatList.firstVisibleRow = 0;
            chatList.arrowBar.reset();
            chatList.refresh(true);
            if (chatView != null)
                chatView.imageCache = null;
        } else if (command == CommandSet.contactInfoCommand || command == CommandSet.historyCommand) {
            // The contact submenu's entry labelled svc 60 (historyCommand) is the contact's details.

            // For an entry in a reserved group, the copy found by its path is shown instead when
            // one exists.
            if (entry != null) {
                ContactEntry altEntry;
                if (ContactGroups.isSystemGroup(entry.parent.name)
                        && (altEntry = contactStore.findEntry(entry.path)) != null) {
                    entry = altEntry;
                }
                Vector addrList = buildContactRow(entry);

                Vector mobileNumber = LinkStore.getInstance().getEntryAttributes(name);
                /**
                 * Close the other open alertbox before showing this alertbox
                 */
                if (commandMenu != null)
                    commandMenu.dismiss();

                // placeholder request for the contact while its details are fetched
                currentAccount.requestText = "";
                Message2 temporaryMsg = createRequest(1042);
                temporaryMsg.setRecipients((Vector) null, name);
                temporaryMsg.temporary = true;
                messageSender.send(temporaryMsg);

                showContactDetails(entry, addrList, mobileNumber);
            }

        } else if (command == CommandSet.nicknameFormCommand) {
            buildNicknameForm();
        } else if (command == CommandSet.accountFormCommand) {
            buildAccountForm();
        } else if (command == CommandSet.renameCommand) {
            showProfileScreen();
        } else if (command == CommandSet.profileCommand) {
            // The account submenu's profile entry (shown where <P>ENABLEMYPROFILE is set): my
            // profile, screen 1056.
            buildAvatarScreen();
        } else if (command == CommandSet.avatarCommand) {
            buildAvatarScreen();
        } else if (command == Resources.nextCommand) {

            // The main menu is rebuilt only when allowAutoSave is set. The navigator returns to
            // the root either way.
            if (allowAutoSave) {
                buildMainMenu();
            }
            navigator.clearToRoot();
        } else {
            /**
             * default case for custom status list on the main menu
             */
            if (currentAccount.smileyCodes == null || (!(currentAccount.protocol.equals("yah")
                    || currentAccount.protocol.equals("mys")
                    || currentAccount.protocol.equals("gta")))) {
                return true;
            }
            int commandMatched = 0;
            int statusCode;

            // The loop only records whether some label matches column 0. The row used below comes
            // from the alert box selection, not from this loop.
            for (int i = 0; i < currentAccount.smileyCodes.length; i++) {
                if (command.getLabel().equals(currentAccount.smileyCodes[i][0])) {
                    commandMatched = 1;
                }
            }
            if (commandMatched == 0) {
                return true;
            }

            // commandMenu must be non-null. The selection minus customStatusOffset must be a valid
            // row of customStatuses.
            int index2 = commandMenu.subSelectedIndex
                    - currentAccount.customStatusOffset;

            // Column 1 must hold a decimal integer, or parseInt throws NumberFormatException.
            statusCode = Integer
                    .parseInt(currentAccount.smileyCodes[index2][1]);
            Message2 statusMsg;

            statusMsg = messageSender.buildStatusMessage(statusCode, currentAccount);
            statusMsg.setText(currentAccount.smileyCodes[index2][0], false);

            currentAccount.statusMessage =
                    currentAccount.smileyCodes[index2][0];
            messageSender.send(statusMsg);

            currentAccount.setStatusCode((byte) statusCode);
            showOffline = true;

            // the chosen status moves to the front of the list
            String[][] status = currentAccount.smileyCodes;
            currentAccount.smileyCodes = null;
            // The new array has CommandSet.padding rows. With padding 5, rows A B C D E and index2
            // 2, the result is C A B D E. Row 0 is C, rows 1-2 copy A B, and rows 3-4 copy D E, a
            // length of 5 - 2 - 1 = 2. The old array must not be longer than padding. Rows moved
            // by arraycopy are shared with the old array, not copied.
            currentAccount.smileyCodes = new String[CommandSet.padding][2];

            currentAccount.smileyCodes[0][0] = status[index2][0];
            currentAccount.smileyCodes[0][1] = status[index2][1];
            System
                    .arraycopy(status, 0,
                            currentAccount.smileyCodes, 1, index2);
            if (index2 + 1 < CommandSet.padding) {
                System.arraycopy(status, index2 + 1,
                        currentAccount.smileyCodes,
                        index2 + 1, status.length - index2 - 1);
            }
            return false;
        }

        return false;
    }

    /**
     * Add contact. add and addAnother validate and send, and clear wipes the fields. This form's
     * own back command returns false. Any other command releases the form and returns true.
     */
    private boolean handleAddCommand(Command command) {
        if (command == CommandSet.addCommand || command == CommandSet.addAnotherCommand) {

            String convId = null;
            // gta always uses the account's default group. A reserved group name is also replaced
            // by the default group below.
            String containerName = addressItem != null ? addressItem.getText() : defaultField.getValue();
            if (currentAccount.isProtocol("gta")) {
                containerName = currentAccount.defaultGroup;
            }
            // The id is lowercased and trimmed. The alias falls back to that id when there is no
            // alias field.
            convId = customInput.getText().toLowerCase();
            String finalConvId = convId.trim();
            String alias = finalConvId;
            if (aliasInput != null) {
                alias = aliasInput.getText();
            }
            boolean canProceed = true;
            // Each failed check shows alert 346 on its own, so one bad input can raise the alert
            // more than once.
            if (ContactGroups.isSystemGroup(containerName)) {
                containerName = currentAccount.defaultGroup;
            }
            if (Utils.isEmpty(finalConvId)) {
                canProceed = false;
                alertManager.showText(stringTable.getValue(346), 0x7fffffffL, 200);
            }

            if (!currentAccount.hasSingleGroup()) {
                if (Utils.isEmpty(containerName)
                        || Utils.isEmpty(containerName.trim())) {
                    canProceed = false;
                    alertManager.showText(stringTable
                            .getValue(346), 0x7fffffffL,
                            200);
                }
            } else {
                // On a single-group account the typed group is ignored. The first known group is
                // used, or the default group when none is known.
                Vector v_1 = contactStore.getNames();
                if (v_1 != null && v_1.size() != 0) {
                    containerName = (String) v_1.elementAt(0);
                } else {
                    containerName = currentAccount.defaultGroup;
                }
            }
            if ((currentAccount.isProtocol("gta")
                    || (currentAccount.isProtocol("ovi"))
                    || (currentAccount.isProtocol("msn")))
                    && ((finalConvId.indexOf("@") <= 0) || (finalConvId
                    .indexOf("@") == finalConvId.length() - 1))) {
                canProceed = false;
                alertManager.showText(stringTable
                        .getValue(346), 0x7fffffffL, 200);

            }
            if (canProceed == true) {

                String requestedEntry = finalConvId;
                if (currentAccount.isProtocol("msn")) {
                    requestedEntry = appendDomainIfMissing(finalConvId);
                }
                String shownEntry = requestedEntry;
                // Duplicates are matched by group and by the id as sent, which on msn has the
                // domain appended. The alert shows string 88 with that id.
                if (contactStore.findEntry(containerName, requestedEntry) != null) {
                    String msgFormat = getLocalizedString(88, currentAccount);
                    String msg = ResourceLoader.replaceAll(msgFormat, "%U", shownEntry);
                    alertManager.showText(msg, 0x7fffffffL, 200);
                } else {
                    // A missing group on a multi-group account is created first, so its request is
                    // sent before the add request.
                    if (contactStore.getGroup(containerName) == null
                            && !currentAccount.hasSingleGroup()) {
                        Message2 tempMsg = createRequest(1032);
                        tempMsg.setGroup(containerName, containerName);
                        messageSender.send(tempMsg);
                        currentAccount.requestCount++;
                    }

                    // The form is left and released before the add request is sent. gta keeps
                    // customInput.
                    navigator.goBack();
                    disposeAlertBox();

                    if (!(currentAccount.isProtocol("gta"))) {
                        addressItem = null;
                    }
                    customInput = null;
                    if (backScreen != null) {
                        backScreen = null;
                    }

                    Message2 addEntryMsg;

                    // On mys an id containing '@' sends only request 299. The local store is not
                    // updated and no contact is set.
                    if (currentAccount.isProtocol("mys")
                            && finalConvId.indexOf("@") > 0) {
                        addEntryMsg = createRequest(299);
                    } else {
                        contactStore
                                .addEntry(containerName, requestedEntry, alias, 0);
                        currentAccount.getGroups(true);
                        addEntryMsg = createRequest(1046);
                        addEntryMsg.setContact(containerName, alias, requestedEntry, (byte) 2);
                    }
                    messageSender.send(addEntryMsg);
                    currentAccount.requestCount++;
                }
            }
            return false;
        } else if (command == Resources.clearCommand) {
            backScreen.clearFields();
            return false;
        } else if (command == backScreen.backCommand) {
            return false;
        } else {
            disposeAlertBox();
            if (!(currentAccount.isProtocol("gta"))) {
                addressItem = null;
            }
            customInput = null;
            if (backScreen != null) {
                backScreen = null;
            }
        }
        return true;
    }

    /**
     * Alias form. ok sends the current status again carrying the new name, and a blank alias falls
     * back to loginName. Any command then closes the form, and this always returns false.
     */
    private boolean handleNameCommand(Command command) {
        if (command == Resources.okCommand) {
            Message2 menu = messageSender
                    .buildStatusMessage(currentAccount.statusCode,
                            currentAccount);
            String alias = aliasInput.getText().trim();
            alias = Utils.isEmpty(alias) ? currentAccount.loginName : alias;
            menu.setName(alias);

            messageSender.send(menu);

            currentAccount.requestCount++;
        }

        navigator.goBack();

        loginForm = null;
        aliasInput = null;
        return false;
    }

    /**
     * Move form. ok requires the selected row to be a ContactEntry. A blank name falls back to its
     * contact id, and a task of type 7 is sent with the group named at that index. Any command
     * then closes the form, and this always returns false.
     */
    private boolean handleMoveCommand(Command command) {

        if (command == Resources.okCommand) {
            notifier.setDisplayName(stringTable
                    .getValue(651), currentAccount);
            int i = chatList.getSelectedIndex();
            String category = contactStore.getName(i);
            ContactEntry ce = (ContactEntry) contactStore.getItem(i);

            String category2 = statusField.getText().trim();
            if (Utils.isEmpty(category2)) {
                category2 = ce.getContactId();
            }
            Message2 accMsg;

            accMsg = MessengerService.createTaskOfType(
                    1046,
                    2, currentAccount);
            accMsg.setContact(category, category2, ce
                    .getContactId(), (byte) 7);
            messageSender.send(accMsg);

            currentAccount.requestCount++;
            // The list shows the new name at once (the server's list now holds it as the nickname).
            ce.title = category2;
            contactStore.refresh();
        }
        navigator.goBack();
        aboutForm = null;
        statusField = null;
        return false;
    }


    private boolean saveStatus(Command command)
    {
        if(command == Resources.saveCommand)
        {
            byte byte0 = currentAccount.statusCode;
            if(currentAccount.isProtocol("yah") || currentAccount.isProtocol("mys") || currentAccount.isProtocol("gta"))
            {
                // For these three protocols the checkbox replaces the current code: 11 when
                // checked, 9 when not.
                if(busyItem.checked)
                    byte0 = 11;
                else
                    byte0 = 9;
                if(statusField.getText().trim().length() > 0)
                {
                    String as[][] = currentAccount.smileyCodes;
                    boolean flag = true;
                    int i;
                    for(i = 0; i < as.length; i++)
                        if(statusField.getText().trim().equals(as[i][0]) && (byte0 + "").equals(as[i][1]))
                        {
                            Message2 message2 = messageSender.buildStatusMessage(byte0, currentAccount);
                            message2.setText(currentAccount.smileyCodes[i][0], false);
                            currentAccount.statusMessage = currentAccount.smileyCodes[i][0];
                            messageSender.sendAndWait(message2);
                            currentAccount.setStatusCode(byte0);
                            showOffline = true;
                            // move the matching entry to the top of the recent list
                            String as1[][] = currentAccount.smileyCodes;
                            currentAccount.smileyCodes = (String[][])null;
                            // A new String[n][2] has rows whose cells start out null. The equals
                            // test above is called on the typed text, so a null cell just fails to
                            // match.
                            currentAccount.smileyCodes = new String[CommandSet.padding][2];
                            currentAccount.smileyCodes[0][0] = as1[i][0];
                            currentAccount.smileyCodes[0][1] = as1[i][1];
                            // Rebuilds the recent list with the chosen entry first and the rest in
                            // their old order. For example, [A,B,C,D] with a match at i=2 becomes
                            // [C,A,B,D]. Entries before i shift down one place, and entries after
                            // i keep their index.
                            System.arraycopy(as1, 0, currentAccount.smileyCodes, 1, i);
                            if(i + 1 < CommandSet.padding)
                                System.arraycopy(as1, i + 1, currentAccount.smileyCodes, i + 1, as1.length - i - 1);
                            flag = false;
                        }
    
                    if(flag == true)
                    {
                        currentAccount.smileyCodes = (String[][])null;
                        currentAccount.smileyCodes = new String[CommandSet.padding][2];
                        currentAccount.smileyCodes[0][0] = statusField.getText().trim();
                        currentAccount.smileyCodes[0][1] = byte0 + "";
                        // An unmatched text is put first and every older entry moves down one.
                        // When the list already holds CommandSet.padding entries, the last one
                        // drops off. For example, with padding 5, [A,B,C,D,E] becomes [N,A,B,C,D].
                        if(as.length < CommandSet.padding)
                            System.arraycopy(as, 0, currentAccount.smileyCodes, 1, as.length);
                        else
                            System.arraycopy(as, 0, currentAccount.smileyCodes, 1, CommandSet.padding - 1);
                    }
                }
            }
            // This send runs on every OK, whatever the protocol. For protocols other than yah, mys
            // and gta, byte0 is still the account's current code, so only the text changes.
            currentAccount.setStatusCode(byte0);
            Message2 message2 = messageSender.buildStatusMessage(byte0, currentAccount);
            message2.setText(statusField.getText().trim(), false);
            currentAccount.statusMessage = statusField.getText().trim();
            messageSender.sendAndWait(message2);
        }
        // Pops the status screen, and also the chat list beneath it if one is there. Nothing is
        // popped when another screen is on top.
        if(navigator.currentTarget == statusForm)
        {
            navigator.popScreen();
            if(navigator.currentTarget == resultList)
                navigator.popScreen();
        }
        // The references are dropped on every path, so the status screen and its fields are built
        // anew the next time.
        statusForm = null;
        statusField = null;
        busyItem = null;
        return false;
    }

    private boolean onArchiveCommand(Command command)
    {
        if(command == CommandSet.saveCommand)
        {
            String s = null;
            if(dialog != null)
                s = dialog.getText().trim();
            // When there is no dialog, s stays null and goes to the same empty-name check.
            if(Utils.isEmpty(s))
            {
                alertManager.showTextWithData(stringTable.getString(398), 3000L, 200, 0);
                return false;
            }
            // The index is reloaded before the name check, so both the duplicate test and the
            // refocus below see the archives as they are now.
            reloadArchiveIndex(true);
            // Saves without asking when a replacement is already confirmed or no archives exist
            // yet.
            if(closing2 || archiveEntries == null || !(archiveEntries.length > 0))
            {
                boolean flag = true;
                if((flag = saveConversationArchive()) == true)
                {
                    if(archiveLoaded)
                    {
                        navigator.popScreen();
                        archiveList.clearAll();
                        openContactList();
                        // After saving a loaded archive, the list is rebuilt and focus moves to
                        // the entry with the saved name. The last matching index wins, and focus
                        // falls back to 0 when none matches.
                        int j = 0;
                        for(int k = 0; k < archiveEntries.length; k++)
                            if(s.trim().equals(archiveEntries[k][0].trim()))
                                j = k;
    
                        ((BaseCanvas)archiveList).selectedIndex = j;
                        archiveLoaded = false;
                        alertManager.showText(stringTable.getString(447), 4000L, 200);
                    } else
                    {
                        alertManager.showText(stringTable.getString(395), 4000L, 200);
                        alertManager.musicActive = true;
                    }
                } else
                {
                    alertManager.showText(stringTable.getString(366), 4000L, 200);
                }
                return false;
            }
            int i = 0;
            int l = 0;
            // Finds the first archive whose trimmed name equals the typed one. Its index is kept
            // in lastIndex for the replace confirmation.
            do
            {
                if(l >= archiveEntries.length)
                    break;
                if(s.trim().equals(archiveEntries[l][0].trim()))
                {
                    i = 1;
                    lastIndex = l;
                    break;
                }
                l++;
            } while(true);
            // an archive with this name exists: ask before replacing it
            if(i == 1)
            {
                alertManager.setCommands(CommandSet.replaceCommand, Resources.backCommand);
                // The largest int is given as the display time here, against 3000 or 4000 for the
                // plain notices. The dialog id 1057 carries the answer.
                alertManager.showTextWithData(stringTable.getString(557), 0x7fffffffL, 1057, 1, null);
                return false;
            }
            boolean flag1 = true;
            if((flag1 = saveConversationArchive()) == true)
            {
                if(archiveLoaded)
                {
                    navigator.popScreen();
                    archiveList.clearAll();
                    openContactList();
                    int i1 = 0;
                    for(int j1 = 0; j1 < archiveEntries.length; j1++)
                        if(s.trim().equals(archiveEntries[j1][0].trim()))
                            i1 = j1;
    
                    ((BaseCanvas)archiveList).selectedIndex = i1;
                    archiveLoaded = false;
                    alertManager.showText(stringTable.getString(447), 4000L, 200);
                } else
                {
                    alertManager.showText(stringTable.getString(395), 4000L, 200);
                    alertManager.musicActive = true;
                }
            } else
            {
                alertManager.showText(stringTable.getString(366), 4000L, 200);
            }
        } else
        {
            // Any command other than confirm closes the dialog and drops it, so the next save
            // builds a fresh one.
            navigator.popScreen();
            alertForm.close();
            alertForm = null;
        }
        return false;
    }

    private boolean reloadScreen()
    {
        refreshHeader();
        return true;
    }

    /**
     * Rename opens the selected archive's column-1 value, and delete and edit use column 0. All
     * three rely on the list order matching archiveEntries.
     */
    private boolean onListCommand(Command command)
    {
        if(command == CommandSet.archiveCommand)
        {
            openContact(archiveEntries[archiveList.getSelectedIndex()][1]);
        } else
        {
            String s;
            if(command == CommandSet.deleteCommand)
            {
                s = archiveEntries[archiveList.getSelectedIndex()][0];
                alertManager.showTextWithData(ResourceLoader.replace(stringTable.getString(547), "%U", s), 0x7fffffffL, 1030, 1, null);
            } else
            {
                if(command != CommandSet.renameCommand)
                {
                    currentAccount.openList = null;
                    archiveList.clearAll();
                    return true;
                }
                // archiveLoaded marks an edit, so saving later refocuses the list on the saved
                // entry.
                archiveLoaded = true;
                showChatForm(archiveEntries[archiveList.getSelectedIndex()][0], false);
            }
        }
        return false;
    }

    /**
     * Removes every space and dash, then trims what is left at the ends. For example, "12 34-56"
     * gives "123456".
     */
    private static String stripSpacesAndDashes(String s)
    {
        char ac[] = {
            ' ', '-'
        };
        boolean flag = false;
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
        {
            for(int j = 0; j < ac.length; j++)
                if(s.charAt(i) == ac[j])
                    flag = true;
    
            if(!flag)
                stringbuffer.append(s.charAt(i));
            flag = false;
        }
        return stringbuffer.toString().trim();
    }

    private boolean handleOk(Command command)
    {
        // The title is read before any command is checked, so every command here needs
        // connection.details to be set.
        String s = activeSession.current.title;
        if(command == CommandSet.callCommand)
        {
            // Builds a tel: URI from the selected number (the link command's label, set by
            // ConversationItem) with spaces and dashes removed. If platformRequest throws, the
            // exception is swallowed and nothing is shown.
            String s1 = "tel:";
            String s2 = CommandSet.linkCommand.label;
            String s3 = "";
            s3 = stripSpacesAndDashes(s2);
            s1 = s1 + s3;
            try
            {
                App.getMidlet().platformRequest(s1);
            }
            catch(Exception _ex) { }
        } else
        if(command == CommandSet.lowerCommand)
        {
            String s4 = CommandSet.linkCommand.label.toLowerCase();
            openUrl(s4);
        } else
        if(command == CommandSet.reloadCommand)
        {
            refreshList();
        } else
        //Initiate the chat with selected Contact
        // (also the chat's Save, saveCommand, offered once the transcript has new lines: the
        // archive name form 1034)
        if(command == CommandSet.chatCommand || command == CommandSet.saveCommand)
        {
            archiveLoaded = false;
            ContactEntry contact = null;
            if((contact = contactStore.findGroup(s)) == null)
                contact = contactStore.createGroup(s);
            showChatForm(contact.getName(), true);

        } else
        if(command == CommandSet.statusCommand)
        {
            // A null status text becomes "" before sending, so the status message never goes out
            // as null.
            if(currentAccount.statusMessage == null)
                currentAccount.statusMessage = "";
            messageSender.sendStatus(12, currentAccount);
        } else
        if(command == CommandSet.busyCommand)
        {
            if(currentAccount.statusMessage == null)
                currentAccount.statusMessage = "";
            messageSender.sendStatus(10, currentAccount);
        } else
        if(command == CommandSet.awayCommand)
        {
            currentAccount.setStatusCode((byte)11);
            showOffline = true;
            Message2 message22 = messageSender.buildStatusMessage((byte)11, currentAccount);
            if(currentAccount.isProtocol("yah") || currentAccount.isProtocol("gta"))
                message22.setText("", false);
            if(currentAccount.statusMessage == null)
                currentAccount.statusMessage = "";
            message22.setText(currentAccount.statusMessage, false);
            messageSender.sendAndWait(message22);
        } else
        if(command == CommandSet.idleCommand)
        {
            currentAccount.setStatusCode((byte)9);
            showOffline = true;
            Message2 message23 = messageSender.buildStatusMessage((byte)9, currentAccount);
            if(currentAccount.isProtocol("yah") || currentAccount.isProtocol("gta"))
                message23.setText("", false);
            if(currentAccount.statusMessage == null)
                currentAccount.statusMessage = "";
            message23.setText(currentAccount.statusMessage, false);
            messageSender.sendAndWait(message23);
        } else
        if(command == CommandSet.offlineCommand)
        {
            if(currentAccount.statusMessage == null)
                currentAccount.statusMessage = "";
            messageSender.sendStatus((byte)9, currentAccount);
        } else
        if(command == CommandSet.clearCommand)
        {
            clearInput();
        } else
        if(command == Resources.nextCommand)
        {
            // The draft is stored before the view is reset, so the typed text survives leaving the
            // chat.
            ChatTranscript details = activeSession.current;
            details.hint = inputField.getString();
            chatView.reset();
            // drop the conversations that are in state 0
            Enumeration enumeration = activeSession.getConversationKeys();
            while(enumeration.hasMoreElements())
            {
                String key = (String)enumeration.nextElement();
                ChatTranscript chat;
                if((chat = activeSession.getConversation(key)).getEntryCount() == 0)
                    activeSession.removeConversation(chat.title);
            }
            if(!contactStore.saved)
                contactStore.save();
            currentAccount.refresh(true);
            avatarAlert = null;
            active = false;
            navigator.popScreen();
            selectAccount(currentAccount);
            chatList.refresh();
            // details is cleared last, after selectAccount and contactsView.refresh have run.
            activeSession.current = null;
        } else
        if(command == CommandSet.loadHistoryCommand)
        {
            String groupName = contactStore.getGroupName(s);
            ContactEntry contact1;
            if((contact1 = contactStore.findContact(groupName, s)) == null)
                contact1 = contactStore.createGroup(s);
            if(contact1 != null)
            {
                Vector vector = buildRecipients(contact1);
                Vector vector1 = LinkStore.getInstance().getEntryAttributes(contact1.path);
                // Any running history load is cancelled before a new request starts, so two loads
                // never fill the same view.
                if(historyLoader != null)
                    historyLoader.cancel();
                currentAccount.filterText = "";
                // Request 1042 is marked as expecting a reply and sent with sendAndWait before the
                // history screen opens.
                Message2 message21 = createRequest(1042);
                message21.setRecipients((Vector)null, contact1.path);
                message21.expectsReply = true;
                messageSender.sendAndWait(message21);
                showHistory(contact1, vector, vector1);
            }
        } else
        if(command == CommandSet.messageCommand)
        {
            storeValue(s, (String)null);
        } else
        //Sends the typed text to the chat contact
        if(command == CommandSet.sendCommand)
        {
            String contactName1 = inputField.getString();
            ChatTranscript details = activeSession.current;
            // The field is cleared before the empty check, so an empty send only shows the notice
            // and the field stays empty.
            inputField.setString("");
            if(contactName1.length() == 0)
                alertManager.showText(stringTable.getString(362), 3000L, 1014);
            else
            {
                activeSession.sendLeave(contactName1);
                int size = chatView.chat.entries.size();
                // When the chat already has entries and auto-scroll is on, the chat's menu gains
                // chatCommand, which opens the archive's name form 1034: it reads Save conversation.
                CommandSet.chatCommand.setLabel(stringTable.getString(670));
                if(size > 0 && currentAccount.autoScroll)
                    ConversationItem.dispatchCommand(null, CommandSet.chatCommand);
                chatView.requestRepaint();
                String contactName2 = currentAccount.userId;
                messageSender.sendMessage(contactName1, contactName2, details.title, currentAccount, false);
            }
        } else
        if(command == CommandSet.emoticonCommand) // the chat form's emoticon entry (ConversationItem)
            showAvatar();
        else
        if(command == CommandSet.avatarCommand)
            showAvatar();
        else
        // The chat's Close: historyCommand, and backCommand, which ConversationItem rebuilds.
        if(command == CommandSet.historyCommand || command == CommandSet.backCommand)
            displayMessage(s, currentAccount);
        else
        // The chat's Block entry (svc 62), which ConversationItem builds as directReplyCommand.
        if(command == CommandSet.msnCommand || command == CommandSet.directReplyCommand)
        {
            boolean flag6 = true;
            // On msn, no confirmation appears when the selected title equals the account's own id
            // with its domain appended.
            if(currentAccount.isProtocol("msn"))
            {
                String contactName3 = null;
                if((contactName3 = appendDomainIfMissing(currentAccount.userId)).equals(s))
                    flag6 = false;
            }
            if(flag6 == true)
            {
                String s12 = currentAccount.getConnection().current.currentText;
                alertManager.resetColors();
                // Dialog 1008 carries the selected title s as its data, so the answer knows which
                // contact it is for.
                alertManager.showTextWithData(ResourceLoader.replace(getLocalizedString(41, currentAccount), "%U", s12), 0x7fffffffL, 1008, 1, s);
            }
        } else
        // The chat's Unblock entry (svc 42), which ConversationItem builds as replyCommand.
        if(command == CommandSet.removeCommand || command == CommandSet.replyCommand)
        {
            alertManager.resetColors();
            String s5 = currentAccount.getConnection().current.currentText;
            alertManager.showTextWithData(ResourceLoader.replace(stringTable.getString(562), "%U", s5), 0x7fffffffL, 1009, 1, s);
        } else
        if(command == CommandSet.hideCommand)
        {
            chatView.needsRedraw = false;
            setVisibleFlag(chatView.needsRedraw);
        } else
        if(command == CommandSet.showCommand)
        {
            chatView.needsRedraw = true;
            setVisibleFlag(chatView.needsRedraw);
        } else
        if(command == Resources.declineCommand || command == CommandSet.cancelCommand || command == CommandSet.closeCommand)
        {
            sendImage();
        } else
        if(command == CommandSet.archiveCommand)
        {
            chatView.chat.wasModified = false;
            String s6 = activeSession.current.title;
            Message2 message25 = messageSender.getPending(s6);
            if(message25 != null)
            {
                if(message25.payload != null)
                {
                    Message2 message26 = createRequest(263);
                    message26.setPayload(s6, message25.payload);
                    messageSender.sendAndWait(message26);
                }
                messageSender.removePending(s6);
            }
        } else
        if(command == CommandSet.menuCommand)
        {
            showPhotoMenu();
            lastCommand = CommandSet.menuCommand;
        } else
        if(command == CommandSet.hoursCommand)
        {
            setMuted(true);
            lastCommand = CommandSet.hoursCommand;
        } else
        if(command == CommandSet.settingsCommand)
        {
            showPhotoMenu();
            lastCommand = CommandSet.settingsCommand;
        } else
        if(command == CommandSet.colorCommand)
        {
            // Cancels the pending message, sends any queued transfer bytes as message 263, then
            // removes the transfer and marks the chat read, in that order.
            String s8 = currentAccount.getConnection().current.title;
            messageService.cancelPendingMessage(s8);
            byte bytes[] = (byte[])messageSender.pendingTransfers.get(s8);
            if(bytes != null)
            {
                Message2 message27 = createRequest(263);
                message27.setPayload(s8, bytes);
                messageSender.sendAndWait(message27);
            }
            messageSender.pendingTransfers.remove(s8);
            currentAccount.getConnection().current.highlightEnabled = false;
            MessageDispatcher.markChatRead(s8, currentAccount);
            messageSender.detachChat(currentAccount.getConnection().current);
        } else
        {
            // Every command not handled above ends here and returns true, whether or not its label
            // matched an account name.
            int i = 0;
            do
            {
                if(i >= AppContext2.accountNames.length)
                    break;
                if(command.getLabel().equals(AppContext2.accountNames[i]))
                {
                    String s9 = contactStore.getGroupName(s);
                    // Remembers the matched name in selectedLabel before the text input opens.
                    lastError = AppContext2.accountNames[i];
                    showTextInput(s9);
                    break;
                }
                i++;
            } while(true);
            return true;
        }
        return false;
    }

    private boolean onEmoticonCommand(Command command)
    {
        if(command == Resources.selectCommand)
        {
            // Select acts only while the picker is open. Otherwise it returns false and does
            // nothing.
            if(!busy2)
            {
                return false;
            } else
            {
                smileyGrid.getSelectedIndex();
                busy2 = false;
                navigator.popScreen();
                // The caret is read after the picker is popped, and the code for the chosen cell
                // is inserted at that position.
                caretPosition = inputField.getCaretPosition();
                inputField.insert(currentAccount.protocolNames[smileyGrid.getSelectedIndex()], caretPosition);
                return false;
            }
        }
        if(command == Resources.nextCommand)
        {
            busy2 = false;
            return true;
        } else
        {
            return true;
        }
    }

    private boolean onComposeCommand(Command command)
    {
        // Text is sent only when the command is one of the two send commands and the message box
        // is the current screen. Any other case goes to the branches below.
        if((command != CommandSet.sendCommand && command != CommandSet.altSendCommand) || navigator.currentTarget != messageBox)
        {
            if(command == Resources.nextCommand)
            {
                lastError = "";
                CommandSet.sendCommand.setLabel(getLocalizedString(48, currentAccount));
                ChatTranscript details = activeSession.current;
                // A conversation still in state 0 is removed, and two screens are popped instead
                // of one.
                if(details.getEntryCount() == 0)
                {
                    navigator.popScreen();
                    activeSession.removeConversation(details.title);
                    navigator.popScreen();
                    notifier.setDisplayName(null, currentAccount);
                    chatView.reset();
                } else
                {
                    navigator.popScreen();
                }
            } else
            if(command == CommandSet.avatarCommand)
            {
                caretPosition = messageBox.getCaretPosition();
                showAvatar();
            } else
            if(command == CommandSet.hideCommand)
            {
                setVisibleFlag(chatView.needsRedraw);
            } else
            {
                return true;
            }
        } else
        {
            String s = messageBox.getString();
            messageBox.setString("");
            navigator.popScreen();
            sendTextMessage(s);
            // The send label is reset after sending, undoing any label change made while
            // composing.
            CommandSet.sendCommand.setLabel(getLocalizedString(48, currentAccount));
        }
        return false;
    }

    private boolean onCaptureCommand(Command command)
    {
        if(command == CommandSet.okCommand)
        {
            showImage(null, null, CommandSet.selectImageCommand);
            return false;
        }
        if(command == Resources.nextCommand)
        {
            navigator.popScreen();
            searchScreen.releaseSnapshot();
            searchScreen = null;
        }
        return false;
    }

    private boolean onPasswordCommand(Command command)
    {
        if(command == CommandSet.okCommand)
        {
            showImageData((byte[])null, (String)null);
            return false;
        }
        if(command == Resources.nextCommand)
        {
            navigator.popScreen();
            avatarAlert.releaseSnapshot();
            avatarAlert = null;
            return false;
        } else
        {
            return true;
        }
    }


    private boolean onColorCommand(Command command)
    {
        if(command == Resources.nextCommand)
        {
            navigator.popScreen();
            if(pendingPhotoView != null)
                pendingPhotoView = null;
            return false;
        } else
        {
            return false;
        }
    }

    private boolean handleCancel(Command command)
    {
        if(command == CommandSet.chooseCommand || command == CommandSet.settingsCommand)
        {
            showAvatarPicker();
            return false;
        }
        if(command == CommandSet.selectImageCommand)
        {
            // The picked image is tiled to a square and encoded as BMP for the avatar. If encoding
            // fails, the raw bytes are used instead.
            Image image = Image.createImage(avatarBytes, 0, avatarBytes.length);
            Image image2 = Utils.tileToSquare(image);
            try
            {
                avatarData = Utils.encodeBmp(image2);
            }
            catch(IOException _ex)
            {
                avatarData = avatarBytes;
            }
            decodeImage(avatarBytes);
            cachedBytes = avatarBytes;
            // The file name falls back in two steps: first to the default name, then to the
            // capture screen's name, then to the default again if that name is empty.
            String fileName = AppContext2.defaultImageName;
            if(searchScreen != null)
                fileName = searchScreen.fileName;
            if(Utils.isEmpty(fileName))
                fileName = AppContext2.defaultImageName;
            imageTitle = storeValueOrEncode(fileName);
            cachedImage = Image.createImage(avatarBytes, 0, avatarBytes.length);
            // Only the width is checked against the limit from resource 245, read in base 10. A
            // wider image is scaled to a square of that size.
            int i = stringTable.getIntWithRadix(245, 10);
            if(cachedImage.getWidth() > i)
                cachedImage = Utils.scaleImage(cachedImage, i, i);
            avatarGallery.setImage(cachedImage);
            navigator.navigateTo(backForm);
            if(searchScreen != null)
                searchScreen = null;
            if(galleryList != null)
                closeGallery();
            avatarLoaded = true;
            return false;
        }
        if(command == Resources.nextCommand)
        {
            // Back depends on what is on top: the gallery is just popped, the capture screen also
            // restores the account's image, and anything else returns to the main form.
            if(navigator.topScreen() == galleryList)
            {
                navigator.popScreen();
            } else
            if(searchScreen != null && navigator.topScreen() == searchScreen)
            {
                cachedImage = null;
                cachedBytes = null;
                avatarGallery.setImage(currentAccount.cachedImage);
                navigator.popScreen();
                if(imageForm != null)
                {
                    imageForm.reset();
                    imageForm = null;
                }
                return false;
            } else
            {
                navigator.navigateTo(mainForm);
            }
            if(avatarAlert != null)
            {
                avatarAlert.discardSnapshot();
                closeAvatarPicker();
            }
            return false;
        } else
        {
            return true;
        }
    }

    private boolean onImageListCommand(Command command)
    {
        if(command == CommandSet.chooseCommand)
        {
            if(avatarImages.size() > 0)
            {
                String s = (String)imageLabels.elementAt(galleryList.getSelectedIndex());
                currentImageName = s;
                try
                {
                    // An Exception is swallowed, so imageBytes keeps its earlier value. Any other
                    // Throwable shows notice 371 and stops.
                    avatarBytes = Utils.readFile(CommandSet.photosDir + s);
                }
                catch(Exception _ex) { }
                catch(Throwable _ex)
                {
                    alertManager.showText(stringTable.getString(371), 0x7fffffffL, 200);
                    return false;
                }
                if(galleryList != null)
                    closeGallery();
                showAvatarPicker();
            }
        } else
        if(command == CommandSet.selectImageCommand)
        {
            try
            {
                // This path reads from the photos folder by label, while select below reads from
                // the matching entry in imageUrls. Both lists are indexed by the same selection.
                String s1 = (String)imageLabels.elementAt(galleryList.getSelectedIndex());
                avatarBytes = Utils.readFile(CommandSet.photosDir + s1);
            }
            catch(Exception _ex) { }
            catch(Throwable _ex)
            {
                alertManager.showText(stringTable.getString(371), 0x7fffffffL, 200);
                return false;
            }
            if(galleryList != null)
                closeGallery();
            cachedImage = Image.createImage(avatarBytes, 0, avatarBytes.length);
            try
            {
                avatarData = Utils.encodeBmp(Utils.tileToSquare(cachedImage));
            }
            catch(IOException _ex)
            {
                avatarData = avatarBytes;
            }
            decodeImage(avatarBytes);
            cachedBytes = avatarBytes;
            imageTitle = storeValueOrEncode(defaultImageName);
            int j = stringTable.getIntWithRadix(245, 10);
            if(cachedImage.getWidth() > j)
                cachedImage = Utils.scaleImage(cachedImage, j, j);
            avatarGallery.setImage(cachedImage);
            navigator.navigateTo(backForm);
            if(searchScreen != null)
                searchScreen = null;
            avatarLoaded = true;
        } else
        if(command == Resources.selectCommand || command == CommandSet.viewCommand) // the left soft key "View"
        {
            lastCommand = Resources.selectCommand;
            if(avatarImages.size() > 0)
            {
                String s3 = (String)imageLabels.elementAt(galleryList.getSelectedIndex());
                String s2 = (String)queueE.elementAt(galleryList.getSelectedIndex());
                try
                {
                    avatarBytes = Utils.readFile(s2);
                }
                catch(Exception _ex) { }
                catch(Throwable _ex)
                {
                    alertManager.showText(stringTable.getString(371), 0x7fffffffL, 200);
                    return false;
                }
                // The dirty flag decides which viewer opens the loaded bytes.
                if(dirty)
                    showImage(avatarBytes, s3, CommandSet.selectImageCommand);
                else
                    showImageData(avatarBytes, s3);
            }
        } else
        if(command == Resources.nextCommand)
        {
            // Restores the menu label on leaving the gallery, because other screens change it.
            CommandSet.menuCommand.setLabel(stringTable.getString(517));
            navigator.popScreen();
            if(galleryList != null)
                closeGallery();
        } else
        if(command == CommandSet.menuCommand)
        {
            showPhotoMenu();
            lastCommand = CommandSet.menuCommand;
        }
        return false;
    }

    private boolean handleRefresh(Command command)
    {
        if(command == Resources.nextCommand)
        {
            navigator.popScreen();
            pendingView = null;
            // The avatar screen reference is dropped before the gc request, so the image it held
            // can be reclaimed.
            System.gc();
            return false;
        }
        if(command == CommandSet.okCommand)
        {
            // The image bytes are taken from the avatar screen before setupScreens runs.
            cachedIcon = pendingView.imageData;
            setupScreens();
            return false;
        } else
        {
            return true;
        }
    }


    private boolean onUploadCommand(Command command)
    {
        if(command == CommandSet.closeCommand)
        {
            String s = avatarPanel.getText();
            if(s == null || s.length() <= 0)
            {
                alertManager.showText(stringTable.getString(346), 0x7fffffffL, 200);
                return false;
            }
            // Files are always saved with a .jpg suffix after the typed name.
            String s1 = avatarPanel.getText() + ".jpg";
            byte byte0 = Utils.writeFile(cachedIcon, CommandSet.photosDir + s1, false);
            String s2 = getLabel(byte0);
            if(s2 != null)
            {
                // Result 2 asks for confirmation with dialog 1063. Result 3 returns to the main
                // form with the file name put in place of %U. Any other result that has a label
                // only shows it.
                if(byte0 == 2)
                {
                    alertManager.setCommands(CommandSet.saveCommand, Resources.backCommand);
                    alertManager.showTextWithData(s2, 0x7fffffffL, 1063, 1);
                } else
                {
                    if(byte0 == 3)
                    {
                        pendingView = null;
                        navigator.navigateTo(mainForm);
                        alertManager.showText(ResourceLoader.replace(s2, "%U", s1), 0x7fffffffL, 200);
                    } else
                    {
                        alertManager.showText(s2, 0x7fffffffL, 200);
                    }
                }
                // Only result 3, or a result with no label, goes on to release the login form.
                if(byte0 != 3)
                    return false;
            }
        } else
        if(command == Resources.backCommand)
            navigator.popScreen();
        releaseLoginForm();
        return false;
    }


    private boolean handleSettingsCommand(Command command) {
        int v = 0;
        String labelText;
        if (command == CommandSet.saveCommand) {
            int count = this.contacts.size();
            this.alertManager.clearCommands();
            labelText = this.stringTable.getValue(368);
            if (getEnabledCount() > 0) {
                Contact oviAccount;
                if ((oviAccount = this.findAccount("ovi")) != null) {
                    ignoreErrors = this.oviItem.checked;
                    oviAccount.saved = ignoreErrors;
                }

                soundEnabled = this.signatureItem.checked;
                vibrateEnabled = this.rosterItem.checked;
                int i;
                Contact account;
                // Only accounts whose server name is not "tspeed" take part below. Each one
                // overwrites v and labelText, so the last such account alone decides whether the
                // settings are persisted.
                for(i = 0; i < count; ++i) {
                    account = (Contact)this.contacts.elementAt(i);
                    if(account.serverName.equals("tspeed")) {}
                }

                for(i = 0; i < count; ++i) {
                    account = (Contact)this.contacts.elementAt(i);
                    if(!account.serverName.equals("tspeed")) {
                        account.editable = true;
                        if(isOnline(account) && this.storeOnlineFlag(account)) {
                            v = 1;
                            labelText = this.stringTable.getValue(454);
                        } else {
                            v = 0;
                            labelText = this.stringTable.getValue(368);
                        }
                    }
                }
            }

            // The flags are written to the string table, and the form is left, only when at least
            // one login account exists and the last checked account is online and its flag was
            // stored. Otherwise the form stays open.
            if(v != 0) {
                this.navigator.goBack();
                this.clearFormRefs();
                if(this.settingsScreen != null) {
                    this.settingsScreen = null;
                }

                this.stringTable.setKeyAt(315, ignoreErrors?"1":"0");
                this.stringTable.setKeyAt(32, soundEnabled?"1":"0");
                this.stringTable.setKeyAt(172, vibrateEnabled?"1":"0");
                this.stringTable.setText("AUTOHIDEDIS", autoConnect?"1":"0");
                this.stringTable.setText("TIPSEN", String.valueOf(lastKeyCode));
                this.stringTable.setKeyAt(59, fullScreen?"1":"0");
                this.stringTable.setText("imsi", imsi);
                this.stringTable.setText("imei", imei);
                this.stringTable.setText("deviceModel", deviceModel);
                this.alertManager.showAnimatedText(labelText, 2147483647L, 200, 0);
            }

            // The alert flag and the version notify setting are applied on every save, whether or
            // not the block above ran.
            this.needsRefresh = this.activeDialog.checked;
            if(this.needsRefresh) {
                // The property key is built from the upper-cased protocol, so protocol "msn" reads
                // "MSN_CLIENT_ID". The same value goes to both Settings fields.
                String clientId = ((MIDlet)this.messenger).getAppProperty(this.currentAccount.protocol.toUpperCase() + "_CLIENT_ID");
                Settings.localeTag = Settings.appTitle = clientId;
                this.stringTable.setText("_CLIENT_ID", Settings.appTitle);
            }

            this.stringTable.setText("NOTIFY_NEW_VERSION", this.needsRefresh?"1":"0");
            // What was written above goes to the updatedSettings store, so the next start reads it.
            this.stringTable.saveAll();
        } else if(command == Resources.clearCommand) {
            this.settingsScreen.clear();
        } else if(command == Resources.nextCommand) {
            if(this.settingsScreen.dirty) {
                this.alertManager.showAnimatedText(this.stringTable.getValue(552), 2147483647L, 1023, 1);
            } else {
                this.disposeAlertBox();
                this.navigator.goBack();
                if(this.settingsScreen != null) {
                    this.settingsScreen = null;
                }

                this.clearFormRefs();
            }
        }

        return false;
    }

    private boolean handleAddContactCommand(Command command) {
        String place;
        String textToAdd;
        if (command == CommandSet.addCommand || command == CommandSet.SUBMIT) {
            // The text is lower-cased before trimming, so the lookup and the comparisons below
            // ignore case.
            textToAdd = this.customInput.getText().toLowerCase();
            place = textToAdd.trim();
            ContactEntry lastTyped = this.contactStore.getEntry(place);
            // The text must be non-empty. For msn, ovi and gta it must also contain '@' after at
            // least one character and must not equal the user's own id with its domain added. For
            // example, "@x.com" is rejected because '@' is at index 0.
            if (!Utils.isEmpty(place) && (!this.currentAccount.isProtocol("msn") && !this.currentAccount.isProtocol("ovi") && !this.currentAccount.isProtocol("gta") || place.indexOf(64) > 0 && !this.appendDomainIfMissing(this.currentAccount.userId).equals(place))) {
                if (this.currentAccount.isProtocol("gta") && this.currentAccount.userId.equals(place)) {
                    textToAdd = getLocalizedString(93, this.currentAccount);
                    this.alertManager.showText(textToAdd, 2147483647L, 200);
                } else if (lastTyped != null && lastTyped.selected) {
                    textToAdd = getLocalizedString(92, this.currentAccount);
                    this.alertManager.showText(textToAdd, 2147483647L, 200);
                    lastError = null;
                } else {
                    // The form is left before the add command is dispatched with the trimmed
                    // address.
                    this.navigator.goBack();
                    this.onCommand(CommandSet.addContactCommand, place);
                    this.disposeAlertBox();

                    this.chatMenu = null;
                }
            } else {
                this.alertManager.showText(this.stringTable.getValue(346), 2147483647L, 200);
            }
        } else {
            if (command == Resources.clearCommand) {
                this.chatMenu.clear();
            } else if (command == CommandSet.cancelCommand) {
                return false;
            } else {
                this.disposeAlertBox();
                this.chatMenu = null;
                return true;
            }
        }

        // Reached only after add or clear, so the add label follows the current account (after a
        // Send it is the new chat's Add to contacts entry, as ConversationItem labels it).
        CommandSet.addContactCommand.setLabel(getLocalizedString(63, this.currentAccount));
        return false;
    }

    private boolean handleOptionsCommand(Command command) {
        if (command == Resources.okCommand) {
            this.optionsMenu.selectedIndex = 0;
            this.navigator.goBack();
        }

        // Always true. OK also resets the menu selection to the first item.
        return true;
    }

    private boolean handleSelectCommand(Command command) {
        if (command == Resources.selectCommand) {
            this.openHelpItem();
        } else {
            this.navigator.goBack();
            this.helpList = null;
        }

        return false;
    }

    private boolean handleCommandMenu(Command command) {
        if (command == Resources.nextCommand) {
            Resources.selectCommand.setLabel(this.stringTable.getValue(617));
            if (this.currentTarget == this.backTarget) {
                // The selected row of contactsList indexes accountList2, so the two must stay in
                // the same order.
                int selected = this.contactsList.getSelectedIndex();
                this.eventQueue = ((TitledText)this.queueE.elementAt(selected)).entries;
                Vector rows = this.buildContactRow(this.statusView);
                this.showContactEntries(this.statusView, rows, this.eventQueue);
            } else {
                this.navigator.pushTarget(this.chatList);
            }
            // The list is dropped after next in both branches.
            this.choiceList = null;
        } else if (command == CommandSet.actionCommand) {
            int selected = this.choiceList.getSelectedIndex();
            this.dialPhone(this.choiceList.getItemText(selected));
        }

        return false;
    }

    private boolean handleRenameCommand(Command command) {
        String alertText;
        if (command == Resources.nextCommand) {
            Resources.selectCommand.setLabel(this.stringTable.getValue(617));
            this.navigator.goBack();
            this.contactsList = null;
        } else if (command == CommandSet.linkCommand) {
            // An empty path is used when no account info is set.
            String path = this.statusView != null ? this.statusView.path : "";
            int selected = this.contactsList.getSelectedIndex();
            TitledText entry;
            String footer = (entry = (TitledText)this.queueE.elementAt(selected)).footer;
            this.eventQueue = entry.entries;
            this.lastLoginName = entry.getDisplayText();
            // An already linked footer only shows a message, with %0U as the name, %1U as the
            // existing label and %2U as the path. Nothing is stored in that case.
            if (LinkStore.getInstance().containsKey(footer)) {
                String linkedLabel = LinkStore.getInstance().getLabelFor(footer);

                alertText = this.stringTable.getValue(544);
                alertText = ResourceLoader.replaceAll(alertText, "%0U", this.lastLoginName);
                alertText = ResourceLoader.replaceAll(alertText, "%1U", linkedLabel);
                alertText = ResourceLoader.replaceAll(alertText, "%2U", path);
                this.alertManager.showAnimatedText(alertText, 2147483647L, 1036, 1);
            } else {
                Resources.selectCommand.setLabel(this.stringTable.getValue(617));
                // The new link is keyed by the account path.
                LinkStore.getInstance().put(path, entry);
                if (this.currentTarget == this.backTarget) {
                    Vector rows = this.buildContactRow(this.statusView);
                    this.showContactEntries(this.statusView, rows, this.eventQueue);
                } else {
                    this.navigator.pushTarget(this.currentTarget);
                }

                alertText = this.stringTable.getValue(442);
                alertText = ResourceLoader.replaceAll(alertText, "%U", this.lastLoginName);
                this.alertManager.showAnimatedText(alertText, 2147483647L, 1034, 0);
            }
        }

        return false;
    }

    private boolean handleStatusCommand(Command command) {
        if (command == Resources.selectCommand) {
            String status = null;
            if (this.resultList != null) {
                status = this.resultList.getSelectedValue();
            }

            // Values "1" to "7" map to status codes sent for the current account. Values "4", "5"
            // and "6" all send 13 and differ only in the presence stored locally.
            if (status == "1") {
                this.messageSender.sendStatus(9, this.currentAccount);
            } else if (status == "2") {
                this.messageSender.sendStatus(12, this.currentAccount);
                this.currentAccount.presence = CommandSet.awayStatus.label;
            } else if (status == "3") {
                this.messageSender.sendStatus(11, this.currentAccount);
            } else if (status == "4") {
                this.messageSender.sendStatus(13, this.currentAccount);
                this.currentAccount.presence = CommandSet.busyStatus.label;
            } else if (status == "5") {
                this.messageSender.sendStatus(13, this.currentAccount);
                this.currentAccount.presence = CommandSet.onPhoneStatus.label;
            } else if (status == "6") {
                this.messageSender.sendStatus(13, this.currentAccount);
                this.currentAccount.presence = CommandSet.lunchStatus.label;
            } else if (status == "7") {
                this.messageSender.sendStatus(10, this.currentAccount);
            } else if (status == "8") {
                this.buildNicknameForm();
                return false;
            }
        }

        // Every other command or value closes the list and drops it.
        this.navigator.goBack();
        this.resultList = null;
        return false;
    }

    private boolean handleSearchCommand(Command command) {
        if (command == CommandSet.saveCommand) {
            String targetAccount = this.inputBox.getString();

            try {
                // Blank or whitespace-only text keeps the box open and shows a message.
                if (targetAccount.trim().length() <= 0) {
                    this.alertManager.showText(this.stringTable.getValue(353), 2147483647L, 200);
                    return false;
                }

                this.navigator.goBack();
                this.alertManager.musicActive = false;
                this.alertManager.showText(this.stringTable.getValue(445), 2147483647L, 200);
                int index = 0;

                // The slot is found by matching lastError. If nothing matches, slot 0 is
                // overwritten.
                for(int i = 0; i < accountNames.length; ++i) {
                    if(accountNames[i].equals(lastError)) {
                        index = i;
                        break;
                    }
                }

                // Stored trimmed with newlines turned into spaces. The same text becomes the
                // command label and is saved under "QTJ_WVIM_LIST_QTEXT_" plus the slot, for
                // example "QTJ_WVIM_LIST_QTEXT_2".
                accountNames[index] = targetAccount.trim().replace('\n', ' ');
                lastError = null;
                CommandSet.quickTextCommands[index].setLabel(accountNames[index]);
                this.stringTable.putText("QTJ_WVIM_LIST_QTEXT_" + index, accountNames[index]);
                this.stringTable.saveAll();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String peerAddress = this.activeSession.current.title;
            String entryText = this.contactStore.resolveName(peerAddress);
            lastError = targetAccount;
            // A pending redraw flag is consumed here instead of showing the chat view and input.
            if (this.chatView.needsRedraw) {
                this.chatView.needsRedraw = false;
            } else {
                this.navigator.show(this.chatView);
                this.inputBox = null;
                this.showTextInput(entryText);
            }
        } else if (command == Resources.backCommand) {
            this.inputBox = null;
            // Back leaves lastError as an empty string rather than null.
            lastError = "";
            this.navigator.goBack();
        }

        return false;
    }

    private boolean handleInsertCommand(Command command) {
        // Commands are ignored unless the insert list is active. The flag is cleared first, so a
        // second command cannot insert twice.
        if (!this.busy2) {
            return false;
        } else {
            this.busy2 = false;
            this.navigator.goBack();
            if (command == Resources.selectCommand) {
                lastError = this.quickTextList.getSelectedText();
                if (this.chatView.needsRedraw) {
                    // From the chat's Edit quick texts (showCommand) the text goes into the
                    // quick-text editor (1026). Otherwise it is inserted at the current caret.
                    this.setMuted(lastError);
                } else {
                    this.caretPosition = this.inputField.getCaretPosition();
                    this.inputField.insert(lastError, this.caretPosition);
                }
            }

            this.quickTextList = null;
            Resources.selectCommand.setLabel(this.stringTable.getValue(617));
            return false;
        }
    }

    private boolean handleProfileCommand(Command command) {
        if (command == CommandSet.saveCommand) {
            Message2 message;
            // The extra profile fields are copied only for ovi accounts.
            if (this.currentAccount.isProtocol("ovi")) {
                this.currentAccount.partial = true;
                this.currentAccount.birthday = this.dialog.getText();
                this.currentAccount.location = this.greetingInput.getText();
                this.currentAccount.website = this.awayMessageInput.getText();
                this.currentAccount.bio = this.errorLog.getText();
                this.currentAccount.language = this.groupNameInput.getText();
                this.currentAccount.timezone = this.emailInput.getText();
            }

            (message = this.messageSender.buildStatusMessage(this.currentAccount.statusCode, this.currentAccount)).profileUpdate = true;
            String nickname = this.addressItem.getText().trim();
            message.setNickname(nickname, false);
            this.currentAccount.proxy = nickname;
            String displayName;
            // A blank display name falls back to the account's user id.
            if (Utils.isEmpty(displayName = this.avatarField.getText().trim())) {
                displayName = this.currentAccount.userId;
            }

            message.setDisplayName(displayName);
            // The avatar is sent and saved only when one was loaded and cached bytes exist. The
            // record name is the protocol followed by "myprofile", for example "ovimyprofile".
            if (this.avatarLoaded) {
                if (this.cachedBytes != null) {
                    message.setAvatar(this.avatarData, this.imageTitle);
                    this.currentAccount.keyMap = this.avatarBytes;
                    this.saveRecord(this.currentAccount.protocol + "myprofile", this.currentAccount.keyMap);
                    if (this.currentAccount.isProtocol("ovi")) {
                        Image avatar = Image.createImage(this.currentAccount.keyMap, 0, this.currentAccount.keyMap.length);
                        this.notifier.setAvatar(avatar);
                    }
                }
            } else {
                // Without a loaded avatar, the default image is shown again and the stored avatar
                // bytes are cleared.
                if (this.currentAccount.isProtocol("ovi")) {
                    this.avatarGallery.setImage(this.stringTable.getImage("/" + this.currentAccount.protocol + "/avatar"));
                } else {
                    this.avatarGallery.setImage(this.stringTable.getImage(this.buildResourcePath("/galleryimg")));
                }

                this.currentAccount.keyMap = null;
            }

            // The message is sent before the screen is left.
            this.messageSender.sendAndWait(message);
            CommandSet.saveCommand.setLabel(this.stringTable.getValue(616));
            this.navigator.goBack();
        } else {
            // Search, mute, reset and view return early and keep the profile screen. Only save and
            // back reach releaseAvatarScreen, and other commands do nothing.
            if (command == CommandSet.searchCommand) {
                this.showSearch();
                return false;
            }

            if (command == CommandSet.muteCommand) {
                this.setMuted(false);
                return false;
            }

            if (command == CommandSet.resetAvatarCommand) {
                this.avatarLoaded = false;
                if (this.currentAccount.isProtocol("ovi")) {
                    this.avatarGallery.setImage(this.stringTable.getImage("/" + this.currentAccount.protocol + "/avatar"));
                } else {
                    this.avatarGallery.setImage(this.stringTable.getImage(this.buildResourcePath("/galleryimg")));
                }

                return false;
            }

            if (command == CommandSet.viewPhotoCommand) {
                // Viewing prefers the newly cached bytes over the stored avatar.
                if (this.cachedBytes != null) {
                    this.showPhoto(this.cachedBytes);
                    return false;
                }

                this.showPhoto(this.currentAccount.keyMap);
                return false;
            }

            if (command != Resources.backCommand) {
                return false;
            }

            this.navigator.goBack();
            CommandSet.saveCommand.setLabel(this.stringTable.getValue(616));
        }

        this.releaseAvatarScreen();
        return false;
    }

    private boolean handleNewContactCommand(Command command) {
        boolean flag = false;
        if (command == Resources.okCommand) {
            String v;
            InputField textField = (InputField)this.menuMore.getItem(0);
            // Blank input keeps the form open with a message.
            if (Utils.isEmpty(v = textField.getText().trim())) {
                this.alertManager.showAnimatedText(this.stringTable.getValue(385), 2147483647L, 200, 0);
                return false;
            }

            // An address already in the store sets flag, which keeps the form open. Any command
            // other than OK just closes it.
            if (this.contactStore.find(v) == null) {
                Message2 payload;
                (payload = this.createRequest(1032)).addContact(v, v);
                this.messageSender.sendAndWait(payload);
                // The counter grows by one for each contact add that is sent.
                ++this.currentAccount.retryCount;
                EntryTable record;
                (record = this.contactStore.getRecord(v)).locked = false;
            } else {
                flag = true;
                this.alertManager.showAnimatedText(this.stringTable.getValue(350), 2147483647L, 200, 0);
            }
        }

        if(!flag) {
            this.navigator.goBack();
            this.menuMore = null;
        }

        return false;
    }

    private boolean handleMenuCommand(Command command, int screenId) {
        if (command == Resources.nextCommand) {
            this.navigator.goBack();
        } else if (command == Resources.acceptCommand) {
            this.handleAccept();
        } else if (command == CommandSet.openCommand || command == CommandSet.viewCommand) {
            // (viewCommand: the contact list's top-level "View" entry, text 518, the saved
            // conversations of the account.)
            // Only for screen 1009 does the selected item become the current account before the
            // list opens.
            if(screenId == 1009) {
                this.currentAccount = (Contact)this.baseScreen.getSelectedItem();
            }
            this.openContactList();
        } else if (command == Resources.optionsCommand) {
            this.showOptions();
        } else if (command == Resources.helpCommand) {
            // Options > Help: the help topics and About (list 1017).
            this.showHelpList();
        } else if (command == CommandSet.menuCommand) {
            this.buildMainMenu();
            // The base screen is pushed only when auto save is off.
            if(!this.allowAutoSave) {
                this.navigator.pushTarget(this.baseScreen);
            }
        } else if (command == CommandSet.blockCommand) {
            this.messageService.blockContact(this.currentAccount);
            this.deliverMessage(this.currentAccount);
        } else if (command == CommandSet.sessionCommand) {
            exitRequested = false;
            this.currentAccount.hasAvatar = true;
            LinkStore.reset();
            if (this.chatList != null) {
                this.chatList.selectItem(this.self, null);
                this.chatList.firstVisibleRow = 0;
                this.chatList.selectedIndex = 0;
            }

            // An account with an active task is only given status code 2. Otherwise the message is
            // delivered now.
            if (this.messageService.hasActiveTask(this.currentAccount)) {
                this.currentAccount.setStatusCode((byte)2);
            } else {
                this.deliverMessage(this.currentAccount);
            }
        } else if (command == CommandSet.finishCommand) {
            exitRequested = false;
            this.finishSending();
        }

        // Always true, unlike most handlers here.
        return true;
    }

    private void requestContactInfo(ContactEntry e) {
        // The entry is marked hidden before the info request is sent.
        e.hidden = true;
        Message2 msg;
        (msg = this.createRequest(1042)).setRecipients((Vector)null, e.path);
        msg.infoRequest = true;
        this.messageSender.sendAndWait(msg);
    }

    /**
     * Falls back to a fixed placeholder when the property is missing, empty or unreadable.
     */
    private static String readImsi() {
        String imsi = "unassinged";

        try {
            if (Utils.isEmpty(imsi = System.getProperty("com.nokia.mid.imsi"))) {
                imsi = "unassinged";
            }
        } catch (Exception e) {
            ;
        }

        return imsi;
    }

    /**
     * Returns null when the property is missing or reading it throws.
     */
    private static String readImei() {
        String imei = null;

        try {
            imei = System.getProperty("com.nokia.mid.imei");
        } catch (Exception e) {
            ;
        }

        return imei;
    }

    /**
     * closing becomes true if any account reports a bad header, and the loop stops at the first
     * one. The status and exit labels follow that flag.
     */
    public final void refreshStatusText() {
        this.closing = false;

        for(int i = 0; i < this.accounts2.size(); ++i) {
            Contact account;
            if((account = (Contact)this.accounts2.elementAt(i)).hasBadHeader()) {
                this.closing = true;
                break;
            }
        }

        if (this.closing) {
            CommandSet.statusCommand.setLabel(this.stringTable.getValue(511));
            Resources.exitCommand.setLabel(this.stringTable.getValue(605));
        } else {
            CommandSet.statusCommand.setLabel(this.stringTable.getValue(533));
            Resources.exitCommand.setLabel(this.stringTable.getValue(603));
        }

    }

    public final boolean isScreenShown() {
        // Assumes the display already has a current displayable.
        return this.navigator.display.getCurrent().isShown();
    }

    private void saveAccountCredentials() {
        String userName = this.bannerPanel.getText();
        String password = this.inputField2.getText();
        boolean autoLogin = this.autoLogin.checked;
        boolean cancelChecked = this.cancelIcon.checked;
        boolean bannerChecked = this.bannerItem.checked;
        // The argument order is cancel, then autoLogin. This differs from the order the fields are
        // read in.
        this.currentAccount.setCredentials(userName, password, cancelChecked, autoLogin, bannerChecked);
    }

    private int getListLimit() {
        // Both limits are parsed as base-10 integers from string table entries.
        return this.stringTable.getIntWithRadix(354, 10);
    }

    public final int getPageLimit() {
        return this.stringTable.getIntWithRadix(355, 10);
    }

    // ===== Wiring (merge helper B): members that callers use under these names. Most answer by
    // handing over to the method that does the work under another name; see each comment.

    /** True once reloadContacts has started run() on its thread; Messenger.destroyApp then shuts down through clearMessages. */
    public boolean running = false;

    /** The audio recording view (CameraView.MODE_AUDIO) while one is open; Messenger closes it when a splash command comes in. */
    public CameraView audioScreen;

    /** Read by MessengerService and MessageListener: refresh an account's list after a get-list task. Stored setting AUTOUPD. */
    public boolean autoUpdate = true;

    /** Messenger.handleKey calls this before reading the arrow-bar event: refresh the service tabs' connected marks. */
    public final void update() {
        this.paintChat((Graphics) null, false);
    }

    /** The arrow bar has moved to another service tab (event codes 101-108 = protocolId): open that service. */
    public final void handleKey(int keyCode) {
        this.canProceed(1);
    }

    // Names Messenger calls (added by the app helper): each hands over to the member doing the work.
    /** = reloadContacts(): the first call starts run(), later calls resume. */
    public final void start() {
        this.reloadContacts();
    }

    /** = clearMessages(): the shutdown path. */
    public final void release() {
        this.clearMessages();
    }

    /** = processCommand(Command, Object): a command while the splash/popup is up. */
    public final int dispatch(Command command, Object data) {
        return this.processCommand(command, data);
    }

    /** = screenId(Object): the screen code of a displayable. */
    public final int resolveCode(Object w) {
        return this.screenId(w);
    }

    /** = findAccount(String): the account of a service. */
    public final Contact findAccountByName(String protocol) {
        return this.findAccount(protocol);
    }

    /** = findAccount(String): the account of a service (MessengerManager). */
    public final Contact getContact(String protocol) {
        return this.findAccount(protocol);
    }

    /** run(), before anything is shown: give every command its label from the text table. */
    private void initScreens() {
        this.initCommands();
        this.initChoiceCommands();
        this.initLoginDomains();
    }

    /** run(), before the accounts are read: the stored connection method (CIRMETHOD). */
    private void loadConfiguration() {
        this.loadCredentials();
    }

    /** run(): one arrow-bar tab per enabled account. */
    private void applySessionState(Vector list, ArrowBar menu) {
        this.buildListItems(list, menu);
    }

    /** run(), once the accounts exist: sound, vibration, MSISDN, client id and the other global flags. */
    private void applyStartupSettings() {
        this.loadSettings();
        this.autoUpdate = fullScreen;
    }

    /**
     * The new-version notice (screen 1046), when one is pending and new-version notices are on:
     * run(), and MessageDispatcher when the server answered a login with a newer version (490).
     */
    public final void showStartupNotices() {
        if (this.needsRefresh && !Utils.isEmpty(Settings.lastError)) {
            this.resetSession();
        }
    }

    /** The Exit and status soft-key labels follow whether an account is signed in. */
    private void updateSoftKeys() {
        this.refreshStatusText();
    }

    /** A service signed in or out: refresh the connected marks on the service tabs. */
    private void updateNotifications() {
        this.paintChat((Graphics) null, false);
    }

    private void updateDisplay() {
        Dispatcher.repaintInstance();
    }

    private void refreshScreen() {
        Dispatcher.repaintInstance();
    }

    /** Also called by MessengerService and MessageListener after a get-list task. */
    public final void refreshAccount(Contact account) {
        this.refreshContactList(account);
    }

    /** Opens a service: its contact list when signed in, otherwise its login form or an automatic sign-in. */
    private void selectAccount(Contact account) {
        this.openContact(account);
    }

    /**
     * openContact, when the login form is not due: a signed-in service goes back to its contact
     * list; any other gets the login form, which signs in by itself only when automatic sign-in
     * is due (showChatScreen: requested, with the password kept).
     */
    private void connect(Contact account, int loginStatus) {
        if (account.isConnected()) {
            this.reopenCurrent();
        } else {
            this.showChatScreen(true, false);
        }
    }

    /** run(): the first ovi service that is signed in gets its stored contact pictures back. */
    private void startAccount(Contact account) {
        this.loadContactImages(account);
    }

    /** clearMessages, on exit: take over what the login form holds before the accounts are written. */
    private void storePreferences(boolean flag) {
        this.syncAccountState();
    }

    /** Writes the account's record store "settings" + protocol. */
    private void persistAccount(Contact account) {
        isOnline(account);
    }

    /** loadAccounts: reads the account's record store "settings" + protocol. */
    private void registerAccount(Contact account) {
        this.loadAccountSettings(account);
    }

    /** Per-service background image and sounds, loaded once per protocol. */
    private void prepareAccount(Contact account) {
        this.ensureThemeResources(account);
    }

    /** loadAccounts, enabled accounts only: their saved custom status messages. */
    private void activateAccount(Contact account) {
        loadCustomMessages(account);
    }

    private static int protocolCode(String protocol) {
        return protocolId(protocol);
    }

    /** The service grid (screen 1009). */
    private void buildMainMenu() {
        this.buildAccountGrid();
    }

    /** Handles a command as if the given screen had sent it. */
    public final void dispatchCommand(Command command, Object screen) {
        this.onCommand(command, screen);
    }

    /**
     * The generic handling onCommand falls back to when the screen's own handler passes a command
     * on: the service grid's Select opens the highlighted service (its contact list when signed
     * in, otherwise its login form), Home goes back to the grid; the rest goes to
     * handleMenuCommand.
     */
    private void dispatchCommand(Command command, int screenId) {
        if (screenId == 1009 && (command == Resources.openCommand || command == Resources.checkedOpenCommand
                || command == Resources.selectCommand || command == CommandSet.accountCommand)) {
            this.selectAccount((Contact) this.baseScreen.getSelectedItem());
        } else if ((command == CommandSet.homeCommand || command == CommandSet.imageCommand) && this.baseScreen != null) {
            // imageCommand: Switch account (text 516), offered off the grid while several services are enabled.
            this.buildMainMenu();
            this.navigator.removeAllElements();
            this.navigator.showTarget(this.baseScreen);
        } else if (command == CommandSet.photoCommand && screenId == 1016) {
            // The picture preview's Send.
            this.sendImage();
        } else if (command == CommandSet.photoCommand) {
            // The chat's picture entry (onCommand(photoCommand, contact) opens the chat first).
            this.showPhotoMenu();
        } else if (command == CommandSet.galleryCommand) {
            this.showGallery(true);
        } else if (command == CommandSet.cameraCommand) {
            this.showAvatarPicker();
        } else if (command == CommandSet.fileCommand && screenId == 1021) {
            // The chat's entry for a selected picture line: the picture viewer (1015).
            this.showSelectedItem();
        } else {
            this.handleMenuCommand(command, screenId);
        }
    }

    /** The enabled account whose protocol code (101-108) the arrow-bar entry carries. */
    private Contact findAccountByType(int code) {
        return this.findEnabledByCode(code);
    }

    private String accountImagePath(String name) {
        return this.buildResourcePath(name);
    }

    /** Domain pickers: msn lists contactNames (fontCache), gta groupNames (bigFont), ovi hintTexts. */
    private String addMsnDomainField(ItemMenuScreen menu, String text) {
        return this.selectMsnDomain(menu, text);
    }

    private String addGtaDomainField(ItemMenuScreen menu, String text) {
        return this.selectGtaDomain(menu, text);
    }

    private String addOviDomainField(ItemMenuScreen menu, String text) {
        return this.selectOviDomain(menu, text);
    }

    private void handleMsnItem(BaseItem item, int action) {
        this.onMsnDomainEvent(item, action);
    }

    private void handleGtaItem(BaseItem item, int action) {
        this.onGtalkDomainEvent(item, action);
    }

    private void handleOviItem(BaseItem item, int action) {
        this.onOviDomainEvent(item, action);
    }

    /** Drops the settings form's check boxes. */
    private void clearFormRefs() {
        this.releaseItems();
    }

    /**
     * Status message form (screen 1005): the contact list's status submenu (nicknameFormCommand) and
     * the status picker's custom-status entry ("8") open it; saveStatus closes it together with the picker
     * beneath.
     */
    private void buildNicknameForm() {
        this.showStatusForm();
    }

    /** My display name form (screen 1031): handleNameCommand clears accountForm/aboutDetail, its loginForm/aliasInput. */
    private void buildAccountForm() {
        this.showLoginForm();
    }

    /** The phone-book picker (screen 1043): the phone's contacts, to link one (handleRenameCommand). */
    private void buildContactsList() {
        this.showAccountList();
    }

    /** Help list (screen 1017): open the selected topic. */
    private void openHelpItem() {
        this.showHelpTopic();
    }

    /** A help topic or About (view 1018): OK returns to the help list. */
    private boolean handleHelpTopicCommand(Command command) {
        if (command == Resources.okCommand) {
            this.navigator.goBack();
        }
        return false;
    }

    private void showContactEntries(ContactEntry entry, Vector params, Vector history) {
        this.showContactDetails(entry, params, history);
    }

    /** Archive list (1036) and archived-conversation viewer (1035). */
    private void refreshHeader() {
        this.showArchiveHeader();
    }

    /** Picture size for sending (resource PICTURE_MESSAGING_IMG_SIZE). */
    private int previewSize() {
        return this.getListLimit();
    }

    /** Thumbnail size (resource THUMBNAIL_IMG_SIZE). */
    private int thumbnailSize() {
        return this.getPageLimit();
    }

    /** ConversationStore scales received pictures to the thumbnail size. */
    public final int getAvatarSize() {
        return this.getPageLimit();
    }

    /** True while the archive store is short of space (see hasArchiveSpace). */
    private boolean isArchiveLocked() {
        return hasArchiveSpace();
    }

    /** Chat form: Clear empties the text being typed. */
    private void clearInput() {
        this.inputField.setString("");
    }

    /** The user part of an address, before its '@'. */
    private String stripDomain(String address, Contact account) {
        int at;
        if (address != null && (at = address.indexOf('@')) >= 0) {
            return address.substring(0, at);
        }
        return address;
    }

    /** Saved logins list (screen 1038) after a slot changed. */
    private void updateAccountView(Contact account, boolean persist) {
        this.showAccountMenu(account, persist);
    }

    /** The header shows the account's current state. */
    private void updateAccountView(Contact account) {
        this.notifier.setContact(account);
    }

    /** Rename-contact form (screen 1053). */
    private boolean handleTransferCommand(Command command) {
        return this.handleMoveCommand(command);
    }

    /** My profile (screen 1056). */
    private boolean handleAboutCommand(Command command) {
        return this.handleProfileCommand(command);
    }

    // Names ContactListScreen and ConversationItem use (§5.2), added by the UI-screens helper.
    public final String getLabel(int index, Contact contact) {
        return this.getLocalizedString(index, contact);
    }

    public final String getText(int index, Contact contact) {
        return this.getLocalizedString(index, contact);
    }

    public final void drawBody(Graphics graphics, boolean forceRepaint) {
        this.paintChat(graphics, forceRepaint);
    }

    public final void handleCommand(Command cmd, Object commandable) {
        this.onCommand(cmd, commandable);
    }

    /** Offset of the account in the per-account settings (HeaderView's name; = contactIndex). */
    public final int colorOffset(Contact account) {
        return this.contactIndex(account);
    }

    public static void saveOviContact(Contact contact, ConversationStore conversations) {
        saveContactImages(contact, conversations);
    }

    /** updateAvatar: the picture is already cached, so the contact list only needs drawing again. */
    private void refreshEntry(ContactEntry entry) {
        if (this.chatList != null) {
            this.chatList.markDirty();
        }
    }

    /** MessengerManager: platform events are handled at once only while the MIDlet is on screen. */
    public final boolean isOnline() {
        return this.isScreenShown();
    }

    /** The text table, under the name ContactListScreen uses (the same object as stringTable). */
    public ResourceLoader strings;

    /** The screen stack, under the name CameraView and ConversationStore use (the same object as navigator). */
    public AppContext screenHolder;


    // ===== Members callers use that AppContext2 did not have yet (helper "AC2-more"). Each is
    // either a one-line hand-over to the member that already does the work, or written from its
    // callers; the comment says which.

    // --- Contact list (ContactListScreen) -------------------------------------------------------

    /** A search is being typed on the contact list; the service tabs are hidden meanwhile. */
    public static boolean searchMode = false;

    /**
     * The service tabs (Messenger.arrowBar, the same object as appLabels). ContactListScreen reads
     * it as roster, ConversationStore as chatEntries. Messenger builds the bar before this object.
     */
    public static ArrowBar roster;

    public static ArrowBar chatEntries;

    /** drawTip shows no tip while tipIndex is NO_TIP. */
    public static final int NO_TIP = -1;

    /** The next tip to show on the contact list (text 455 onward); the list wraps it to 0. */
    public static int tipIndex = 0;

    /** While set, the contact-list header does not slide open by itself. */
    public static boolean modalOpen = false;

    /** Key presses are logged while the APPLICATIONLOGFLAG setting is on. */
    public static boolean logKeys = false;

    /** The right soft key of the contact list is OK on a touch screen, Cancel otherwise. */
    public boolean isTouch = Dispatcher.getInstance().hasPointerEvents();

    /** The contact list draws the own-status icon in its header again on its next paint. */
    public boolean needsIconRefresh = true;

    /** The open account's conversations (the same object as activeSession). */
    public ConversationStore conversations;

    {
        roster = Messenger.getInstance().arrowBar;
        chatEntries = roster;
        logKeys = App.resources.getIntByKey("APPLICATIONLOGFLAG", 10) > 0;
        avatarsHidden = App.resources.getIntByKey("AVATAR_ENABLE", 10) == 0;
    }

    /** The first row of the list area: just under the header. */
    public final int getViewTop() {
        HeaderView header = HeaderView.getInstance();
        return header.topY + header.rowHeight;
    }

    /** How far the contact-list header slides open; also its width (panelHeight). */
    public static int getViewportHeight() {
        return panelHeight;
    }

    /** The Options menu's "Settings" entry gets its label (text 493) just before it is attached. */
    private void prepareOptionsMenu() {
        Resources.optionsCommand.setLabel(this.stringTable.getValue(493));
        Resources.cmdTools.setLabel(this.stringTable.getValue(566));
    }

    /** ContactListScreen's name for prepareOptionsMenu. */
    public final void prepareMenu() {
        this.prepareOptionsMenu();
    }

    public final String getCurrentAccountId() {
        return this.currentAccount.userId;
    }

    /** An ovi contact under the cursor without a picture: its info (and picture) is requested once. */
    public final void loadAvatar(ContactEntry entry) {
        if (!entry.hidden) {
            this.requestContactInfo(entry);
        }
    }

    public final void logKey() {
        this.stringTable.log(String.valueOf(BaseCanvas.lastKeyCode));
    }

    /** The base of the account's entries in the text table (svc N = base + N). */
    public final int indexOfAccount(Contact account) {
        return this.countMessages(account);
    }

    /** The account a service tab belongs to (ChatEntry.accountId = Contact.level). */
    public final Contact getContact(int accountId) {
        for (int i = 0; i < this.contacts.size(); i++) {
            Contact account = (Contact) this.contacts.elementAt(i);
            if (account.level == accountId) {
                return account;
            }
        }
        return null;
    }

    // --- Conversations (ConversationStore, ConversationItem, ChatTranscript, HeaderView) --------

    /** The chat form while a conversation is open (the same object as mainForm). */
    public Form chatScreen;

    public Form mainCanvas;

    /** Chat tab to mark unread in the chat view; 0 means none. */
    public static int unreadTab = 0;

    /** Sender names and status lines are cut to this width, like readArchiveLines does. */
    public static int maxTextWidth = panelHeight;

    public static int nameWidthLimit = panelHeight;

    /** The chat view lays out its header again on its next paint. */
    public boolean headerDirty = true;

    /** Other accounts with new messages, cycled in the chat title (collectOnlineContacts fills it). */
    public Vector alertAccounts = this.queueE;

    /** Pictures the chat view draws (custom emoticons): the text table's image cache. */
    public ResourceLoader imageLoader = App.resources;

    /** The ovi header leaves out contact pictures while the AVATAR_ENABLE setting is 0. */
    public static boolean avatarsHidden = false;

    /** The ovi header shows the status line under the name. */
    public static boolean showStatusLine = true;

    public final void updateScreen() {
        this.refreshScreen();
    }

    /**
     * A message came in for the open account: the tab of that conversation is marked unread in
     * the chat view (tabs follow the order of the account's conversation keys).
     */
    public final void switchToConversation(String key) {
        if (this.chatView == null) {
            return;
        }
        int index = 0;
        Enumeration keys = this.currentAccount.getConnection().getConversationKeys();
        while (keys.hasMoreElements()) {
            if (Utils.equalsIgnoreCase((String) keys.nextElement(), key)) {
                unreadTab = index;
                this.headerDirty = true;
                return;
            }
            index++;
        }
    }

    /** The account has no unread conversation left: its service tab loses the new-message mark. */
    public final void updateContactState(Contact account) {
        if (this.chatList != null) {
            this.chatList.clearAccountHighlight(account);
        }
        this.refreshScreen();
    }

    /** An ovi contact in the open chat has something new: its info (and picture) is requested once. */
    public final void notifyContact(ContactEntry entry) {
        if (!entry.hidden) {
            this.requestContactInfo(entry);
        }
    }

    /** The account's title has been shown in the chat view: it leaves alertAccounts. */
    public final void clearAlert(Contact account) {
        this.openContactDetails(account);
    }

    // --- Service (MessengerService, MessageListener, MessengerManager) --------------------------

    /** While set, the service skips its periodic account checks. */
    public static boolean offline = false;

    /** Wake-up messages (MessageListener) are read and acted on. */
    public boolean showMessages = true;

    /** The popup/splash, which MessengerManager stops on restart (the same object as alertManager). */
    public Splash timer = Splash.getInstance();

    /** Per-key values the service keeps for the accounts (lookupValue / setAccountValue). */
    private Hashtable accountValues = new Hashtable();

    /** Writes every account's settings record (settings + protocol). */
    public final void saveAccounts() {
        for (int i = 0; i < this.contacts.size(); i++) {
            this.persistAccount((Contact) this.contacts.elementAt(i));
        }
    }

    /** Status notifications to the platform stop once the MIDlet is shutting down. */
    public final boolean notificationsSuppressed() {
        return App.stopped;
    }

    /** A wake-up message (WVLR UI=... CO=...) names the user id signed in on that service. */
    public final void bindAccount(String userId, Contact account) {
        account.userId = userId;
        this.persistAccount(account);
    }

    public final void removeAccountKey(String key) {
        this.accountValues.remove(key);
    }

    public final void setAccountValue(String value, Contact account) {
        this.accountValues.put(account.protocol, value);
    }

    /** MessengerService.storeValue: keeps the value under the key (lookupValue reads it back). */
    public final void storeAccountValue(String key, String value) {
        this.accountValues.put(key, value);
    }

    public final String lookupValue(String key) {
        return (String) this.accountValues.get(key);
    }

    // --- Inside AppContext2 ---------------------------------------------------------------------

    /** Quick-text list font (the plain font). */
    private javax.microedition.lcdui.Font listFont = Resources.plainFont;

    /** Archive list palette: the list palette the other lists use. */
    private int[] buttonColors = this.listColors;

    /** The screen the settings form returns to: where it was opened from (showOptions). */
    private Object settingsParent;

    /** Logging out puts the contact list back to its first row (as Disconnect does). */
    private void resetAccountView(Contact account) {
        if (this.chatList != null) {
            this.chatList.resetSelection();
        }
    }

    /**
     * The commands of the new-message notice (alert 1058): Accept (text 624) and Decline (606);
     * the alert opens the chat on primaryChoice.
     */
    private void initUi() {
        this.initChoiceCommands();
        CommandSet.progressCommand = CommandSet.primaryChoice;
    }

    /** Saved-logins list, Next: the service grid is built again before it is shown. */
    private void leaveAccountList() {
        this.buildMainMenu();
    }

    /** A new msn login does not reuse the session of the previous one. */
    private void clearSession() {
        this.currentAccount.setPacket(CommandSet.zeroPair, 2);
    }

    /** Saves the form into the account's saved-login slot without signing in (isSupported(1)). */
    private void pushIndex(int returnStatus) {
        this.isSupported(returnStatus);
    }

    /** After a new msn login the account's user id is the login the session belongs to. */
    private void validateAccount(Contact account) {
        account.userId = this.appendDomainIfMissing(account.loginName);
    }

    private Vector buildRecipients(ContactEntry entry) {
        return this.buildContactRow(entry);
    }

    private void showHistory(ContactEntry entry, Vector params, Vector history) {
        this.showContactDetails(entry, params, history);
    }

    /** Photo options: the gallery of the phone's pictures (list 1039) to pick one from. */
    private void showPhotoMenu() {
        this.showGallery(true);
    }

    /** The MIME type of a picture file, from its extension (".jpg" gives "image/jpeg"). */
    private String storeValueOrEncode(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return findLocaleCode(dot >= 0 ? fileName.substring(dot) : fileName);
    }

    /** Help pages: cached pictures are dropped so they are loaded again. */
    private void refreshImages() {
        this.stringTable.clearCache();
    }

    /** Accept on a contact-list request row. */
    private void handleAccept() {
        this.handleBack(CommandSet.acceptCommand);
    }

    /** Options > Settings: the settings form (screen 1006), returning to the current screen. */
    private void showOptions() {
        this.settingsParent = this.navigator.currentTarget;
        this.showSettingsForm();
    }

    /**
     * Yes on a block prompt for the contact id the alert carries: firstOption blocks it (1008 and
     * 1010, and 1022 before the contact is removed), secondOption unblocks it (1009). The
     * BlockEntity request (1542) is sent and waited on, the retry count grows as for every request
     * sent, and the contact's entry shows the new state (selected = blocked).
     */
    private void applyOption(String id, MenuCommand option) {
        if (Utils.isEmpty(id)) {
            return;
        }
        boolean block = option == CommandSet.firstOption;
        Message2 request = this.createRequest(1542);
        request.addRecipient(id, block);
        this.messageSender.sendAndWait(request);
        ++this.currentAccount.retryCount;
        ContactGroups groups = this.currentAccount.getMessageList(false);
        ContactEntry entry = groups.getEntry(id);
        if (entry != null) {
            entry.selected = block;
            groups.refresh();
        }
    }

    /** The contact-details form shows the contact's status as text (the label of its presence type for the account). */
    public final String getLabel(ContactEntry entry, Contact account) {
        return entry.getLabelFor(account);
    }

    /** View (the select key) on the archive list opens the archived conversation of that record id (handleLink). */
    private void openContact(String recordId) {
        this.handleLink(recordId);
    }

    /**
     * The photo commands of the chat and profile screens open the phone's picture gallery; the
     * flag adds its View command (= showGallery).
     */
    private void setMuted(boolean withView) {
        this.showGallery(withView);
    }
}
