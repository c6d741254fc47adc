package unnamed;

/**
 * The name GridPickerCanvas reads the shared resources through: PopupsCanvas.resources is
 * App.resources (taken when this class is first used, after App has loaded them).
 */
public final class PopupsCanvas {

    public static ResourceLoader resources = App.resources;
}
