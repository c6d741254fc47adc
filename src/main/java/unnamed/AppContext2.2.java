package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/*
 * Controls the screens to be displayed.
 */
public final class AppContext2 implements Runnable, ItemListener, ResourceHolder, ItemHandler {

    public boolean dirty = false;
    public Contact currentContact = null;
    public String statusText = null;
    public String pendingText = null;
    public boolean active = true;
    public int openAccountCount = 0;
    private ItemMenuScreen mainMenu;
    private ItemMenuScreen chatMenu;
    public static String lastError = null;
    private TextBox inputBox;
    private ImageListMenu contactList;
    private ItemMenuScreen alertForm;
    // data entry elements
    private InputField aliasInput;
    private ImageListMenu groupList;
    public ImageListMenu accountList;
    public int selectionIndex = 0;
    private CheckableItem headerCanvas;
    private TextBox messageBox;
    public GridPickerCanvas baseScreen;
    public static ArrowBar appLabels;
    private ItemMenuScreen accountMenu;
    private CheckableItem activeDialog;
    private CheckableItem alertItem;
    public MenuCommand selectedCommand;
    public byte[] dataBuffer;
    public CheckableItem bannerItem;
    private InputField bannerPanel;
    private ImageListMenu backAction;
    public static int activeSlot = 0;
    public ContactListScreen chatList;
    public MessageList messageList;
    public AppContext navigator;
    public ResourceTable stringTable;
    public Connection connection;
    private HeaderView notifier;
    public Splash alertManager;
    private ItemMenuScreen avatarScreen;
    public Contact currentAccount;
    public MessengerService chatStore;
    public MessageDispatcher messageSender;
    private boolean dataLoaded = false;
    private Vector contacts;
    private Vector accounts2;
    private CommandMenu alertBox;
    private InputField addressItem;
    public Messenger messenger;
    public static boolean exitRequested = false;
    private InputField avatarField = null;
    private InputField inputField = null;
    public boolean busy = false;
    public boolean allowAutoSave;
    private String pendingName;
    private boolean configured;
    public boolean forceReconnect = false;

    private ArrowBar buildListItems(Vector list, ArrowBar menu) {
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
        if (alertBox == null)
            alertBox = CommandMenu.getInstance();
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
        chatList.attachCommands(this, null);
        if (chatList != null)
            BaseCanvas.blocked = false;
        if (alertBox != null)
            alertBox.visible = false;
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
        messageList = account.getMessageList(true);
        connection = account.getConnection();
        if (appLabels != null)
            notifier.setAccount(appLabels.selectedAccount);
        alertBox.offset = notifier.titleHeight + notifier.barHeight;
        chatList.setAccount(account);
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
            accountMenu.colors = listColors;
            accountMenu.setHighlightColors(App.resources.getIntWithRadix(306, 16), App.resources.getIntWithRadix(306, 16));
            accountMenu.listener = this;
            accountMenu.setImageAndText(stringTable.getImage("/im_header"), stringTable.getValue(584));
            accountMenu.setDefaultAction(CommandSet.menuActions);
            accountMenu.setAction(CommandSet.statusLater, 1);
            ItemSpec screen = new ItemSpec(-1, 1, Settings.lastError);
            activeDialog = new CheckableItem(4, stringTable.getValue(334));
            activeDialog.setChecked(true);
            accountMenu.addItem(screen);
            accountMenu.addItem(activeDialog);
        }
        accountMenu.setFocus(accountMenu.focusIndex, -1);
        navigator.pushTarget(accountMenu);
    }

    private void showChatScreen(boolean flag, boolean flag1) {
        String username = currentAccount.userId;
        String password = currentAccount.password;
        boolean savePass = currentAccount.secure;
        boolean mustAuth = false;
        // When the current and target states match, the password is kept even if it is not marked
        // secure.
        if (currentAccount.currentState == currentAccount.targetState) {
            mustAuth = true;
        }
        if ((!mustAuth) && (!savePass)) {
            password = "";
        }
        // Automatic sign-in needs a requested account with a non-empty username and password.
        if ((!currentAccount.requested) || (Utils.isEmpty(username)) || (Utils.isEmpty(password))) {
            mustAuth = false;
        }
        if (alertBox == null) {
            alertBox = CommandMenu.getInstance();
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
                addMenuItems(alertBox);
            }
        }
        alertBox.offset = notifier.titleHeight + notifier.barHeight;

        if ((currentAccount.isProtocol("msn") || currentAccount.isProtocol("ovi") || currentAccount.isProtocol("gta")) && !flag1) {
            Resources.selectCommand.setLabel(stringTable.getValue(617));
            mainMenu.attachCommands(this, Resources.selectCommand);
        } else {
            mainMenu.attachCommands(this, null);
        }
        if (!dataLoaded) {
            Resources.setScreenState(BaseCanvas.getScreenState());
            Resources.setPreviousState(BaseCanvas.getPreviousState());
        }
        if (!flag1) {
            mainMenu.setRightCommand(Resources.helpCommand);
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
            } else if (backAction == null) {
                return;
            } else {
                navigator.rootScreen = backAction;
            }
        } else if ((getLoginAccountCount() != 1) || (mergeAccounts)) {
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
        active = true;
        resetAccountView(account);
        account.getConnection().removeAccount(account);
        chatStore.closeChatSession(account);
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
            if (backAction == null) {
                navigator.navigateTo(backAction);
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
            openAccountCount--;
            if (openAccountCount <= 0) {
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
        if (configured == true) {
            // The flag is cleared before saving so the credentials are saved and the text shown
            // only once per setting.
            configured = false;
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
}
