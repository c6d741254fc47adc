package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Application controller: holds the UI and session state, runs the startup sequence on its own
 * thread, and receives commands from the shared CommandMenu and the account grid.
 */
public final class AppContext2 implements Runnable, ItemListener, ResourceHolder, ItemHandler {
   public boolean active = false;
   private boolean suspended = false;
   private boolean started = false;
   public Contact selectedContact = null;
   public String selectedName = null;
   public String statusText = null;
   public boolean alertsEnabled = true;
   public int selectedIndex = 0;
   public static AppInfo app;
   private ItemMenuScreen mainMenu;
   private ItemMenuScreen addScreen;
   private ItemMenuScreen chatMenu;
   public static String[] accountNames = null;
   public static String lastError = null;
   private TextBox inputBox;
   private ImageListMenu contactList;
   private ItemMenuScreen alertForm;
   private InputField dialog;
   private ImageListMenu accountList;
   private CommandMenu accountsMenu;
   private MessagePanel connectionPanel;
   public ImageListMenu contactsList;
   public ImageListMenu groupList;
   public Vector contactItems = null;
   /**
    * Fixed once, when the class is loaded, at 40% of BaseCanvas.height. The multiply comes before
    * the integer divide, so a height of 320 gives 128.
    */
   public static final int PANEL_HEIGHT = BaseCanvas.height * 40 / 100;
   public int focusIndex = 0;
   private GridPickerCanvas chatGrid;
   private CheckableItem headerItem;
   private InputField nameInput;
   private InputField passwordInput;
   private InputField serverInput;
   private InputField portInput;
   private InputField proxyInput;
   private InputField statusInput;
   private CheckableItem rememberItem;
   private CheckableItem autoLoginItem;
   private ItemMenuScreen loginScreen;
   private ImageListMenu settingsList;
   private TextBox messageBox;
   public GridPickerCanvas baseScreen;
   public static SessionState sessionState;
   public static int pendingCount = 0;
   public boolean needsRefresh = true;
   private ItemMenuScreen helpScreen;
   private CheckableItem soundItem;
   private CheckableItem vibrateItem;
   public MessagePanel messageView;
   public MenuAction lastAction;
   public byte[] avatarData;
   private InputField searchInput;
   public CheckableItem alertItem;
   public CheckableItem popupItem;
   public CheckableItem timestampItem;
   private String[] contactNames = null;
   private static ListItem2 fontCache;
   private static ListItem2 bigFont;
   private String[] groupNames = null;
   private static ListItem2 statusItem;
   private String[] hintTexts = null;
   public byte[] iconData = null;
   private String[] errorTexts = null;
   private static ListItem2 footerItem;
   private InputField aliasInput;
   private ImageListMenu chatList;
   public static int activeSlot = 0;
   private static byte[] primaryIndexes;
   private static byte[] secondaryIndexes;
   private static byte[] tertiaryIndexes;
   private InputField customInput;
   private ListItem2 defaultField;
   private InputField pendingInput = null;
   private static AppContext2 instance = null;
   public AlertScreen alertBox;
   public ContactGroups contactStore;
   private Thread workerThread;
   public ScreenNavigator navigator;
   public ResourceLoader stringTable;
   public ContactListScreen contactListScreen;
   public Form mainForm;
   public TextField inputField;
   public ImageListMenu resultList;
   public ConversationItem chatView;
   private HeaderView notifier;
   public Splash splash;
   private EntryList entryList;
   private MessagePanel imageForm;
   private MessagePanel notifyPanel;
   private InputField messageInput;
   private ItemMenuScreen optionsScreen;
   private byte[] imageBytes;
   private MessagePanel errorPanel;
   public Contact currentAccount;
   public boolean initialized;
   public MessengerService messageService;
   public MessageDispatcher messageSender;
   private boolean busy2 = false;
   public boolean pushRegistered = false;
   private Vector contacts;
   private Vector accounts;
   public static boolean debugMode = false;
   public static boolean soundEnabled = true;
   public static boolean vibrate = false;
   public static boolean autoConnect = true;
   public static String lastMessage = null;
   public static boolean fullScreen = true;
   public static int lastKeyCode = 0;
   public static byte defaultStatus = 101;
   public static String wapPushPort;
   public static boolean busy = false;
   public boolean showOffline = true;
   private CommandMenu commandQueue;
   private ImageListMenu historyList;
   private ItemMenuScreen historyScreen;
   private InputField filterInput;
   private CheckableItem filterItem;
   private ItemMenuScreen profileScreen;
   private InputField nickInput;
   private ItemMenuScreen aboutScreen;
   private InputField aboutInput;
   private InputField replyInput;
   public Messenger messenger;
   public static boolean exitRequested = false;
   private ItemMenuScreen backScreen = null;
   private InputField backInput = null;
   private InputField forwardInput = null;
   private boolean modified = false;
   public String imageTitle;
   private ChatWindow activeChat = null;
   private EntryList pendingList = null;
   public boolean blankScreen = false;
   private Image cachedImage = null;
   private byte[] cachedBytes = null;
   private MessagePanel favouritesPanel;
   public String currentLabel = null;
   public boolean firstLaunchDone;
   private AppContext2 thisScreen;
   public static String deviceInfo = null;
   public static String deviceModel = null;
   public static String platformInfo = null;
   private String pendingName;
   private boolean waiting;
   public boolean closing = false;
   private Vector queue;
   private String queueName;
   public Object lock;
   public ItemMenuScreen previousScreen;
   private CheckableItem trackItem1;
   private CheckableItem trackItem2;
   private CheckableItem trackItem3;
   private CheckableItem trackItem4;
   public boolean handling = false;
   public int scrollIndex = 0;
   public Vector messages = new Vector<>();
   public Vector sentMessages = new Vector<>();
   public Vector receivedMessages = new Vector<>();
   public String currentImageName = null;
   public Image bodyImage;
   public static String bookmarkCategory = null;
   private ChatWindow chatSession = null;
   public Vector chatSessions = new Vector<>();
   private ChatWindow lastChat;
   public String[][] queueItems;
   private boolean dataLoaded;
   private int bookmarkIndex = -1;
   private boolean messageFailed = false;
   public Vector pendingMessages = new Vector<>();
   public ItemMenuScreen chatInfoScreen;
   public Vector tabs;
   public ChatWindow firstChat;
   public ChatWindow secondChat;
   public ChatWindow thirdChat;
   public Image borderImage;
   private StatusView statusView;
   private ItemMenuScreen statusScreen;
   /**
    * These palettes are built in field initializers, which run before the constructor body.
    * AppInfo.resources must therefore be loaded before an AppContext2 is created.
    */
   private int[] menuColors = {AppInfo.resources.getColor(296), 16777215, AppInfo.resources.getColor(297), 16777215, 0, AppInfo.resources.getColor(299), 0, AppInfo.resources.getColor(275),
           AppInfo.resources.getColor(273), AppInfo.resources.getColor(274), AppInfo.resources.getColor(298), 16777215, AppInfo.resources.getColor(277), 16777215, 13421772, 12303291,
           16777215, AppInfo.resources.getColor(280), AppInfo.resources.getColor(281), AppInfo.resources.getColor(276), AppInfo.resources.getColor(276), AppInfo.resources.getColor(278), 16777215, 0,
           16777215, 0};
   private int[] listColors = {AppInfo.resources.getColor(282), 16777215, AppInfo.resources.getColor(292), 16777215, AppInfo.resources.getColor(283), AppInfo.resources.getColor(284),
           AppInfo.resources.getColor(285), AppInfo.resources.getColor(287), AppInfo.resources.getColor(286), AppInfo.resources.getColor(288), AppInfo.resources.getColor(289), AppInfo.resources.getColor(290),
           AppInfo.resources.getColor(291), 16777215};
   private int[] dialogColors = {AppInfo.resources.getColor(293), 16777215, AppInfo.resources.getColor(304), 16777215, AppInfo.resources.getColor(294), 13421772,
           AppInfo.resources.getColor(295), 0, 13421772, AppInfo.resources.getColor(287), 16777113, 0, 16744960, 16777215, 13421772, 12303291,
           16777215};
   private int[] chatColors = {AppInfo.resources.getColor(296), 16777215, AppInfo.resources.getColor(297), 16777215, AppInfo.resources.getColor(300), AppInfo.resources.getColor(299),
           AppInfo.resources.getColor(302), AppInfo.resources.getColor(275), AppInfo.resources.getColor(273), AppInfo.resources.getColor(274), AppInfo.resources.getColor(298), 0, AppInfo.resources.getColor(277),
           16777215, 13421772, AppInfo.resources.getColor(279), 16777215, AppInfo.resources.getColor(280), AppInfo.resources.getColor(281), 0, AppInfo.resources.getColor(276),
           AppInfo.resources.getColor(278)};
   public AppContext2 self = this;
   public boolean paused = false;

