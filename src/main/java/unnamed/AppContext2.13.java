package unnamed;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Screen and command state for one account's chats, status, archives and avatar images. The
 * command handlers here return false when a command is handled and true when it is passed on.
 */
public final class AppContext2
    implements Runnable, ItemListener, ResourceHolder, ItemHandler
{
    public boolean inChat = false;
    /**
     * True only while the emoticon picker is open, so select inserts a code only during that time.
     */
    private boolean pickerActive = false;
    public Account selectedAccount = null;
    public String title = null;
    public String subtitle = null;
    public boolean enabled = true;
    public static App app;
    private ItemMenuScreen mainMenu;
    private ItemMenuScreen addScreen;
    private ItemMenuScreen optionsMenu;
    public static String accountNames[] = null;
    public static String selectedLabel = null;
    private TextBox textBox;
    private ItemMenuScreen archiveDialog;
    private InputField dialog;
    private ImageListMenu contactList;
    private MessagePanel clientForm;
    public Vector contactItems = null;
    /**
     * Integer math gives 40% of the screen height. The multiply comes before the divide so the
     * fraction is not lost: 320 gives 128, and 250 gives 100.
     */
    public static final int previewSize = ContactListCanvas.screenHeight * 40 / 100;
    public int caretPosition = 0;
    private GridPickerCanvas smileyGrid;
    private InputField searchInput;
    private CheckableItem avatarView;
    private CheckableItem optionToggle;
    private ImageListMenu footerBar;
    private TextBox messageBox;
    private ItemMenuScreen settingsMenu;
    private CheckableItem extraToggle;
    private CheckableItem modeToggle;
    public MenuCommand lastCommand;
    public byte imageBytes[];
    public CheckableItem settingToggle;
    private static ListItem2 listItemCache;
    private String groupNames[] = null;
    public byte avatarData[] = null;
    public ContactsView contactsView;
    public ContactStore contactStore;
    public ScreenStack activeSession;
    public ResourceLoader resources;
    public Connection connection;
    public Form mainForm;
    public TextField inputField;
    public ImageListMenu chatListMenu;
    public ChatView chatView;
    private Notifier notifier;
    public AlertManager alertManager;
    private CameraScreen avatarAlert;
    private MessagePanel previewPanel;
    private MessagePanel avatarScreen;
    private InputField avatarPanel;
    private ItemMenuScreen detailsMenu;
    private byte pendingImage[];
    public Account currentAccount;
    public ChatStore chatStore;
    public MessageSender messageSender;
    public static boolean firstLaunch = true;
    public static boolean relaunched = false;
    public boolean needsRefresh = true;
    private HistoryLoader historyLoader;
    private ItemMenuScreen statusScreen;
    private InputField inputBox;
    private CheckableItem awayCheck;
    private InputField nameInput;
    private InputField textInput;
    private ItemMenuScreen imageForm = null;
    private InputField labelInput = null;
    private InputField valueInput = null;
    private boolean avatarLoaded = false;
    public String imageTitle;
    private AvatarGallery avatarGallery = null;
    private CameraScreen searchScreen = null;
    public boolean dirty = false;
    private Image cachedImage = null;
    private byte cachedBytes[] = null;
    private MessagePanel viewerPanel;
    public boolean suspended;
    private boolean waiting;
    public Vector avatarImages = new Vector();
    public Vector imageUrls = new Vector();
    public Vector imageLabels = new Vector();
    public String currentImageName = null;
    public static String defaultImageName = null;
    public String archiveEntries[][];
    private boolean archiveLoaded;
    /**
     * Index of the archive a replace would overwrite, or -1 before any name clash has been found.
     */
    private int lastIndex = -1;
    private boolean overwriteConfirmed = false;
    public boolean initialized = false;

    private boolean saveStatus(Command command)
    {
        if(command == UiConstants.okCommand)
        {
            byte byte0 = currentAccount.statusCode;
            if(currentAccount.isProtocol("yah") || currentAccount.isProtocol("mys") || currentAccount.isProtocol("gta"))
            {
                // For these three protocols the checkbox replaces the current code: 11 when
                // checked, 9 when not.
                if(awayCheck.checked)
                    byte0 = 11;
                else
                    byte0 = 9;
                if(inputBox.getText().trim().length() > 0)
                {
                    String as[][] = currentAccount.smileyCodes;
                    boolean flag = true;
                    int i;
                    for(i = 0; i < as.length; i++)
                        if(inputBox.getText().trim().equals(as[i][0]) && (byte0 + "").equals(as[i][1]))
                        {
                            Message2 message2 = messageSender.buildStatusMessage(byte0, currentAccount);
                            message2.setBody(currentAccount.smileyCodes[i][0], false);
                            currentAccount.statusMessage = currentAccount.smileyCodes[i][0];
                            messageSender.sendAndWait(message2);
                            currentAccount.setStatusCode(byte0);
                            needsRefresh = true;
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
                        currentAccount.smileyCodes[0][0] = inputBox.getText().trim();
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
            message2.setBody(inputBox.getText().trim(), false);
            currentAccount.statusMessage = inputBox.getText().trim();
            messageSender.sendAndWait(message2);
        }
        // Pops the status screen, and also the chat list beneath it if one is there. Nothing is
        // popped when another screen is on top.
        if(activeSession.current == statusScreen)
        {
            activeSession.popScreen();
            if(activeSession.current == chatListMenu)
                activeSession.popScreen();
        }
        // The references are dropped on every path, so the status screen and its fields are built
        // anew the next time.
        statusScreen = null;
        inputBox = null;
        awayCheck = null;
        return false;
    }

    private boolean onArchiveCommand(Command command)
    {
        if(command == CommandSet.confirmCommand)
        {
            String s = null;
            if(dialog != null)
                s = dialog.getText().trim();
            // When there is no dialog, s stays null and goes to the same empty-name check.
            if(Utils.isEmpty(s))
            {
                alertManager.showTextWithData(resources.getString(398), 3000L, 200, 0);
                return false;
            }
            // The index is reloaded before the name check, so both the duplicate test and the
            // refocus below see the archives as they are now.
            reloadArchiveIndex(true);
            // Saves without asking when a replacement is already confirmed or no archives exist
            // yet.
            if(overwriteConfirmed || archiveEntries == null || !(archiveEntries.length > 0))
            {
                boolean flag = true;
                if((flag = saveConversationArchive()) == true)
                {
                    if(archiveLoaded)
                    {
                        activeSession.popScreen();
                        contactList.clearAll();
                        showContactList();
                        // After saving a loaded archive, the list is rebuilt and focus moves to
                        // the entry with the saved name. The last matching index wins, and focus
                        // falls back to 0 when none matches.
                        int j = 0;
                        for(int k = 0; k < archiveEntries.length; k++)
                            if(s.trim().equals(archiveEntries[k][0].trim()))
                                j = k;
    
                        ((ContactListCanvas)contactList).focusIndex = j;
                        archiveLoaded = false;
                        alertManager.showText(resources.getString(447), 4000L, 200);
                    } else
                    {
                        alertManager.showText(resources.getString(395), 4000L, 200);
                        alertManager.musicActive = true;
                    }
                } else
                {
                    alertManager.showText(resources.getString(366), 4000L, 200);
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
                alertManager.setCommands(CommandSet.replaceCommand, UiConstants.backCommand);
                // The largest int is given as the display time here, against 3000 or 4000 for the
                // plain notices. The dialog id 1057 carries the answer.
                alertManager.showTextWithData(resources.getString(557), 0x7fffffffL, 1057, 1, null);
                return false;
            }
            boolean flag1 = true;
            if((flag1 = saveConversationArchive()) == true)
            {
                if(archiveLoaded)
                {
                    activeSession.popScreen();
                    contactList.clearAll();
                    showContactList();
                    int i1 = 0;
                    for(int j1 = 0; j1 < archiveEntries.length; j1++)
                        if(s.trim().equals(archiveEntries[j1][0].trim()))
                            i1 = j1;
    
                    ((ContactListCanvas)contactList).focusIndex = i1;
                    archiveLoaded = false;
                    alertManager.showText(resources.getString(447), 4000L, 200);
                } else
                {
                    alertManager.showText(resources.getString(395), 4000L, 200);
                    alertManager.musicActive = true;
                }
            } else
            {
                alertManager.showText(resources.getString(366), 4000L, 200);
            }
        } else
        {
            // Any command other than confirm closes the dialog and drops it, so the next save
            // builds a fresh one.
            activeSession.popScreen();
            archiveDialog.close();
            archiveDialog = null;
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
        if(command == CommandSet.renameCommand)
        {
            openContact(archiveEntries[contactList.getSelectedIndex()][1]);
        } else
        {
            String s;
            if(command == CommandSet.deleteCommand)
            {
                s = archiveEntries[contactList.getSelectedIndex()][0];
                alertManager.showTextWithData(ResourceLoader.replace(resources.getString(547), "%U", s), 0x7fffffffL, 1030, 1, null);
            } else
            {
                if(command != CommandSet.editCommand)
                {
                    currentAccount.openList = null;
                    contactList.clearAll();
                    return true;
                }
                // archiveLoaded marks an edit, so saving later refocuses the list on the saved
                // entry.
                archiveLoaded = true;
                showChatForm(archiveEntries[contactList.getSelectedIndex()][0], false);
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
        String s = connection.details.title;
        if(command == CommandSet.callCommand)
        {
            // Builds a tel: URI from the contact command's label with spaces and dashes removed.
            // If platformRequest throws, the exception is swallowed and nothing is shown.
            String s1 = "tel:";
            String s2 = CommandSet.contactCommand.label;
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
            String s4 = CommandSet.contactCommand.label.toLowerCase();
            openUrl(s4);
        } else
        if(command == CommandSet.reloadCommand)
        {
            refreshList();
        } else
        //Initiate the chat with selected Contact
        if(command == CommandSet.chatCommand)
        {
            archiveLoaded = false;
            Contact contact = null;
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
            needsRefresh = true;
            Message2 message22 = messageSender.buildStatusMessage((byte)11, currentAccount);
            if(currentAccount.isProtocol("yah") || currentAccount.isProtocol("gta"))
                message22.setBody("", false);
            if(currentAccount.statusMessage == null)
                currentAccount.statusMessage = "";
            message22.setBody(currentAccount.statusMessage, false);
            messageSender.sendAndWait(message22);
        } else
        if(command == CommandSet.idleCommand)
        {
            currentAccount.setStatusCode((byte)9);
            needsRefresh = true;
            Message2 message23 = messageSender.buildStatusMessage((byte)9, currentAccount);
            if(currentAccount.isProtocol("yah") || currentAccount.isProtocol("gta"))
                message23.setBody("", false);
            if(currentAccount.statusMessage == null)
                currentAccount.statusMessage = "";
            message23.setBody(currentAccount.statusMessage, false);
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
        if(command == UiConstants.nextCommand)
        {
            // The draft is stored before the view is reset, so the typed text survives leaving the
            // chat.
            ChatDetails details = connection.details;
            details.draft = inputField.getString();
            chatView.reset();
            // drop the conversations that are in state 0
            Enumeration enumeration = connection.chatKeys();
            while(enumeration.hasMoreElements())
            {
                String key = (String)enumeration.nextElement();
                ChatDetails chat;
                if((chat = connection.getChat(key)).state == 0)
                    connection.removeConversation(chat.title);
            }
            if(!contactStore.saved)
                contactStore.save();
            currentAccount.refresh(true);
            avatarAlert = null;
            inChat = false;
            activeSession.popScreen();
            selectAccount(currentAccount);
            contactsView.refresh();
            // details is cleared last, after selectAccount and contactsView.refresh have run.
            connection.details = null;
        } else
        if(command == CommandSet.loadHistoryCommand)
        {
            String groupName = contactStore.groupOf(s);
            Contact contact1;
            if((contact1 = contactStore.findContact(groupName, s)) == null)
                contact1 = contactStore.createGroup(s);
            if(contact1 != null)
            {
                Vector vector = buildRecipients(contact1);
                Vector vector1 = HistoryStore.getInstance().historyFor(contact1.address);
                // Any running history load is cancelled before a new request starts, so two loads
                // never fill the same view.
                if(historyLoader != null)
                    historyLoader.cancel();
                currentAccount.filterText = "";
                // Request 1042 is marked as expecting a reply and sent with sendAndWait before the
                // history screen opens.
                Message2 message21 = createMessage(1042);
                message21.setRecipients((Vector)null, contact1.address);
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
            ChatDetails details = connection.details;
            // The field is cleared before the empty check, so an empty send only shows the notice
            // and the field stays empty.
            inputField.setString("");
            if(contactName1.length() == 0)
                alertManager.showText(resources.getString(362), 3000L, 1014);
            else
            {
                connection.sendLeave(contactName1);
                //Scroll to the newest entry when auto-scroll is on
                int size = chatView.chat.entries.size();
                // Scrolls to the newest entry only when the chat already has entries and
                // auto-scroll is on.
                if(size > 0 && currentAccount.autoScroll)
                    ChatView.dispatchCommand(null, CommandSet.chatCommand);
                chatView.requestRepaint();
                String contactName2 = currentAccount.userId;
                messageSender.sendMessage(contactName1, contactName2, details.title, currentAccount, false);
            }
        } else
        if(command == CommandSet.avatarCommand)
            showAvatar();
        else
        if(command == CommandSet.historyCommand)
            displayMessage(s, currentAccount);
        else
        if(command == CommandSet.msnCommand)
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
                String s12 = currentAccount.getConnection().details.userName;
                alertManager.resetColors();
                // Dialog 1008 carries the selected title s as its data, so the answer knows which
                // contact it is for.
                alertManager.showTextWithData(ResourceLoader.replace(getLocalizedString(41, currentAccount), "%U", s12), 0x7fffffffL, 1008, 1, s);
            }
        } else
        if(command == CommandSet.removeCommand)
        {
            alertManager.resetColors();
            String s5 = currentAccount.getConnection().details.userName;
            alertManager.showTextWithData(ResourceLoader.replace(resources.getString(562), "%U", s5), 0x7fffffffL, 1009, 1, s);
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
        if(command == UiConstants.declineCommand || command == CommandSet.cancelCommand || command == CommandSet.closeCommand)
        {
            sendImage();
        } else
        if(command == CommandSet.archiveCommand)
        {
            chatView.chat.wasModified = false;
            String s6 = connection.details.title;
            Message2 message25 = messageSender.getPending(s6);
            if(message25 != null)
            {
                if(message25.payload != null)
                {
                    Message2 message26 = createMessage(263);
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
            String s8 = currentAccount.getConnection().details.title;
            chatStore.cancelPendingMessage(s8);
            byte bytes[] = (byte[])messageSender.pendingTransfers.get(s8);
            if(bytes != null)
            {
                Message2 message27 = createMessage(263);
                message27.setPayload(s8, bytes);
                messageSender.sendAndWait(message27);
            }
            messageSender.pendingTransfers.remove(s8);
            currentAccount.getConnection().details.pending = false;
            MessageSender.markChatRead(s8, currentAccount);
            messageSender.detachChat(currentAccount.getConnection().details);
        } else
        {
            // Every command not handled above ends here and returns true, whether or not its label
            // matched an account name.
            int i = 0;
            do
            {
                if(i >= CommandSet.menuLabels.length)
                    break;
                if(command.getLabel().equals(AppContext2.accountNames[i]))
                {
                    String s9 = contactStore.groupKeyFor(s);
                    // Remembers the matched name in selectedLabel before the text input opens.
                    selectedLabel = AppContext2.accountNames[i];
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
        if(command == UiConstants.selectCommand)
        {
            // Select acts only while the picker is open. Otherwise it returns false and does
            // nothing.
            if(!pickerActive)
            {
                return false;
            } else
            {
                smileyGrid.getSelectedIndex();
                pickerActive = false;
                activeSession.popScreen();
                // The caret is read after the picker is popped, and the code for the chosen cell
                // is inserted at that position.
                caretPosition = inputField.getCaretPosition();
                inputField.insert(currentAccount.protocolNames[smileyGrid.getSelectedIndex()], caretPosition);
                return false;
            }
        }
        if(command == UiConstants.nextCommand)
        {
            pickerActive = false;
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
        if((command != CommandSet.sendCommand && command != CommandSet.altSendCommand) || activeSession.current != messageBox)
        {
            if(command == UiConstants.nextCommand)
            {
                selectedLabel = "";
                CommandSet.sendCommand.setLabel(getLocalizedString(48, currentAccount));
                ChatDetails details = connection.details;
                // A conversation still in state 0 is removed, and two screens are popped instead
                // of one.
                if(details.state == 0)
                {
                    activeSession.popScreen();
                    connection.removeConversation(details.title);
                    activeSession.popScreen();
                    notifier.setDisplayName(null, currentAccount);
                    chatView.reset();
                } else
                {
                    activeSession.popScreen();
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
            activeSession.popScreen();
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
        if(command == UiConstants.nextCommand)
        {
            activeSession.popScreen();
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
        if(command == UiConstants.nextCommand)
        {
            activeSession.popScreen();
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
        if(command == UiConstants.nextCommand)
        {
            activeSession.popScreen();
            if(viewerPanel != null)
                viewerPanel = null;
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
            Image image = Image.createImage(imageBytes, 0, imageBytes.length);
            Image image2 = Utils.tileToSquare(image);
            try
            {
                avatarData = Utils.encodeBmp(image2);
            }
            catch(IOException _ex)
            {
                avatarData = imageBytes;
            }
            decodeImage(imageBytes);
            cachedBytes = imageBytes;
            // The file name falls back in two steps: first to the default name, then to the
            // capture screen's name, then to the default again if that name is empty.
            String fileName = AppContext2.defaultImageName;
            if(searchScreen != null)
                fileName = searchScreen.fileName;
            if(Utils.isEmpty(fileName))
                fileName = AppContext2.defaultImageName;
            imageTitle = storeValueOrEncode(fileName);
            cachedImage = Image.createImage(imageBytes, 0, imageBytes.length);
            // Only the width is checked against the limit from resource 245, read in base 10. A
            // wider image is scaled to a square of that size.
            int i = resources.getIntWithRadix(245, 10);
            if(cachedImage.getWidth() > i)
                cachedImage = Utils.scaleImage(cachedImage, i, i);
            avatarGallery.setImage(cachedImage);
            activeSession.navigateTo(imageForm);
            if(searchScreen != null)
                searchScreen = null;
            if(footerBar != null)
                closeGallery();
            avatarLoaded = true;
            return false;
        }
        if(command == UiConstants.nextCommand)
        {
            // Back depends on what is on top: the gallery is just popped, the capture screen also
            // restores the account's image, and anything else returns to the main form.
            if(activeSession.topScreen() == footerBar)
            {
                activeSession.popScreen();
            } else
            if(searchScreen != null && activeSession.topScreen() == searchScreen)
            {
                cachedImage = null;
                cachedBytes = null;
                avatarGallery.setImage(currentAccount.cachedImage);
                activeSession.popScreen();
                if(previewPanel != null)
                {
                    previewPanel.reset();
                    previewPanel = null;
                }
                return false;
            } else
            {
                activeSession.navigateTo(mainForm);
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
                String s = (String)imageLabels.elementAt(footerBar.getSelectedIndex());
                currentImageName = s;
                try
                {
                    // An Exception is swallowed, so imageBytes keeps its earlier value. Any other
                    // Throwable shows notice 371 and stops.
                    imageBytes = Utils.readFile(CommandSet.photosDir + s);
                }
                catch(Exception _ex) { }
                catch(Throwable _ex)
                {
                    alertManager.showText(resources.getString(371), 0x7fffffffL, 200);
                    return false;
                }
                if(footerBar != null)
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
                String s1 = (String)imageLabels.elementAt(footerBar.getSelectedIndex());
                imageBytes = Utils.readFile(CommandSet.photosDir + s1);
            }
            catch(Exception _ex) { }
            catch(Throwable _ex)
            {
                alertManager.showText(resources.getString(371), 0x7fffffffL, 200);
                return false;
            }
            if(footerBar != null)
                closeGallery();
            cachedImage = Image.createImage(imageBytes, 0, imageBytes.length);
            try
            {
                avatarData = Utils.encodeBmp(Utils.tileToSquare(cachedImage));
            }
            catch(IOException _ex)
            {
                avatarData = imageBytes;
            }
            decodeImage(imageBytes);
            cachedBytes = imageBytes;
            imageTitle = storeValueOrEncode(defaultImageName);
            int j = resources.getIntWithRadix(245, 10);
            if(cachedImage.getWidth() > j)
                cachedImage = Utils.scaleImage(cachedImage, j, j);
            avatarGallery.setImage(cachedImage);
            activeSession.navigateTo(imageForm);
            if(searchScreen != null)
                searchScreen = null;
            avatarLoaded = true;
        } else
        if(command == UiConstants.selectCommand)
        {
            lastCommand = UiConstants.selectCommand;
            if(avatarImages.size() > 0)
            {
                String s3 = (String)imageLabels.elementAt(footerBar.getSelectedIndex());
                String s2 = (String)imageUrls.elementAt(footerBar.getSelectedIndex());
                try
                {
                    imageBytes = Utils.readFile(s2);
                }
                catch(Exception _ex) { }
                catch(Throwable _ex)
                {
                    alertManager.showText(resources.getString(371), 0x7fffffffL, 200);
                    return false;
                }
                // The dirty flag decides which viewer opens the loaded bytes.
                if(dirty)
                    showImage(imageBytes, s3, CommandSet.selectImageCommand);
                else
                    showImageData(imageBytes, s3);
            }
        } else
        if(command == UiConstants.nextCommand)
        {
            // Restores the menu label on leaving the gallery, because other screens change it.
            CommandSet.menuCommand.setLabel(resources.getString(517));
            activeSession.popScreen();
            if(footerBar != null)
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
        if(command == UiConstants.nextCommand)
        {
            activeSession.popScreen();
            avatarScreen = null;
            // The avatar screen reference is dropped before the gc request, so the image it held
            // can be reclaimed.
            System.gc();
            return false;
        }
        if(command == CommandSet.confirmCommand)
        {
            // The image bytes are taken from the avatar screen before setupScreens runs.
            pendingImage = avatarScreen.imageData;
            setupScreens();
            return false;
        } else
        {
            return true;
        }
    }


    private boolean onUploadCommand(Command command)
    {
        if(command == CommandSet.confirmCommand)
        {
            String s = avatarPanel.getText();
            if(s == null || s.length() <= 0)
            {
                alertManager.showText(resources.getString(346), 0x7fffffffL, 200);
                return false;
            }
            // Files are always saved with a .jpg suffix after the typed name.
            String s1 = avatarPanel.getText() + ".jpg";
            byte byte0 = Utils.writeFile(pendingImage, CommandSet.photosDir + s1, false);
            String s2 = getLabel(byte0);
            if(s2 != null)
            {
                // Result 2 asks for confirmation with dialog 1063. Result 3 returns to the main
                // form with the file name put in place of %U. Any other result that has a label
                // only shows it.
                if(byte0 == 2)
                {
                    alertManager.setCommands(CommandSet.okImageCommand, UiConstants.backCommand);
                    alertManager.showTextWithData(s2, 0x7fffffffL, 1063, 1);
                } else
                {
                    if(byte0 == 3)
                    {
                        avatarScreen = null;
                        activeSession.navigateTo(mainForm);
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
        if(command == UiConstants.backCommand)
            activeSession.popScreen();
        releaseLoginForm();
        return false;
    }

}
