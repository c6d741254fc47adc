package unnamed;

/**
 * This class holds shared static commands and tables. Its constructor is private, so it is never
 * instantiated.
 */
public final class CommandSet
  extends BaseCanvas
{
  // Menu commands
  public static MenuCommand commandA;
  public static MenuCommand commandB;
  public static MenuCommand commandC;
  public static MenuCommand commandD;
  public static MenuCommand commandE;
  public static MenuCommand commandF;
  public static MenuCommand commandG;
  public static MenuCommand commandH;
  public static MenuCommand commandI;
  public static MenuCommand commandJ;
  public static MenuCommand commandK;
  public static MenuCommand commandL;
  public static MenuCommand commandM;
  public static MenuCommand commandN;
  public static MenuCommand commandO;
  public static MenuCommand commandP;
  public static MenuCommand commandQ;
  public static MenuCommand commandR;
  public static MenuCommand commandS;
  public static MenuCommand commandT;
  public static MenuCommand commandU;
  public static MenuCommand commandV;
  public static MenuCommand commandW;
  /**
   * This is the only command built during class initialisation. Every other command field starts
   * null here.
   */
  public static MenuCommand statusLater = new MenuCommand("Later", 1, 1);
  public static MenuCommand commandY;
  public static MenuCommand commandZ;
  public static MenuCommand commandUpperA;
  public static MenuCommand commandUpperB;
  public static MenuCommand commandUpperC;
  public static MenuCommand commandUpperD;
  public static MenuCommand commandUpperE;
  public static MenuCommand commandUpperF;
  public static MenuCommand commandUpperG;
  public static MenuCommand commandUpperH;
  public static MenuCommand commandUpperI;
  public static MenuCommand commandUpperJ;
  public static MenuCommand commandUpperK;
  public static MenuCommand commandUpperL;
  public static MenuCommand commandUpperM;
  public static MenuCommand commandUpperN;
  public static MenuCommand commandUpperO;
  public static MenuCommand commandUpperP;
  public static MenuCommand commandUpperQ;
  public static MenuCommand commandUpperR;
  public static MenuCommand commandUpperS;
  public static MenuCommand commandUpperT;
  public static MenuCommand commandUpperU;
  public static MenuCommand commandUpperV;
  public static MenuCommand commandUpperW;
  public static MenuCommand commandUpperX;
  public static MenuCommand commandUpperY;
  public static MenuCommand commandUpperZ;
  public static MenuCommand commandAa;
  public static MenuCommand commandAb;
  public static MenuCommand commandAc;
  public static MenuCommand commandAd;
  public static MenuCommand commandAe;
  public static MenuCommand commandAf;
  public static MenuCommand commandAg;
  public static MenuCommand commandAh;
  public static MenuCommand commandAi;
  public static MenuCommand commandAj;
  public static MenuCommand commandAk;
  public static MenuCommand commandAl;
  public static MenuCommand commandAm;
  public static MenuCommand[] commandArrayA = null;
  public static MenuCommand commandAn;
  public static MenuCommand commandAo;
  public static MenuCommand commandAp;
  public static MenuCommand commandAq;
  public static MenuCommand commandAr;
  public static MenuCommand commandAs;
  public static MenuCommand commandAt;
  public static MenuCommand commandAu;
  public static MenuCommand commandAv;
  public static MenuCommand commandAw;
  public static MenuCommand commandAx;
  public static MenuCommand commandAy;
  public static MenuCommand commandAz;
  public static MenuCommand commandAA;
  public static MenuCommand commandAB;
  public static MenuCommand commandAC;
  public static MenuCommand commandAD;
  public static MenuCommand commandAE;
  public static MenuCommand commandAF;
  public static MenuCommand commandAG;
  public static MenuCommand commandAH;
  public static MenuCommand[] commandArrayB = null;
  public static MenuCommand commandAI;
  
  public static int padding = 4;
  /**
   * This is read once at class load. System.getProperty returns null for an unset property, so
   * photosDir is then null.
   */
  public static final String photosDir = 
		  System.getProperty("fileconn.dir.photos") == null ? null : System.getProperty("fileconn.dir.photos").trim();
  public static String brandName = "BRANDNAME";
  /**
   * 25600 is 25 * 1024.
   */
  public static int sizeLimit = 25600;
  public static final byte[] zeroPair = { 0, 0 };
  public static final String[] textSmileys = { ":D", "}:)", ":Z", "B)", "%)", ":E", ":)", ":X", ":x", ":))", "X(", "X)", "-:", "Q)", ":G", "P)", ":O", ":{", ":B", ":,", ":|", ":p", "B|", ";-)", ":[", ":?" };
  public static final String[] asciiEmoticons = { ":-)", ")-:", ";-)", ":-P", "*JOKINGLY*", ":'(", "*KISSED*", ":-*", ":-[", "O:-)", ":-X", ":-\\", ">:o", ":-D", ":-$", "=-O", "*-)", "[:-}", "*TIRED*", ":-!", "*STOP*", "*KISSING*", "]:->", "@}->--", "@=", "*THUMBS UP*", "*DRINK*", "*IN LOVE*" };
  public static final String[] shortAsciiEmoticons = { ":-)", ";-)", "O:-)", ":-D", ":-\\", ">:O", ":'(", ":-[", "=-O", ":-P", ":-*", ":-(", ":-$", ":-X", "8-)", ":-!" };
  /**
   * The second half repeats the first with nose or case variants, so the same face appears at two
   * indices.
   */
  public static final String[] extendedAsciiEmoticons = { ":-)", ":))", ":D", ":-&", ":|", ":-S", ">:P", "=P~", ":X", "B-)", ":-?", ":P", "(:|", ">:D<", ":-W", "~X(", "O:-)", ":-B", ">:)", ":-$", ":>", ";;)", ":-O", "@-)", ";)", "X-(", ":\">", "<:-P", ":-/", "/:)", "8-|", "=))", "L-)", ":*", "#-O", "#:-S", ":-SS", ":(", ":^O", "=((", ":)", ":-))", ":-D", ":-&", ":-|", ":-S", ">:P", "=P~", ":X", "B-)", ":-?", ":-P", "(:|", ">:D<", ":-W", "~X(", "O:-)", ":-B", ">:)", ":-$", ":->", ";;)", ":O", "@-)", ";-)", "X(", ":\">", "<:-P", ":-/", "/:)", "8-|", "=))", "L-)", ":-*", "#-O", "#:-S", ":-SS", ":-(", ":^O", "=((" };
  /**
   * The second half mirrors the first with nose and upper-case forms, for example "(nah)" and
   * "(NAH)". Each face therefore has two indices.
   */
  public static final String[] msnEmoticons = { ":)", ":D", ";)", ":O", ":P", "(H)", ":@", ":$", ":S", ":(", ":'(", ":|", "(6)", "(A)", "(L)", "(U)", "(M)", "(@)", "(&)", "(S)", "(*)", "(~)", "(8)", "(E)", "(F)", "(W)", "(O)", "(K)", "(G)", "(^)", "(P)", "(I)", "(C)", "(T)", "({)", "(})", "(B)", "(D)", "(Z)", "(X)", "(Y)", "(N)", ":[", "(nah)", "(#)", "(R)", ":-#", "8o|", "8-|", "^o)", ":-*", "+o(", "(sn)", "(tu)", "(pl)", "(||)", "(pi)", "(so)", "(au)", "(ap)", "(um)", "(ip)", "(co)", "(mp)", "(brb)", "(st)", "(h5)", "(mo)", "(bah)", ":^)", "*-)", "(li)", "<:o)", "8-)", "|-)", "('.')", ":-)", ":-D", ";-)", ":-O", ":-P", "(H)", ":-@", ":-$", ":-S", ":-(", ":'(", ":-|", "(6)", "(A)", "(L)", "(U)", "(M)", "(@)", "(&)", "(S)", "(*)", "(~)", "(8)", "(E)", "(F)", "(W)", "(O)", "(K)", "(G)", "(^)", "(P)", "(I)", "(C)", "(T)", "({)", "(})", "(B)", "(D)", "(Z)", "(X)", "(Y)", "(N)", ":-[", "(NAH)", "(#)", "(R)", ":-#", "8O|", "8-|", "^O)", ":-*", "+O(", "(SN)", "(TU)", "(PL)", "(||)", "(PI)", "(SO)", "(AU)", "(AP)", "(UM)", "(IP)", "(CO)", "(MP)", "(BRB)", "(ST)", "(H5)", "(MO)", "(BAH)", ":^)", "*-)", "(LI)", "<:O)", "8-)", "|-)", "('.')" };
  public static final String[] yahooEmoticons = { ":)", ":D", ";)", ":P", ":-|", ":(", "+O)", ":'(", ":-S", ":O", ":-O", ":'>", "8-(", ":-/", ">.<", "X-(", ":*", ":X", "I-)", "B-)", "8-)", "):)", "X-)", "0:)", ":-)", ":-D", ";-)", ":-P", ":-|", ":-(", "+O)", ":'(", ":-S", ":O", ":-O", ":'>", "8-(", ":-/", ">.<", "X-(", ":*", ":-X", "i-)", "B-)", "8-)", "):)", "X-)", "0:)" };
  public static final String[] aimEmoticons = { ":-o", ":D", ":(", "x-(", "B-)", ":'(", "=D", ";)", ":-|", "=)", ":-D", ";^)", ";-)", ":-)", ":-/", ":P" };
  /**
   * There are nine entries, one for each of the nine rows of mimeTypes. Add a type and its size at
   * the same index. 524288 is 512*1024 and 2097152 is 2*1024*1024.
   */
  public static final int[] maxFileSizes = { 524288, 524288, 524288, 1024, 2097152, 2097152, 2097152, 1024, 1024 };
  /**
   * Each row holds the MIME type, then the file extension, then two empty strings.
   */
  public static final String[][] mimeTypes = { { "image/jpeg", ".jpg", "", "" }, { "image/gif", ".gif", "", "" }, { "image/png", ".png", "", "" }, { "text/plain", ".txt", "", "" }, { "audio/midi", ".mid", "", "" }, { "audio/x-wav", ".wav", "", "" }, { "audio/mpeg", ".mp3", "", "" }, { "text/x-vCard", ".vcf", "", "" }, { "text/x-vCalendar", ".vcs", "", "" } };
  /**
   * This table runs parallel to typeCodes, 38 entries each, so propertyNames[i] pairs with
   * typeCodes[i]. "SMS" and "IM" each appear twice. A search that stops at the first match yields
   * 67 for "SMS" and 104 for "IM", never 117 or 18.
   */
  public static final String[] propertyNames = { "Admin", "text/", "Topic", "ANGRY", "BORED", "EMAIL", "HAPPY", "OTHER", "Name", "None", "Open", "Type", "HTTP", "STCP", "SUDP", "CALL", "Mod", "SMS", "WSP", "CLI", "MMS", "PDA", "SAD", "SMS", "GM", "GR", "IM", "PR", "SC", "US", "IM", "F", "G", "N", "P", "S", "T", "U" };
  public static final int[] typeCodes = { 2, 39, 43, 91, 96, 101, 103, 113, 21, 22, 24, 45, 66, 68, 69, 97, 
    20, 67, 79, 98, 110, 114, 115, 117, 50, 13, 104, 26, 38, 47, 18, 11, 12, 23, 31, 37, 44, 46 };
  /**
   * This is a 13-entry subset, parallel to shortTypeCodes. Every pair also appears in the full
   * tables. Here "IM" maps to 18, its second occurrence there.
   */
  public static final String[] shortPropertyNames = { "Admin", "Topic", "Name", "None", "Open", "Type", "IM", "GR", "PR", "F", "N", "P", "T" };
  public static final int[] shortTypeCodes = { 2, 43, 21, 22, 24, 45, 18, 13, 26, 11, 23, 31, 44 };
  public static final byte[] markerByte;
  /**
   * The commands the screens use by name (chat, contact, info, reply, ...). The labelled ones are
   * built by AppContext2.initCommands() from the text table at start (history 526, block 527, ...);
   * the rest start blank here and the screens label them (setLabel) before showing them.
   */
  public static MenuCommand addContactCommand;
  public static MenuCommand authorizeCommand;
  public static MenuCommand avatarCommand;
  public static MenuCommand avatarViewCommand;
  public static MenuCommand awayCommand;
  public static MenuCommand backCommand;
  public static MenuCommand blockCommand;
  public static MenuCommand busyCommand;
  public static MenuCommand chatCommand;
  public static MenuCommand closeCommand;
  public static MenuCommand connectCommand;
  public static MenuCommand contactCommand;
  public static MenuCommand contactEditCommand;
  public static MenuCommand contactInfoCommand;
  public static MenuCommand copyCommand;
  public static MenuCommand deleteAllCommand;
  public static MenuCommand deleteCommand;
  public static MenuCommand deleteGroupCommand;
  public static MenuCommand directReplyCommand;
  public static MenuCommand editCommand;
  public static MenuCommand emoticonCommand;
  public static MenuCommand fileCommand;
  public static MenuCommand groupCommand;
  public static MenuCommand headerCmd;
  public static MenuCommand historyCommand;
  public static MenuCommand ignoreCommand;
  public static MenuCommand ignoreRequestCommand;
  public static MenuCommand imageCommand;
  public static MenuCommand infoCommand;
  public static MenuCommand inputCommand;
  public static MenuCommand invisibleCommand;
  public static MenuCommand inviteCommand;
  public static MenuCommand leaveCommand;
  public static MenuCommand linkCommand;
  public static MenuCommand mailCommand;
  public static MenuCommand moreCommand;
  public static MenuCommand moveCommand;
  public static MenuCommand muteCommand;
  public static MenuCommand onlineCommand;
  public static MenuCommand openCommand;
  public static MenuCommand openLinkCommand;
  public static MenuCommand pingCommand;
  public static MenuCommand profileCommand;
  public static MenuCommand reconnectCommand;
  public static MenuCommand renameCommand;
  public static MenuCommand renameGroupCommand;
  public static MenuCommand replyCommand;
  public static MenuCommand saveCommand;
  public static MenuCommand sendFileCommand;
  public static MenuCommand sessionCommand;
  public static MenuCommand settingsCommand;
  public static MenuCommand smileyCommand;
  public static MenuCommand statusHeaderCommand;
  public static MenuCommand tipCommand;
  public static MenuCommand unmuteCommand;
  public static MenuCommand viewCommand;
  /**
   * The status submenu's entries for the recent custom statuses (one per row of the account's
   * smileyCodes, which has padding rows), and the camera screen's commands.
   */
  public static MenuCommand[] colorCommands = new MenuCommand[padding];
  public static MenuCommand[] cameraCommands = { new MenuCommand("", 4, 1), new MenuCommand("", 2, 1) };
  public static int colorCount = colorCommands.length;
  /** ICQ/MySpace one-byte emoticon codes and the texts they stand for, index by index. */
  public static byte[] emoticonCodes = new byte[0];
  public static String[] emoticonTexts = new String[0];
  // Second names of the tables below (content types by row, their size limits, the overall limit)
  // and of markerByte, the one capability code the client announces.
  public static final String[][] contentTypes = mimeTypes;
  public static final int[] contentTypeSizes = maxFileSizes;
  public static int maxContentSize = sizeLimit;
  public static byte[] capabilityCodes;

  static
  {
    String[] serviceNames = { "yahoo", "aol", "love", "hotmail", "msn", "passport" };
    // markerByte is final and declared without a value, so this block must assign it exactly once.
    markerByte = new byte[] { 90 };
    capabilityCodes = markerByte;
    authorizeCommand = new MenuCommand("", 1, 1);
    avatarCommand = new MenuCommand("", 1, 1);
    avatarViewCommand = new MenuCommand("", 1, 1);
    awayCommand = new MenuCommand("", 1, 1);
    busyCommand = new MenuCommand("", 1, 1);
    connectCommand = new MenuCommand("", 1, 1);
    contactCommand = new MenuCommand("", 1, 1);
    contactEditCommand = new MenuCommand("", 1, 1);
    contactInfoCommand = new MenuCommand("", 1, 1);
    deleteCommand = new MenuCommand("", 1, 1);
    deleteGroupCommand = new MenuCommand("", 1, 1);
    directReplyCommand = new MenuCommand("", 1, 1);
    fileCommand = new MenuCommand("", 1, 1);
    groupCommand = new MenuCommand("", 1, 1);
    ignoreRequestCommand = new MenuCommand("", 1, 1);
    infoCommand = new MenuCommand("", 1, 1);
    inputCommand = new MenuCommand("", 1, 1);
    invisibleCommand = new MenuCommand("", 1, 1);
    inviteCommand = new MenuCommand("", 1, 1);
    leaveCommand = new MenuCommand("", 1, 1);
    linkCommand = new MenuCommand("", 1, 1);
    mailCommand = new MenuCommand("", 1, 1);
    moreCommand = new MenuCommand("", 1, 1);
    muteCommand = new MenuCommand("", 1, 1);
    onlineCommand = new MenuCommand("", 1, 1);
    openLinkCommand = new MenuCommand("", 1, 1);
    reconnectCommand = new MenuCommand("", 1, 1);
    renameGroupCommand = new MenuCommand("", 1, 1);
    replyCommand = new MenuCommand("", 1, 1);
    sendFileCommand = new MenuCommand("", 1, 1);
    settingsCommand = new MenuCommand("", 1, 1);
    smileyCommand = new MenuCommand("", 1, 1);
    tipCommand = new MenuCommand("", 1, 1);
    unmuteCommand = new MenuCommand("", 1, 1);
  }
  
  // The other commands AppContext2.initCommands() builds (kind and text id in the name, e.g.
  // back530 a BACK command labelled with text 530, screen498P3 a SCREEN command with text 498 at
  // priority 3); the ones the screens use by name are built into the named fields above.
  public static MenuCommand back507;
  public static MenuCommand back530;
  public static MenuCommand back593;
  public static MenuCommand back606;
  public static MenuCommand back612;
  public static MenuCommand blankBackP1;
  public static MenuCommand blankBackP3;
  public static MenuCommand blankItemP3;
  public static MenuCommand blankScreenP1;
  public static MenuCommand blankScreenP12First;
  public static MenuCommand blankScreenP12Second;
  public static MenuCommand blankScreenP2First;
  public static MenuCommand blankScreenP2Second;
  public static MenuCommand blankScreenP4First;
  public static MenuCommand blankScreenP4Second;
  public static MenuCommand blankScreenP6Eighth;
  public static MenuCommand blankScreenP6Fifth;
  public static MenuCommand blankScreenP6First;
  public static MenuCommand blankScreenP6Fourth;
  public static MenuCommand blankScreenP6Ninth;
  public static MenuCommand blankScreenP6Second;
  public static MenuCommand blankScreenP6Seventh;
  public static MenuCommand blankScreenP6Sixth;
  public static MenuCommand blankScreenP6Third;
  public static MenuCommand blankScreenP7First;
  public static MenuCommand blankScreenP7Second;
  public static MenuCommand blankScreenP7Third;
  public static MenuCommand item618;
  public static MenuCommand ok586;
  public static MenuCommand ok607;
  public static MenuCommand ok613;
  public static MenuCommand ok615;
  public static MenuCommand ok618;
  public static MenuCommand ok623;
  public static MenuCommand parsedLine;
  public static MenuCommand screen492;
  public static MenuCommand screen503;
  public static MenuCommand screen523;
  public static MenuCommand screen532;
  public static MenuCommand screen587P2;
  public static MenuCommand screen587P3;
  public static MenuCommand screen591;
  public static MenuCommand screen592;
  public static MenuCommand screen596;
  public static MenuCommand screen596Labelled;
  public static MenuCommand screen608;
  public static MenuCommand screen618;
  /** The Accept command of the new-message notice (alert 1058), built on demand by AppContext2.initUi(). */
  public static MenuCommand progressCommand;

  private CommandSet() {}

  // Names the controller (AppContext2) uses for commands and settings. Those declared without a
  // value (okCommand, cancelCommand, menuCommand, quitCommand, ...) are built by
  // AppContext2.initCommands() at start; the others start blank until labelled.
  /** The login form's Sign in; the saved-logins list sends it to the form as actionCommand. */
  public static MenuCommand ACTION = new MenuCommand("", 1, 1);
  public static MenuCommand SUBMIT = new MenuCommand("", 1, 1);
  public static MenuCommand acceptCommand;
  /** Options > account > "Log in" (svc 18) and the saved-logins list's select: the login form's Sign in. */
  public static MenuCommand accountCommand = ACTION;
  public static MenuCommand accountFormCommand = new MenuCommand("", 1, 1);
  public static MenuCommand accountMenu = new MenuCommand("", 1, 1);
  public static MenuCommand actionCommand = ACTION;
  public static MenuCommand addAnotherCommand = new MenuCommand("", 1, 1);
  /** Add contact: the contact list's entry labelled svc 61 (svc 63 for a conversation contact), which ContactListScreen names infoCommand. */
  public static MenuCommand addCommand = infoCommand;
  /** Block (alert 1008): the contact list's entry labelled svc 62, which ContactListScreen names muteCommand. */
  public static MenuCommand addNicknameCommand = muteCommand;
  public static MenuCommand altSendCommand = new MenuCommand("", 1, 1);
  /** Select on a Conversations row (ContactListScreen.activateItem names it authorizeCommand): accept it. */
  public static MenuCommand approveCommand = authorizeCommand;
  public static MenuCommand archiveCommand = new MenuCommand("", 1, 1);
  public static MenuCommand awayStatus = new MenuCommand("", 1, 1);
  public static MenuCommand busyStatus = new MenuCommand("", 1, 1);
  /** The chat's entry on a number in a message (ConversationItem names it mailCommand): call it. */
  public static MenuCommand callCommand = mailCommand;
  public static MenuCommand cameraCommand;
  public static MenuCommand cancelCommand;
  public static MenuCommand captureCommand = new MenuCommand("", 1, 1);
  public static MenuCommand chooseCommand = new MenuCommand("", 1, 1);
  public static MenuCommand clearCommand = new MenuCommand("", 1, 1);
  /** Unblock (alert 1009): the contact list's entry labelled svc 42, which ContactListScreen names unmuteCommand. */
  public static MenuCommand clearNicknameCommand = unmuteCommand;
  public static MenuCommand closeAllConversationsCommand = new MenuCommand("", 1, 1);
  public static MenuCommand closeChatCommand = new MenuCommand("", 1, 1);
  public static MenuCommand closeConversationCommand = new MenuCommand("", 1, 1);
  public static MenuCommand colorCommand = new MenuCommand("", 1, 1);
  /** Settings key 237 (MAX_FILE_LEN), read by AppContext2.run(). */
  public static int configuredValue;
  public static MenuCommand confirm = new MenuCommand("", 1, 1);
  public static MenuCommand confirmCommand = new MenuCommand("", 1, 1);
  public static MenuCommand contactActionCommand = new MenuCommand("", 1, 1);
  public static MenuCommand contactOptionCommand = new MenuCommand("", 1, 1);
  public static MenuCommand customStatus = new MenuCommand("", 1, 1);
  public static MenuCommand denyCommand;
  public static MenuCommand detailCommand = new MenuCommand("", 1, 1);
  public static MenuCommand extraCommand = new MenuCommand("", 1, 1);
  public static MenuCommand finishCommand = new MenuCommand("", 1, 1);
  public static MenuCommand firstOption = new MenuCommand("", 1, 1);
  public static MenuCommand galleryCommand = new MenuCommand("", 1, 1);
  public static MenuCommand globalCommand = new MenuCommand("", 1, 1);
  public static MenuCommand groupCommandW = new MenuCommand("", 1, 1);
  public static MenuCommand groupCommandX = new MenuCommand("", 1, 1);
  /** Profile screen (1056) Options, avatar submenu: the gallery, which AppContext2.handleProfileCommand tests as muteCommand. */
  public static MenuCommand groupCommandY = muteCommand;
  public static MenuCommand groupCommandZ = new MenuCommand("", 1, 1);
  public static MenuCommand hideCommand;
  public static MenuCommand historyClearCommand = new MenuCommand("", 1, 1);
  public static MenuCommand homeCommand = new MenuCommand("", 1, 1);
  public static MenuCommand hoursCommand = new MenuCommand("", 1, 1);
  public static MenuCommand idleCommand = new MenuCommand("", 1, 1);
  public static MenuCommand invisibleStatus = new MenuCommand("", 1, 1);
  public static MenuCommand loadHistoryCommand = new MenuCommand("", 1, 1);
  /** The login form's Sign-in (its select command and its Sign-in row): one command, three names. */
  public static MenuCommand loginCommand = ACTION;
  /** The chat's entry on a link in a message (ConversationItem names it openLinkCommand): open it. */
  public static MenuCommand lowerCommand = openLinkCommand;
  public static MenuCommand lunchStatus = new MenuCommand("", 1, 1);
  public static MenuCommand mainMenuCommand = ACTION;
  public static MenuCommand menuCommand;
  public static MenuCommand messageCommand = new MenuCommand("", 1, 1);
  public static MenuCommand moveDownCommand = new MenuCommand("", 1, 1);
  public static MenuCommand moveUpCommand = new MenuCommand("", 1, 1);
  public static MenuCommand msnCommand = new MenuCommand("", 1, 1);
  public static MenuCommand nicknameFormCommand = new MenuCommand("", 1, 1);
  public static MenuCommand offlineCommand = new MenuCommand("", 1, 1);
  public static MenuCommand okCommand;
  public static MenuCommand okImageCommand = new MenuCommand("", 1, 1);
  public static MenuCommand onPhoneStatus = new MenuCommand("", 1, 1);
  public static MenuCommand onlineStatus = new MenuCommand("", 1, 1);
  public static MenuCommand openChatCommand = new MenuCommand("", 1, 1);
  public static MenuCommand photoCommand = new MenuCommand("", 1, 1);
  public static MenuCommand platformLinkCommand = new MenuCommand("", 1, 1);
  public static MenuCommand pollCommand = new MenuCommand("", 1, 1);
  public static MenuCommand primaryChoice = new MenuCommand("", 1, 1);
  public static MenuCommand[] quickTextCommands;
  public static MenuCommand quitCommand;
  public static MenuCommand refreshAllCommand = new MenuCommand("", 1, 1);
  public static MenuCommand refreshCommand = new MenuCommand("", 1, 1);
  public static MenuCommand reloadCommand = new MenuCommand("", 1, 1);
  public static MenuCommand removeCommand = new MenuCommand("", 1, 1);
  public static MenuCommand removeCommandItem = new MenuCommand("", 1, 1);
  public static MenuCommand removeContactCommand = new MenuCommand("", 1, 1);
  /** Delete group (alert 1006): the contact list's group entry, which ContactListScreen names deleteGroupCommand. */
  public static MenuCommand removeGroupCommand = deleteGroupCommand;
  public static MenuCommand replaceCommand = new MenuCommand("", 1, 1);
  public static MenuCommand resendPendingCommand = new MenuCommand("", 1, 1);
  public static MenuCommand resendSentCommand = new MenuCommand("", 1, 1);
  public static MenuCommand resetAlertCommand = new MenuCommand("", 1, 1);
  /** Profile screen (1056): the avatar submenu's reset entry (AppContext2.handleAction adds it as groupCommandZ). */
  public static MenuCommand resetAvatarCommand = groupCommandZ;
  public static MenuCommand resumeCommand = new MenuCommand("", 1, 1);
  public static MenuCommand returnCommand = new MenuCommand("", 1, 1);
  /** Profile screen (1056): the avatar submenu's camera entry (AppContext2.handleAction adds it as groupCommandX). */
  public static MenuCommand searchCommand = groupCommandX;
  public static MenuCommand secondOption = new MenuCommand("", 1, 1);
  public static MenuCommand secondaryChoice = new MenuCommand("", 1, 1);
  public static MenuCommand selectCommand = new MenuCommand("", 1, 1);
  public static MenuCommand selectImageCommand = new MenuCommand("", 1, 1);
  public static MenuCommand sendCommand = new MenuCommand("", 1, 1);
  static {
    // The chat form's Send (ConversationItem adds inputCommand; AppContext2.handleOk sends on sendCommand).
    inputCommand = sendCommand;
  }
  public static MenuCommand serviceCommand = new MenuCommand("", 1, 1);
  static {
    // The service page entry of the login form and the saved-IDs list (showConfirmAlert), and the
    // Yes of the alert it shows (1049): one command under three names.
    confirmCommand = serviceCommand;
    pollCommand = serviceCommand;
  }
  public static MenuCommand showCommand;
  /** The login form opened from the saved-logins list: saves the login into its slot (= resumeCommand). */
  public static MenuCommand signIn = resumeCommand;
  public static MenuCommand status10Command = new MenuCommand("", 1, 1);
  public static MenuCommand status11Command = new MenuCommand("", 1, 1);
  public static MenuCommand status12Command = new MenuCommand("", 1, 1);
  public static MenuCommand status13Command = new MenuCommand("", 1, 1);
  public static MenuCommand status9Command = new MenuCommand("", 1, 1);
  public static MenuCommand statusCommand;
  public static MenuCommand subAction = new MenuCommand("", 1, 1);
  public static MenuCommand subBackCommand = new MenuCommand("", 1, 1);
  public static MenuCommand subSelectCommand = new MenuCommand("", 1, 1);
  public static MenuCommand targetCommand = new MenuCommand("", 1, 1);
  public static MenuCommand toggleCommand = new MenuCommand("", 1, 1);
  public static MenuCommand toggleGroupCommand = new MenuCommand("", 1, 1);
  public static MenuCommand updateCommand = new MenuCommand("", 1, 1);
  /**
   * Name of the JAD/manifest property holding the version suffix that About shows after the
   * version ("version", the key ResourceLoader keeps the version under too).
   */
  public static String versionKey = "version";
  /** Profile screen (1056): view the avatar (AppContext2.handleAction adds it as groupCommandW). */
  public static MenuCommand viewPhotoCommand = groupCommandW;
}
