package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppContext2
        implements Runnable, ItemListener, ResourceHolder, ItemHandler {

    private static final String RMS_ARCHIVE_BASE = "TS_IM_ARCHIVE";
    private static final String RMS_ALERT_ARCHIVE = "IMT_ARCHIVE";
    public static final int panelHeight;

    static {
        // Forty percent of the screen height, e.g. 128 for a 320-pixel canvas. readArchiveLines
        // also uses it as the pixel width for truncating speaker names.
        panelHeight = (BaseCanvas.height * 40) / 100;
    }

    static {
        activeSlot = 0;
    }

    private static ListItem2 bigFont;
    public static ArrowBar appLabels;
    public static App app;
    public static String[] accountNames = null;
    public static int activeSlot;
    public static boolean autoConnect = true;
    public static boolean sessionFlag = false;
    public boolean allowAutoSave;
    private boolean archiveLoaded;
    public AppContext navigator;
    public ResourceLoader stringTable;
    public Messenger messenger;
    public ConversationStore activeSession;
    public ContactListScreen chatList;
    public ConversationItem chatView;
    public ListItem avatarItem;
    public ListItem firstInfoItem;
    public ListItem errorLog;
    public Image avatarImage;
    public ItemMenuScreen backTarget;
    public Vector historyList;
    public CheckableItem autoLogin;
    public CheckableItem cancelIcon;
    public CheckableItem bannerItem;
    public Contact currentAccount;
    public Contact currentContact = null;
    public String statusText = null;
    public String pendingText = null;
    public String currentLabel = null;
    public boolean busy = false;
    public int selectedIndex = 0;
    public Vector queueE = new Vector();
    public String[][] archiveEntries;
    public MenuCommand lastCommand;
    public Splash alertManager;
    private Vector contacts;
    private Vector accounts2;
    private ItemMenuScreen mainMenu;
    private ItemMenuScreen chatMenu;
    private ItemMenuScreen alertForm;
    private ImageListMenu contactList;
    private ImageListMenu backActionList;
    private ItemMenuScreen backAction;
    private ItemMenuScreen avatarScreen;
    private CommandMenu accounts;
    private CommandMenu alertBox;
    private TextBox inputBox;
    private InputField loginField;
    private InputField passwordField;
    private InputField alertDialog;
    private InputField addressItem = null;
    private InputField avatarField = null;
    private InputField dialog;
    private InputField aboutScreen;
    private InputField aboutDetail;
    private InputField aliasInput;
    private CheckableItem headerCanvas;
    private CheckableItem alertItem;
    private ContactEntry accountInfo;
    private Thread workerThread;
    private boolean started = false;

    /**
     * Form values are copied only while the chat menu is on top and an account is selected.
     * modified is set first, so the account stays flagged even if a read below throws.
     */
    public final void syncAccountState() {
        if (navigator.currentTarget != chatMenu || currentAccount == null) {
            return;
        }
        currentAccount.modified = true;

        currentAccount.login = loginField.getText();

        currentAccount.password = passwordField.getText();

        currentAccount.autoLogin = autoLogin.checked;

        currentAccount.showBanner = bannerItem.checked;

        if (currentAccount.isProtocol("msn")
                && currentAccount.login != null
                && currentAccount.login.trim().indexOf(64) < 1) {
            return;
        }
    }

    private void openContactList() {
        if (contactList == null) {
            contactList = new ImageListMenu(1036);
            contactList.setColors(buttonColors);
            accounts = CommandMenu.getInstance();
            contactList.owner = this;
            accounts.listener = this;
        }
        // The index is reloaded before archiveEntries.length is read, so records saved since the
        // last visit appear.
        reloadArchiveIndex(true);
        refreshHeader();
        contactList.clearAll();
        if (archiveEntries.length > 0) {
            contactList.showNumbers = true;
            contactList.emptyText = null;
            contactList.addCommand(Theme.helpCommand);
            contactList.setCommandListener(this, CommandSet.archiveCommand);

            // Rows with a null name are skipped, but each key keeps its original index, so a key
            // always maps back to its row in archiveEntries.
            for (int i = 0; i < archiveEntries.length; i++) {
                if (archiveEntries[i][0] != null) {
                    contactList.addKeyedItem("" + i, archiveEntries[i][0]);
                }
            }
        } else {
            // An empty archive shows string 438 instead of rows, with numbering and the left
            // command removed.
            contactList.showNumbers = false;
            contactList.addCommand((MenuCommand) null, 0);
            contactList.setCommandListener(this, null);
            contactList.emptyText = stringTable.getValue(438);
        }
        contactList.addCommand(Theme.nextCommand, 1);
        navigator.pushTarget(contactList);
    }

    private void showChatForm(String sender, boolean isOutgoing) {
        String label;
        // The form and its name field are built once and reused; commands and contents are reset
        // on every call.
        if (alertForm == null) {
            alertForm = new ItemMenuScreen(this, 1034);
            alertForm.owner = this;

            dialog = new InputField(stringTable.getValue(627),
                    2, Theme.plainFont, Theme.boldFont);
        }
        alertForm.addCommand(Theme.backCommand, 1);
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
            int indent = ((ChatLine) entries.elementAt(i)).column;
            String fragment = ((ChatLine) entries.elementAt(i)).text;
            StringBuffer buf = new StringBuffer();
            stream.writeString(fragment);
            // On the first pass an entry is compared with its own column, so it never breaks
            // there. Every outer pass therefore consumes at least one entry, which keeps the loop
            // finite.
            do {
                int col = ((ChatLine) entries.elementAt(i)).column;
                fragment = ((ChatLine) entries.elementAt(i)).text;
                // Null text counts as "" only for the boundary test; the fragment appended below
                // comes from a different field.
                if (fragment == null) {
                    fragment = "";
                }
                if (indent < col && (fragment.compareTo("<") == 0
                        || fragment.compareTo(">") == 0)) {
                    break;
                }
                buf.append(((ChatLine) entries.elementAt(i)).fragment);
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
                        Theme.plainFont, panelHeight);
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
        String login;
        String password;
        if (contact.slotIds[contact.slot] == -1) {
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

        contact.logins[contact.slot] = login;
        contact.passwords[contact.slot] = password;
        contact.infos[contact.slot] = info;

        contact.addEntry(login, password, info, contact.autoLogin,
                contact.slot, contact.showBanner);

        // Except for aim, currentIndex follows the default flag. A default contact claims its
        // slot; a non-default one releases the slot only if it currently holds it.
        if (!contact.isProtocol("aim")) {
            if (isDefault) {
                contact.currentIndex = contact.slot;
            } else if (contact.slot == contact.currentIndex) {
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
            backActionList.owner = this;
            backActionList.showIcons = true;
            alertBox = CommandMenu.getInstance();
            alertBox.listener = this;
            backActionList.addCommandItem(appLabels, messenger);
        } else {
            BaseCanvas.redrawPending = false;
            backActionList.clearAll();
        }
        backActionList.addCommand(Theme.helpCommand);
        String sender = getLabel(18, contact);
        CommandSet.accountCommand.setText(sender);
        backActionList.setCommandListener(this, CommandSet.accountCommand);

        // Sorting works on a copy, so contact.logins keeps the slot order that the slot-indexed
        // arrays in markRead rely on.
        String[] names = new String[contact.logins.length];
        System.arraycopy(contact.logins, 0, names, 0, names.length);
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
                backActionList.addCommand(Theme.nextCommand, 1);
            } else {
                backActionList.addCommand(Theme.exitCommand, 1);
            }
        } else {
            backActionList.addCommand(Theme.exitCommand, 1);
        }
        backActionList.setImageAndText((Image) null, stringTable.getValue(570));

        if (currentAccount.isProtocol("ovi")) {
            int indent = Theme.plainFont.getHeight();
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
        String[] accountNames = contact.logins;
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
        if ((session = activeSession.current) == null && currentLabel != null) {
            session = activeSession.getConversation(
                    currentLabel);
            currentLabel = null;
        }
        RecordDataStream stream = new RecordDataStream();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RMS_ARCHIVE_BASE, true);
            int recordId;
            if (archiveLoaded) {
                String tempName = null;
                int index = Integer.parseInt(
                        archiveEntries[contactList.getSelectedIndex()][1]);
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
                RecordDataStream.saveRecord(RMS_ARCHIVE_BASE, recordId,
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
            ((MIDlet) messenger).platformRequest("tel:" + number);
            return;
        } catch (Exception e) {
            alertManager.showAnimatedText(stringTable.getValue(355),
                    2147483647L, 11014, 0);
            return;
        }
    }

    private void resetAlert() {
        sessionFlag = false;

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
                avatarItem.setImage(image);
                if (entry.options != null) {
                    firstInfoItem.setImage(entry.options[0]);
                    errorLog.setImage(entry.options[1]);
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
        this.accountInfo = accountInfo;
        this.historyList = history;
        if (backTarget == null) {
            backTarget = new ItemMenuScreen(this, 1058);
        } else {
            backTarget.clearAll();
        }
        backTarget.owner = messenger;
        setBannerColors();
        info = getLabel(33, currentAccount);
        String bannerText = ((String) params.elementAt(2)).equals(" - ") ? ""
                : " - " + (String) params.elementAt(2);
        String prefix = info;
        info = prefix + bannerText;
        backTarget.setImageAndText(stringTable.getImage(
                buildResourcePath("/im_header")), info);
        backTarget.layoutMode = 1;
        backTarget.addCommand(Theme.nextCommand, 1);
        backTarget.setCommandListener(messenger, null);
        if (historyList != null) {
            alertBox = CommandMenu.getInstance();
            backTarget.addCommand(Theme.helpCommand);
        } else {
            CommandSet.detailCommand.setText(stringTable.getValue(590));
            backTarget.addCommand(CommandSet.detailCommand, 0);
        }

        if (currentAccount.isProtocol("msn")) {
            if (currentAccount.protocolVersion == 13) {
                avatarItem = new ListItem(9, 4, "");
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
                    avatarItem.setImage(accountInfo.image);
                } else {
                    int w = accountInfo.image.getWidth();
                    int tw = stringTable.getIntWithRadix(244, 10);
                    image = accountInfo.image;
                    if (w > tw) {
                        image = Utils.scaleImage(accountInfo.image, tw, tw);
                    }
                    avatarImage = accountInfo.image;
                    avatarItem.setImage(image);
                }
                backTarget.addItem(avatarItem);
            }
        }
        inputField = new InputField("", 16, Theme.plainFont, Theme.boldFont);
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
                inputField = new InputField("", 16, Theme.plainFont, Theme.boldFont);
                inputField.setText(stringTable.getValue(633));
                inputField.hideFill = true;
                backTarget.addItem(inputField);
                String bannerText2 = (String) params.elementAt(0);
                firstInfoItem = new ListItem(-1, 4, bannerText2);
                backTarget.addItem(firstInfoItem);
                inputField = new InputField("", 16, Theme.plainFont, Theme.boldFont);
                inputField.setText(stringTable.getValue(635));
                inputField.hideFill = true;
                backTarget.addItem(inputField);
                bannerText2 = (String) params.elementAt(1);
                errorLog = new ListItem(-1, 4, bannerText2);
                backTarget.addItem(errorLog);
            }
        }
        if (!currentAccount.isProtocol("aim")) {
            inputField = new InputField("", 16, Theme.plainFont, Theme.boldFont);
            info = getLabel(15, currentAccount);
            inputField.setText(info);
            inputField.hideFill = true;
            backTarget.addItem(inputField);
            String title2 = (String) params.elementAt(2);
            BaseItem dataField = new ListItem(-1, 4, title2);

            ((ListItem) dataField).font = Theme.plainFont;

            backTarget.addItem(dataField);
        }
        if (currentAccount.isProtocol("msn")) {
            inputField = new InputField("", 16, Theme.plainFont, Theme.boldFont);
            info = getLabel(10, currentAccount);
            inputField.setText(info);
            inputField.hideFill = true;
            backTarget.addItem(inputField);

            String title2 = (String) params.elementAt(3);
            BaseItem dataField = new ListItem(-1, 4, title2);

            ((ListItem) dataField).font = Theme.plainFont;

            backTarget.addItem(dataField);
        }
        inputField = new InputField("", 16, Theme.plainFont, Theme.boldFont);
        info = getLabel(16, currentAccount);
        inputField.setText(info);
        inputField.hideFill = true;
        backTarget.addItem(inputField);
        String infoTitle = (String) params.elementAt(5);
        if (currentAccount.isProtocol("mys")) {
            infoTitle = stripDomain(infoTitle, currentAccount);
        }
        BaseItem detailField = new ListItem(-1, 4, infoTitle);
        detailField.font = Theme.plainFont;
        detailField.setWrap(true);
        backTarget.addItem(detailField);
        if (!currentAccount.isProtocol("mys")
                && !currentAccount.isProtocol("gta")) {
            inputField = new InputField("", 16, Theme.plainFont, Theme.boldFont);
            info = stringTable.getValue(628);
            inputField.setText(info);
            inputField.hideFill = true;
            backTarget.addItem(inputField);
            detailField = new InputField(((String) params.elementAt(6)).trim(), 12);
            backTarget.addItem(detailField);
        }
        if (history != null) {
            inputField = new InputField("", 16, Theme.plainFont, Theme.boldFont);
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
}
