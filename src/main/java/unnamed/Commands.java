package unnamed;

/**
 * The shared menu commands. AppContext2.initCommands() builds every one of them from the text
 * table (label, command type, priority) once the table is loaded; until then they are null. The
 * names give the kind of command and the text id of its label, e.g. back530 is a BACK command
 * labelled with text 530, screen498P12 a SCREEN command with text 498 at priority 12.
 * <p>
 * CommandSet declares the same role as unnamed slots commandA ... commandAI (never assigned
 * there); the controller code (initCommands) names them here.
 */
public final class Commands {

    private Commands() {
    }

    public static MenuCommand back494;
    public static MenuCommand back507;
    public static MenuCommand back530;
    public static MenuCommand back542;
    public static MenuCommand back593;
    public static MenuCommand back599;
    public static MenuCommand back606;
    public static MenuCommand back612;
    public static MenuCommand blankBackP1;
    public static MenuCommand blankBackP3;
    public static MenuCommand blankItemP3;
    public static MenuCommand blankScreenP1;
    public static MenuCommand blankScreenP12First;
    public static MenuCommand blankScreenP12Second;
    public static MenuCommand blankScreenP20;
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
    public static MenuCommand ok534;
    public static MenuCommand ok586;
    public static MenuCommand ok607;
    public static MenuCommand ok613;
    public static MenuCommand ok615;
    public static MenuCommand ok616;
    public static MenuCommand ok618;
    public static MenuCommand ok623;
    public static MenuCommand parsedLine;
    public static MenuCommand screen490;
    public static MenuCommand screen491;
    public static MenuCommand screen492;
    public static MenuCommand screen493;
    public static MenuCommand screen495;
    public static MenuCommand screen496;
    public static MenuCommand screen498P12;
    public static MenuCommand screen498P3;
    public static MenuCommand screen499;
    public static MenuCommand screen500;
    public static MenuCommand screen501;
    public static MenuCommand screen502;
    public static MenuCommand screen503;
    public static MenuCommand screen504;
    public static MenuCommand screen505;
    public static MenuCommand screen508;
    public static MenuCommand screen509;
    public static MenuCommand screen516;
    public static MenuCommand screen517;
    public static MenuCommand screen518;
    public static MenuCommand screen519;
    public static MenuCommand screen521;
    public static MenuCommand screen522;
    public static MenuCommand screen523;
    public static MenuCommand screen525;
    public static MenuCommand screen526;
    public static MenuCommand screen527;
    public static MenuCommand screen532;
    public static MenuCommand screen533;
    public static MenuCommand screen539;
    public static MenuCommand screen587P2;
    public static MenuCommand screen587P3;
    public static MenuCommand screen588;
    public static MenuCommand screen591;
    public static MenuCommand screen592;
    public static MenuCommand screen596;
    public static MenuCommand screen596Labelled;
    public static MenuCommand screen608;
    public static MenuCommand screen612;
    public static MenuCommand screen618;

    /** Built on demand by AppContext2 while a progress alert is shown. */
    public static MenuCommand progressCommand;

    /** Size of commandSlots; initCommands() allocates the array with it. */
    public static int commandSlotCount;
    public static MenuCommand[] commandSlots;

    /** One SCREEN command per login domain name (text keys 482-489), built by initLoginDomains(). */
    public static MenuCommand[] accountCommands;
}
