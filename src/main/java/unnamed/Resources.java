package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Shared UI state, fonts and commands, all created once when the class loads.
 */
public class Resources
{

    public static MenuCommand cancelCommand;
    public static int screenState;
    public static int previousState;
    public static int defaultVolume;
    public static int colorMode;
    public static int volumeLevel;
    public static int maxItems;
    public static int flagSet;
    public static final MenuCommand updateCommand;
    public static final String[] keypadLetters;
    /** The name Utils uses for keypadLetters (same array). */
    public static final String[] keyCharacters;
    public static final int[] paletteColors;

    public static MenuCommand exitCommand;
    public static MenuCommand quitCommand;
    public static MenuCommand testCommand;
    public static MenuCommand runTestCommand;
    public static MenuCommand startCommand;

    public static MenuCommand acceptCommand;

    public static MenuCommand clearCommand;
    public static MenuCommand declineCommand;

    public static MenuCommand yesCommand;

    public static MenuCommand doneCommand;
    public static MenuCommand helpCommand;

    public static MenuCommand okCommand;
    public static MenuCommand noCommand;
    public static MenuCommand retryCommand;
    public static MenuCommand menuCommand;

    public static MenuCommand selectCommand;
    /** Settings (text 493): the Options menus' and the chat's entry that opens the settings; built by AppContext2.initCommands(). */
    public static MenuCommand optionsCommand;
    public static MenuCommand checkCommand;
    public static MenuCommand uncheckCommand;

    /**
     * Built by Messenger from the text table once it is loaded.
     */
    public static MenuCommand openCommand;
    public static MenuCommand backCommand = new MenuCommand("Back", 2, 2);
    public static MenuCommand sendCommand;
    public static MenuCommand editCommand;
    public static MenuCommand deleteCommand;
    public static MenuCommand copyCommand;
    public static MenuCommand saveCommand;
    public static MenuCommand homeCommand;
    /**
     * The names Messenger.loadIcons builds the commands under; it then hands each one to the name
     * above that the rest of the code reads (commandOk -> okCommand, ...).
     */
    public static MenuCommand commandOpen, commandBack, commandSend, commandClear, commandEdit,
            commandDelete, commandCopy, commandCancel, commandSave, commandOk, commandHelp,
            commandExit, commandHome;

    /**
     * Key code of the menu (centre select) key.
     */
    public static int menuKeyCode = -5;
    /**
     * BaseCanvas.currentState while an input field is being edited.
     */
    public static final int STATE_EDIT = 1;

    public static String yesLabel;
    public static String noLabel;
    public static String okLabel;

    /**
     * Face 0 is Font.FACE_SYSTEM.
     */
    public static final Font boldFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font plainFont = Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Despite its name, this font is small and underlined, the same size as the others.
     */
    public static final Font smallFont = Font.getFont(0, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    public static int counter;
    // Second names of the font and the screen width.
    public static final Font font = plainFont;
    public static int screenWidth;
    /** Labels of the camera screen's two soft keys (CommandSet.cameraCommands). */
    public static String[] cameraCommandLabels;
    /** Side in pixels of the square avatar image Utils.tileToSquare makes for upload. */
    public static int squareImageSize = 96;
    /** Prefixes Utils.isKnownPrefix accepts (none configured). */
    public static String[] knownPrefixes = new String[0];
    /** Second names: the Open command; the tools submenu header of the Options menus (the
     * contact list's and the service grid's: Settings, ...; built by AppContext2.initCommands());
     * the permission error report. */
    public static MenuCommand cmdOpen;
    public static MenuCommand cmdTools;
    public static MenuCommand securityError = new MenuCommand("", 8, 1);
    public static final String[] imageMimeTypes;
    public static MenuCommand nextCommand;

    static
    {

        Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE);
        screenState = 0;
        previousState = 0;
        defaultVolume = 1;
        colorMode = 3;
        // The volume starts at defaultVolume, which is 1.
        volumeLevel = defaultVolume;
        maxItems = 50;
        counter = 0;
        clearCommand = new MenuCommand("Clear", 2, 1);
        // The back key of the forms and views (the settings form asks first when it has changes).
        nextCommand = new MenuCommand("Back", 2, 2);
        selectCommand = new MenuCommand("Select", 2, 1);
        checkCommand = new MenuCommand("Check", 2, 1);
        uncheckCommand = new MenuCommand("Uncheck", 2, 1);
        exitCommand = new MenuCommand("Exit", 2, 1);
        quitCommand = new MenuCommand("Exit", 2, 1);
        testCommand = new MenuCommand("Test", 4, 1);
        runTestCommand = new MenuCommand("Test", 4, 1);
        String[] audioMimeTypes =
        {
            "audio/midi", "audio/wav", "audio/mpeg", "video/3gpp", "video/mpeg"
        };
        flagSet = 1;
        yesLabel = "Yes";
        noLabel = "No";
        okLabel = "Ok";
        cameraCommandLabels = new String[] { okLabel, backCommand.label };
        okCommand = new MenuCommand(okLabel, 2, 1);
        yesCommand = new MenuCommand(yesLabel, 2, 1);
        noCommand = new MenuCommand(noLabel, 2, 2);
        new MenuCommand("Check for updates", 1, 9);
        updateCommand = new MenuCommand("Update", 2, 1);
        new MenuCommand("Search", 2, 1);
        // The index matches the keypad digit: entry 2 holds "ABC2".
        keypadLetters = new String[]
        {
            " 0", ".,'?!\"1-()@/:_", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
        };
        keyCharacters = keypadLetters;
        paletteColors = new int[]
        {
            3109806, 10666203, 673145, 0, 16777215
        };

        imageMimeTypes = new String[]
        {
            "image/jpeg", "image/jpg", "image/gif", "image/png"
        };

        String picturesPath = System.getProperty("fileconn.dir.photos");
        if (picturesPath != null) picturesPath = picturesPath.trim();
    }

    /**
     * previousState is not updated here; callers must set it separately with setPreviousState.
     */
    public static void setScreenState(int newState)
    {
        screenState = newState;
        screenWidth = newState;
    }

    public static int getScreenState()
    {
        return screenState;
    }

    public static int getPreviousState()
    {
        return previousState;
    }

    public static void setPreviousState(int state)
    {
        previousState = state;
    }

    // Second names of the fonts and screen size (used by the UI screens).
    public static final Font defaultFont = plainFont;
    public static final Font listFont = plainFont;
    public static final Font labelFont = boldFont;
    public static final Font titleFont = boldFont;
    public static final Font linkFont = smallFont;

    /** Screen width as Dispatcher stored it (= getScreenState()). */
    public static int getWidth() {
        return getScreenState();
    }

    /** Screen height as Dispatcher stored it (= getPreviousState()). */
    public static int getHeight() {
        return getPreviousState();
    }

    // Other names the controller (AppContext2) uses. Commands start blank until labelled;
    // cmdTools, screen595, back594 and back621 are built by AppContext2.initCommands().
    public static final Font textFont = plainFont;
    public static MenuCommand confirmCommand = new MenuCommand("", 1, 1);
    public static MenuCommand checkedOpenCommand = new MenuCommand("", 1, 1);
    public static MenuCommand headerCommand = new MenuCommand("", 1, 1);
    public static MenuCommand continueCommand = new MenuCommand("", 1, 1);
    public static MenuCommand archiveCommand = new MenuCommand("", 1, 1);
    public static MenuCommand screen595;
    public static MenuCommand back594;
    public static MenuCommand back621;

}
