package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds the screens, the domain pickers and the app-wide settings. Statics such as app,
 * accountNames and the three domain pickers are shared by every instance. Each picker's selected
 * index indexes its matching suffix array.
 */
public final class AppContext2
    implements Runnable, IdentityListener, ResourceHolder, ItemHandler {

    private static final String RECORD_STORE_IM_ARCHIVE = "TS_IM_ARCHIVE";
    private static final String IM_HEADER_IMAGE = "/im_header";

    public boolean busy = false;

    public String statusText = null;

    public String pendingText = null;

    public int selectedIndex = 0;

    public static App app;

    private Flags mainMenu;

    private Flags addScreen;

    private Flags chatMenu;

    public static String[] accountNames = null;

    private TextBox messageBox;

    private Flags alertForm;

    private InputField dialog;

    private ImageListMenu contactList;

    private CommandMenu accounts;

    private MessagePanel connection;

    private GridPickerCanvas pickerScreen;

    private ListItem avatarView;

    private InputField addDialog;

    private ListItem headerCanvas;

    private ListItem footerCanvas;

    private TextBox inputBox;

    public GridPickerCanvas baseScreen;

    public boolean alertsEnabled = true;

    private Flags accountMenu;

    private ListItem cancelIcon;

    public ListItem alertItem;

    public ListItem statusItem;

    // Domain suffixes offered by the MSN domain picker; the last entry means "no domain"
    private String[] contactNames = null;

    private static ListItem2 msnDomain;

    private static ListItem2 gtaDomain;

    // Domain suffixes offered by the Google Talk domain picker
    private String[] groupNames = null;

    private static ListItem2 ovi;

    // Domain suffixes offered by the Ovi domain picker
    private String[] hintTexts = null;

    private InputField idField;

    private InputField chatScreen;

    public CheckableItem checkItem;

    public ContactGroups contactStore;

    public Navigator navigator;

    public ResourceLoader stringTable;

    public ConversationStore activeSession;

    private HeaderView baseItem;

    public Splash alertManager;

    public Contact currentAccount;

    public MessageDispatcher messageSender;

    private Vector contacts;

    private Vector accounts2;

    public static boolean ignoreErrors = false;

    public static boolean showSignature = true;

    public static boolean showRoster = false;

    public static boolean fullScreen = true;

    public static String lastMessage = null;

    public static boolean autoConnect = true;

    private CommandMenu alertBox;

    public Messenger messenger;

    private InputField pendingInput = null;

    public String[][] archiveEntries;

    private boolean closing2 = false;

    /**
     * Replaces the domain part of the user name with the selected Google Talk domain.
     */
    private static String applyGtalkDomain(FormItem item) {
        String text;
        int at;
        String result = !Utils.isEmpty(text = ((InputField) item).getString())
                ? (at = text.indexOf('@')) >= 0
                ? text.substring(0, at) + gtaDomain.getString()
                : text + gtaDomain.getString() : gtaDomain.getString();
        ((InputField) item).appendText(result);
        // The caret goes to the first '@' of the result, which is the end of the user part when
        // the picker string supplies the '@'.
        if (result != null) {
            ((InputField) item).setCaret(result.indexOf('@'));
        }
        return result;
    }

    /**
     * Replaces the domain part of the user name with the selected Ovi domain.
     */
    private static String applyOviDomain(FormItem item) {
        String text;
        int at;
        String result = !Utils.isEmpty(text = ((InputField) item).getString())
                ? (at = text.indexOf('@')) >= 0
                ? text.substring(0, at) + ovi.getString()
                : text + ovi.getString() : ovi.getString();
        ((InputField) item).appendText(result);
        if (result != null) {
            ((InputField) item).setCaret(result.indexOf('@'));
        }
        return result;
    }

    /**
     * Cuts the user name right after the '@', or clears it when it starts with '@'.
     */
    private static void keepUserPart(FormItem item) {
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
            ((InputField) item).setCaret(at + 1);
        }
    }

    /**
     * Selects the domain picker entry matching the typed user name, or the last entry if none matches.
     */
    private void syncDomainChoice(FormItem item) {
        ListItem2 choice;
        String[] domains;
        if (currentAccount.isProtocol("msn")) {
            // The last suffix is left out of the search because it is the fallback chosen when
            // nothing matches. The first matching suffix wins, so a suffix that is the tail of
            // another must come after it.
            for (int i = 0; i < this.contactNames.length - 1; i++) {
                String text;
                if ((text = ((InputField) item).getString()).trim().endsWith(this.contactNames[i])) {
                    AppContext2.msnDomain.selected = i;
                    return;
                }
            }
            choice = AppContext2.msnDomain;
            domains = this.contactNames;
        } else if (currentAccount.isProtocol("gta")) {
            for (int i = 0; i < groupNames.length - 1; i++) {
                String text;
                if ((text = ((InputField) item).getString()).trim().endsWith(groupNames[i])) {
                    gtaDomain.selected = i;
                    return;
                }
            }
            choice = gtaDomain;
            domains = groupNames;
        } else {
            if (!currentAccount.isProtocol("ovi")) {
                return;
            }
            for (int i = 0; i < hintTexts.length - 1; i++) {
                String text;
                if ((text = ((InputField) item).getString()).trim().endsWith(hintTexts[i])) {
                    ovi.selected = i;
                    return;
                }
            }
            choice = ovi;
            domains = hintTexts;
        }
        choice.selected = domains.length - 1;
    }

    private void onMsnDomainEvent(FormItem item, int key) {
        if (item == msnDomain) {
            // A real domain replaces the typed one. The last entry strips the domain unless key is
            // 3, which leaves the text as it is.
            if (msnDomain.selected < contactNames.length - 1) {
                applyMsnDomain(chatScreen);
                return;
            }
            if (key != 3) {
                keepUserPart(chatScreen);
                return;
            }
        } else if (item == chatScreen) {
            // Typing in the field moves the picker to the domain the text already ends with.
            syncDomainChoice(chatScreen);
        }
    }

    /**
     * Same handling as onMsnDomainEvent, for the Google Talk picker and its suffixes.
     */
    private void onGtalkDomainEvent(FormItem item, int key) {
        if (item == gtaDomain) {
            if (gtaDomain.selected < groupNames.length - 1) {
                applyGtalkDomain(chatScreen);
                return;
            }
            if (key != 3) {
                keepUserPart(chatScreen);
                return;
            }
        } else if (item == chatScreen) {
            syncDomainChoice(chatScreen);
        }
    }

    /**
     * Same handling as onMsnDomainEvent, for the Ovi picker and its suffixes.
     */
    private void onOviDomainEvent(FormItem item, int key) {
        if (item == ovi) {
            if (ovi.selected < hintTexts.length - 1) {
                applyOviDomain(chatScreen);
                return;
            }
            if (key != 3) {
                keepUserPart(chatScreen);
                return;
            }
        } else if (item == chatScreen) {
            syncDomainChoice(chatScreen);
        }
    }

    private Contact contactAt(int pos) {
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
            if (account.isProtocol("msn") && msnDomain != null && msnDomain.getString().equals(stringTable.getValue(481))) {
                return userId;
            }
            if (account.isProtocol("gta") && gtaDomain != null && gtaDomain.getString().equals(stringTable.getValue(481))) {
                return userId;
            }
            if (account.isProtocol("ovi") && ovi != null && ovi.getString().equals(stringTable.getValue(481))) {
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
        avatarView = null;
        headerCanvas = null;
        footerCanvas = null;
    }

    /**
     * The box is cleared before the reference is dropped.
     */
    private void disposeAlertBox() {
        if (alertBox != null) {
            alertBox.clear();
            alertBox = null;
        }
    }

    /*
     * Creates the shared commands with their labels, types and priorities
     */
    private void initCommands() {
        // stringTable must be loaded first, since every label except the blank ones comes from it.
        Commands.back530 = new MenuCommand(stringTable.getValue(530), 2, 1);
        Commands.ok534 = new MenuCommand(stringTable.getValue(534), 4, 1);
        Commands.ok607 = new MenuCommand(stringTable.getValue(607), 4, 1);
        Commands.ok623 = new MenuCommand(stringTable.getValue(623), 4, 1);
        Commands.back606 = new MenuCommand(stringTable.getValue(606), 2, 2);
        Commands.screen527 = new MenuCommand(stringTable.getValue(527), 1, 12);
        Commands.screen526 = new MenuCommand(stringTable.getValue(526), 1, 12);
        Commands.screen612 = new MenuCommand(stringTable.getValue(612), 1, 12);
        Commands.screen498P12 = new MenuCommand(stringTable.getValue(498), 1, 12);
        Commands.screen525 = new MenuCommand(stringTable.getValue(525), 1, 12);
        Commands.ok613 = new MenuCommand(stringTable.getValue(613), 4, 1);
        Commands.screen592 = new MenuCommand(stringTable.getValue(592), 1, 1);
        Commands.back542 = new MenuCommand(stringTable.getValue(542), 2, 1);
        Commands.ok615 = new MenuCommand(stringTable.getValue(615), 4, 1);
        Commands.blankScreenP1 = new MenuCommand("", 1, 1);
        Commands.ok586 = new MenuCommand(stringTable.getValue(586), 4, 16);
        Commands.back599 = new MenuCommand(stringTable.getValue(599), 2, 2);
        Commands.blankBackP1 = new MenuCommand("", 2, 1);
        Commands.back612 = new MenuCommand(stringTable.getValue(612), 2, 1);
        Commands.back507 = new MenuCommand(stringTable.getValue(507), 2, 2);
        Commands.back494 = new MenuCommand(stringTable.getValue(494), 2, 2);
        Commands.blankBackP3 = new MenuCommand("", 2, 3);
        Commands.screen587P3 = new MenuCommand(stringTable.getValue(587), 1, 3);
        Commands.screen587P2 = new MenuCommand(stringTable.getValue(587), 1, 2);
        Commands.blankScreenP4First = new MenuCommand("", 1, 4);
        Commands.blankScreenP4Second = new MenuCommand("", 1, 4);
        Commands.screen539 = new MenuCommand(stringTable.getValue(539), 1, 5);
        Commands.screen522 = new MenuCommand(stringTable.getValue(522), 1, 5);
        Commands.screen498P3 = new MenuCommand(stringTable.getValue(498), 1, 3);
        Commands.screen523 = new MenuCommand(stringTable.getValue(523), 1, 5);
        Commands.blankScreenP6First = new MenuCommand("", 1, 6);
        Commands.blankScreenP6Second = new MenuCommand("", 1, 6);
        Commands.blankScreenP6Third = new MenuCommand("", 1, 6);
        Commands.screen495 = new MenuCommand(stringTable.getValue(495), 1, 5);
        Commands.blankScreenP6Fourth = new MenuCommand("", 1, 6);
        Commands.blankScreenP6Fifth = new MenuCommand("", 1, 6);
        Commands.blankScreenP6Sixth = new MenuCommand("", 1, 6);
        Commands.blankScreenP6Seventh = new MenuCommand("", 1, 6);
        Commands.blankScreenP6Eighth = new MenuCommand("", 1, 6);
        Commands.blankScreenP6Ninth = new MenuCommand("", 1, 6);
        Commands.blankScreenP7First = new MenuCommand("", 1, 7);
        Commands.blankScreenP7Second = new MenuCommand("", 1, 7);
        // Commands.commandSlotCount must be set before this runs because it sizes the slot array.
        Commands.commandSlots = new MenuCommand[Commands.commandSlotCount];
        Commands.blankScreenP7Third = new MenuCommand("", 1, 7);
        Commands.screen596Labelled = new MenuCommand(stringTable.getValue(596), 1, 7);
        Commands.screen596Labelled.setLabel(stringTable.getValue(620));
        Commands.screen596 = new MenuCommand(stringTable.getValue(596), 1, 7);
        Commands.screen516 = new MenuCommand(stringTable.getValue(516), 1, 7);
        UiConstants.screen595 = new MenuCommand(stringTable.getValue(595), 1, 9);
        Commands.blankScreenP20 = new MenuCommand("", 1, 20);
        Commands.blankScreenP12First = new MenuCommand("", 1, 12);
        Commands.screen519 = new MenuCommand(stringTable.getValue(519), 1, 8);
        Commands.ok616 = new MenuCommand(stringTable.getValue(616), 4, 1);
        new MenuCommand(stringTable.getValue(614), 2, 1);
        Commands.screen505 = new MenuCommand(stringTable.getValue(505), 1, 1);
        Commands.screen502 = new MenuCommand(stringTable.getValue(502), 1, 1);
        Commands.item618 = new MenuCommand(stringTable.getValue(618), 8, 1);
        new MenuCommand(stringTable.getValue(625), 1, 1);
        Commands.screen490 = new MenuCommand(stringTable.getValue(490), 1, 2);
        Commands.screen533 = new MenuCommand(stringTable.getValue(533), 1, 12);
        Commands.blankScreenP12Second = new MenuCommand("", 1, 12);
        Commands.screen501 = new MenuCommand(stringTable.getValue(501), 1, 11);
        Commands.screen491 = new MenuCommand(stringTable.getValue(491), 1, 7);
        Commands.screen608 = new MenuCommand(stringTable.getValue(608), 1, 7);
        UiConstants.back594 = new MenuCommand(stringTable.getValue(594), 2, 1);
        UiConstants.back621 = new MenuCommand(stringTable.getValue(621), 2, 1);
        Commands.parsedLine = new MenuCommand("Parsed Line", 1, 3);
        Commands.screen508 = new MenuCommand(stringTable.getValue(508), 1, 7);
        Commands.screen618 = new MenuCommand(stringTable.getValue(618), 1, 7);
        Commands.screen496 = new MenuCommand(stringTable.getValue(496), 1, 12);
        Commands.screen509 = new MenuCommand(stringTable.getValue(509), 1, 12);
        Commands.blankItemP3 = new MenuCommand("", 8, 3);
        Commands.ok618 = new MenuCommand(stringTable.getValue(618), 4, 3);
        Commands.screen500 = new MenuCommand(stringTable.getValue(500), 1, 12);
        Commands.screen499 = new MenuCommand(stringTable.getValue(499), 1, 2);
        Commands.screen591 = new MenuCommand(stringTable.getValue(591), 1, 20);
        Commands.blankScreenP2First = new MenuCommand("", 1, 2);
        Commands.blankScreenP2Second = new MenuCommand("", 1, 2);
        Commands.screen588 = new MenuCommand(stringTable.getValue(588), 1, 20);
        Commands.screen493 = new MenuCommand(stringTable.getValue(493), 1, 20);
        Commands.screen503 = new MenuCommand(stringTable.getValue(503), 1, 20);
        Commands.screen521 = new MenuCommand(stringTable.getValue(521), 1, 10);
        Commands.screen504 = new MenuCommand(stringTable.getValue(504), 1, 10);
        Commands.screen517 = new MenuCommand(stringTable.getValue(517), 1, 4);
        Commands.screen518 = new MenuCommand(stringTable.getValue(518), 1, 5);
        Commands.screen532 = new MenuCommand(stringTable.getValue(532), 1, 1);
        Commands.back593 = new MenuCommand(stringTable.getValue(593), 2, 3);
        Commands.screen492 = new MenuCommand(stringTable.getValue(492), 1, 3);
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

        Commands.accountCommands = new MenuCommand[numAccounts];
        for (int i = 0; i < numAccounts; i++) {
            Commands.accountCommands[i] = new MenuCommand(accountNames[i], 1, 3);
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

        showSignature = stringTable.getIntWithRadix(32, 10) > 0;
        showRoster = stringTable.getIntWithRadix(172, 10) > 0;
        autoConnect = stringTable.getIntByKey("AUTOHIDEDIS", 10) > 0;
        // MSISDN sources are tried in order, each only if the previous gave nothing: the Nokia
        // system property, then the string table, then the application property.
        if (Utils.isEmpty(lastMessage)) {
            lastMessage = System.getProperty("com.nokia.mid.msisdn");
        }

        if (Utils.isEmpty(lastMessage)) {
            lastMessage = stringTable.getLocalizedFromKeys("msisdn");
            if (Utils.isEmpty(lastMessage)) {
                lastMessage = ((MIDlet) messenger).getAppProperty("MSISDN");
            }
        }

        fullScreen = stringTable.getIntWithRadix(59, 10) > 0;
        Settings.appTitle = stringTable.getLocalizedFromKeys("_CLIENT_ID");
        // Reads the per-protocol property, for example "MSN_CLIENT_ID" for protocol "msn".
        // currentAccount must be set before this runs.
        String appProperty = ((MIDlet) messenger)
                .getAppProperty(currentAccount.protocol.toUpperCase() + "_CLIENT_ID");
        alertsEnabled = stringTable.getIntWithRadix(232, 10) > 0;
        // When the string table has no client id, the protocol property is used and written back
        // so later lookups find it.
        if (Settings.appTitle == null) {
            Settings.appTitle = appProperty;
            stringTable.setText("_CLIENT_ID", Settings.appTitle);
            Settings.localeTag = Settings.appTitle;
        }
        // This assignment decides the final localeTag: the protocol property when alerts are
        // enabled, otherwise appTitle.
        Settings.localeTag = alertsEnabled ? appProperty : Settings.appTitle;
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

        if (activeSession.current.messageCount == 0) {
            alertManager.showText(stringTable.getValue(362), 3000L, 200);
        }
    }

    public final void openChatWith(Contact b) {
        baseItem.setDisplayName(null, b);
    }

    private void showImHeaderIfAny() {
        if (alertBox != null) {
            // The sub-command is removed first so it is added at most once. It stays removed when
            // no account has a bad header.
            alertBox.removeSubCommand(Commands.screen516, UiConstants.headerCommand);

            for (int i = 0; i < accounts2.size(); i++) {
                Contact account;
                // Only the first account with a bad header sets up the screen, and the loop stops
                // there.
                if ((account = (Contact) accounts2.elementAt(i)).hasBadHeader()) {
                    alertBox.addSubCommand(Commands.screen516, UiConstants.headerCommand);
                    app.setupScreen(baseScreen, alertBox, IM_HEADER_IMAGE);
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
            && (connection != null && navigator.currentTarget == connection
            || contactList != null && navigator.currentTarget == contactList)) {
            currentAccount.lastStatus = userId;

            // The UI commands are built lazily, the first time they are needed here.
            if (Commands.progressCommand == null) {
                initUi();
            }

            alertManager.setCommands(Commands.progressCommand, Commands.back606);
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
        if (this.connection == null) {
            this.connection = new MessagePanel(1035);
            this.connection.textAlign = 4;
            this.connection.setHandlers(this, null);
            this.connection.addCommand(UiConstants.archiveCommand, 1);
            this.connection.listener = this;
            this.connection.listener = this;
        } else {
            this.connection.reset();
        }

        // msn and yah accounts get no bottom image.
        if (!currentAccount.protocol.equals("msn") && !currentAccount.protocol.equals("yah")) {
            String imageName = "/" + currentAccount.protocol + "/bg_default";
            Image image = stringTable.getImage(imageName);
            this.connection.bottomImage = image;
        }

        // The new-message badge needs a statusCode of at least 9 and unread messages.
        // showArchiveHeader uses the same test.
        boolean showBadge = currentAccount.statusCode >= 9 && currentAccount.getConnection().hasNewMessages();
        HeaderedScreen screen = this.connection;
        Image topImg = stringTable.getImage(buildResourcePath(IM_HEADER_IMAGE));
        // contactList must already exist, because its selected text becomes the header title.
        String title = contactList.getSelectedText();
        Image secondImg = showBadge
            ? stringTable.getImage("/" + currentAccount.protocol + "/status_newim")
            : null;
        screen.setHeader(topImg, title, secondImg);

        this.connection.headerMode = 1;
        Vector lines = loadArchivedMessages(recordId);
        this.connection.lines = lines;
        this.connection.relayout();
        navigator.pushTarget(this.connection);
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
            rs.deleteRecord(Integer.parseInt(archiveEntries[contactList.getSelectedIndex()][1]));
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

        contactList.setHeader(stringTable.getImage(buildResourcePath(IM_HEADER_IMAGE)),
            stringTable.getValue(578), secondImg);
        contactList.headerMode = 1;
    }
}