   /**
    * Publishes itself as the singleton and as the CommandMenu listener before the device fields
    * are read. Only one instance is expected.
    */
   public AppContext2(Messenger messenger) {
      this.messenger = messenger;
      this.initialized = false;
      busy = false;
      this.messageService = null;
      this.alertBox = null;
      instance = this;
      sessionState = this.messenger.sessionState;
      app = AppInfo.getInstance();
      this.stringTable = AppInfo.resources;
      this.navigator = app.navigator;
      this.commandQueue = CommandMenu.getInstance();
      this.commandQueue.listener = this;
      Settings.setSettings(this.stringTable);
      this.thisScreen = this;
      deviceInfo = readDeviceInfo();
      deviceModel = readPlatform();
      platformInfo = Settings.getPlatformName();
   }

   /**
    * On the first call, starts run() on a new thread so the caller is not blocked by startup. Once
    * initialized, later calls only resume the services and polling.
    */
   public final void reloadContacts() {
      ListItem2.setArrowImage(this.stringTable.getImage("/downarrow"));
      this.splash = Splash.getInstance();
      this.splash.owner = Messenger.getInstance();
      String s1;
      if ((s1 = AppInfo.midlet().getAppProperty("PHONE_PLATFORM")) != null) {
         // A PHONE_PLATFORM property that is not numeric throws NumberFormatException here.
         BaseCanvas.setPlatform(Integer.parseInt(s1));
      }

      if (!this.initialized) {
         boolean flag1 = false;
         boolean flag2 = false;
         // A non-zero HELP_ABOUT value marks a modified build, which is shut down
         if (this.stringTable.getLongValue("HELP_ABOUT") != 0L) {
            this.splash.show("This build has been modified without permission. Please visit www.vendor.example for more information", 3000L, 200, 0);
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
            contact1.needsUpdate = true;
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
      AppInfo.exiting = true;
      // A null currentAccount is absorbed by the catch inside saveCustomMessages.
      saveCustomMessages(this.currentAccount);
      if (!this.stringTable.isLimitedKeyboard()) {
         this.storePreferences(false);
      }

      if (this.accounts != null) {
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
         this.accounts = null;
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
         stream.begin();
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

         int size = stream.getSize();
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
         if (this.accounts != null) {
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
         if (this.alertBox != null) {
            this.alertBox.onPause();
         }

         if (this.chatView != null) {
            this.chatView.suspend();
         }
      }

      if (!paused && this.accounts != null) {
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

      if ((this.navigator.currentTarget == this.mainMenu || this.navigator.currentTarget == this.chatList) && (this.currentAccount.isProtocol("msn") || this.currentAccount.isProtocol("mys") || this.currentAccount.isProtocol("ovi"))) {
         menu.addCommand(MenuCommands.serviceCommand);
      }

      if (this.baseScreen != null && this.navigator.currentTarget != this.baseScreen && this.currentAccount.canGoHome) {
         menu.addCommand(MenuCommands.homeCommand);
      }

      MenuCommands.accountMenu.setLabel(this.getLocalizedString(57, this.currentAccount));
      menu.addCommand(MenuCommands.accountMenu);
      menu.addSubCommand(MenuCommands.accountCommand, MenuCommands.accountMenu);
      if (this.navigator.currentTarget != this.baseScreen && this.getActiveAccountCount() > 1) {
         menu.addSubCommand(MenuCommands.switchAccountCommand, MenuCommands.accountMenu);
      }

      menu.addCommand(Resources.infoCommand);
      menu.addCommand(Resources.optionsMenu);
      // Runs before the options command is attached, so the submenu is built first.
      this.prepareOptionsMenu();
      menu.addSubCommand(MenuCommands.optionsCommand, Resources.optionsMenu);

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
         this.baseScreen.setColors(AppInfo.resources.getIntByKey(247, 16), AppInfo.resources.getIntByKey(246, 16));
         this.baseScreen.titleFont = Resources.titleFont;
         this.baseScreen.centered = true;
         this.baseScreen.scrollable = false;
         this.baseScreen.selectionImage = this.stringTable.getImage("/MenuSelection");
         this.baseScreen.setBackgroundImage(this.stringTable.getImage("/powered.png"));
         this.baseScreen.listener = this;
         if (this.commandQueue == null) {
            this.commandQueue = CommandMenu.getInstance();
         }

         app.setupScreen(this.baseScreen, this.commandQueue, "/im_header");
         this.baseScreen.headerVisible = true;
         this.baseScreen.titleFont = Resources.titleFont;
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
         this.baseScreen.setSelectCommand(this, Resources.openCommand);
         this.baseScreen.setGrid(col, row);
         this.baseScreen.setAccentColors(this.stringTable.getIntByKey(162, 16), this.stringTable.getIntByKey(163, 16), this.stringTable.getIntByKey(164, 16), this.stringTable.getIntByKey(165, 16));
         if (this.firstLaunchDone) {
            this.baseScreen.setSoftKey(Resources.confirmCommand, 1);
         } else {
            this.baseScreen.setSoftKey(Resources.continueCommand, 1);
         }

         this.baseScreen.setItemCount(size);
      } else {
         this.baseScreen.clearItems();
      }

      ((BaseCanvas) this.baseScreen).scrollOffset = 0;
      // Same key run() uses for firstLaunchDone. A value of 0 or less means the client is still on
      // its first launch.
      boolean needsSetup = this.stringTable.getNamedInt("IS_CLIENT_LAUNCHED_FIRST_TIME", 10) <= 0;

      for (int i = 0; i < size; i++) {
         Contact contact1;
         if ((contact1 = (Contact) this.contacts.elementAt(i)) != null) {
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
            if (!this.firstLaunchDone || needsSetup) {
               this.baseScreen.setChecked(i, contact1.needsRefresh);
            } else {
               this.baseScreen.setChecked(i, false);
            }
         }
      }

      this.getAccountCount();
      this.baseScreen.updateLayout(col, row);
      // On the first launch, run() decides whether to show the grid.
      if (this.firstLaunchDone) {
         this.navigator.show(this.baseScreen);
         this.navigator.homeScreen = this.baseScreen;
      }

      Resources.setScreenWidth(BaseCanvas.getScreenWidth());
      Resources.setScreenHeight(BaseCanvas.getScreenHeight());
      boolean[] checkedArray = this.baseScreen.checkStates;
      // The select command's label and action depend on whether the highlighted entry is checked.
      if (this.baseScreen.selectionEnabled && checkedArray[this.baseScreen.getSelectedIndex()]) {
         Resources.checkedOpenCommand.setLabel(this.stringTable.getString(622));
         this.baseScreen.setSelectCommand(this, Resources.checkedOpenCommand);
      } else {
         Resources.openCommand.setLabel(this.stringTable.getString(617));
         this.baseScreen.setSelectCommand(this, Resources.openCommand);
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
      if (AppInfo.resources.getNamedInt("APP_SETUP_DONE", 10) == 0 && !AppInfo.setupSkipped) {
         Splash.getInstance().show(this.stringTable.getString(343), 2147483647L, 1025, 0);
         return;
      }

      this.firstLaunchDone = this.stringTable.getNamedInt("IS_CLIENT_LAUNCHED_FIRST_TIME", 10) > 0;
      if (!this.initialized) {
         this.initScreens();
      }

      wapPushPort = AppInfo.midlet().getAppProperty("WAP_PUSH_PORT");
      if (Utils.isEmpty(wapPushPort)) {
         wapPushPort = "sms://:3716";
      }

      this.notifier = HeaderView.getInstance();
      Dispatcher.init();

      try {
         MenuCommands.configuredValue = this.stringTable.getIntByKey(237, 10);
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
         this.splash.dismiss();
         // The " =1" and " =2" suffixes identify which startup stage raised the exception. The
         // error stays up for 10 s before the app is destroyed.
         String message = new StringBuffer().append(this.stringTable.getString(372)).append(" (").append(exc.toString()).append(" =1)").toString();
         this.splash.show(message, 2147483647L, 200, 3);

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

         for (int i = 0; i < this.accounts.size(); i++) {
            Contact contact1;
            // Processes accounts that are connected or have status 3 or 4 and still have showTime
            // set. Clearing showTime ensures each account is handled only once.
            if (((contact1 = (Contact) this.accounts.elementAt(i)).isConnected() || contact1.statusCode == 3 || contact1.statusCode == 4) && contact1.showTime) {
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
                  contact1.selected = contact1.loggedIn;
                  contact1.typing = !contact1.loggedIn;
                  this.messageSender.queueLogin(contact1);
               }
            }
         }

         // baseScreen is built only when at least one account exists. The multi-account branch
         // below reads baseScreen.checkStates and relies on this.
         if (this.getAccountCount() > 0) {
            this.busy2 = true;
            this.buildAccountGrid();
            this.updateSoftKeys();
         }

         this.applySessionState(this.accounts, sessionState);
         this.notifier.setStatus(sessionState.status);
         pendingCount = sessionState.getPendingCount();
         this.splash.setReady(true);
         this.applyStartupSettings();
         this.showStartupNotices();
         // Set only after every step above succeeds. A later reloadContacts then resumes instead
         // of starting a second thread.
         this.initialized = true;
         int showWhereToFind = this.stringTable.getNamedInt("WHERE_TO_FIND_CLIENT", 10);
         this.splash.dismiss();
         this.stringTable.unloadImage("/splashscrn");
         LoadingIndicator.active = false;
         Image image;
         if (showWhereToFind != 0 && (image = this.stringTable.loadImage("/wheretofind", false)) != null) {
            BaseCanvas.clearScreen();
            this.splash.showImage(image, null, 2147483647L, 1012, 0);
         }
      } catch (Exception exc) {
         this.splash.dismiss();
         String message = new StringBuffer().append(this.stringTable.getString(372)).append(" (").append(exc.toString()).append(" =2)").toString();
         this.splash.show(message, 2147483647L, 200, 3);

         try {
            Thread.sleep(10000L);
         } catch (Exception ignored) {
         }

         this.messenger.destroyApp(false);
      }

      AppInfo.finishStartup();
      // With several contacts, the first connected one is selected. On the first launch, any
      // checked entry acts as a press of select. Otherwise the grid becomes the home screen.
      if (this.contacts.size() > 1) {
         for (int i = 0; i < this.getAccountCount(); i++) {
            Contact contact1;
            if ((contact1 = this.getAccount(i)) != null && contact1.isConnected() && this.baseScreen != null) {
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

         if (!this.firstLaunchDone) {
            if (anySelected) {
               this.onCommand(Resources.selectCommand, this.baseScreen);
            } else {
               this.navigator.show(this.baseScreen);
               this.navigator.homeScreen = this.baseScreen;
            }
         }
      } else {
         // A single contact is opened directly, with no grid step.
         this.selectAccount(this.getAccount(0));
      }

      // Starts only the first ovi account that is connected or has status 3 or 4.
      for (int i = 0; i < this.accounts.size(); i++) {
         Contact contact2;
         if (((contact2 = (Contact) this.accounts.elementAt(i)).isConnected() || contact2.statusCode == 3 || contact2.statusCode == 4) && contact2.isProtocol("ovi")) {
            this.startAccount(contact2);
            break;
         }
      }

      LoadingIndicator.active = false;
      this.updateDisplay();
   }

}
