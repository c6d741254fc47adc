package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The grid picker (home screen grid, symbol picker) answers the shared screen's key hooks
 * (BaseCanvas.moveUp/moveDown/handleLeft/handleRight, as Dispatcher's key dispatch calls them)
 * with its own row and cell movers.
 * Not yet in src/test: GridPickerCanvas and BaseCanvas are still excluded from the build; needs
 * microemulator-2.0.4 + microemu-javase-2.0.4 + junit 4 on the test classpath.
 */
public class GridPickerCanvasKeysTest {

    /** MicroEmulator's default device without a window (as in ItemMenuScreenKeysTest). */
    @BeforeClass
    public static void startDevice() throws Exception {
        // device() does not set this property, unlike emulator(), so it is set before anything
        // reads it.
        System.setProperty("fileconn.dir.photos", "file:///root/photos/");
        ImSession.device();
        // An App.resources left by an earlier class is kept.
        if (App.resources == null) {
            App.resources = new ResourceLoader();
        }
    }

    private static GridPickerCanvas gridOfSix() {
        GridPickerCanvas grid = new GridPickerCanvas(1);
        for (int i = 0; i < 6; i++) {
            grid.addCell(String.valueOf(i), null);
        }
        // Index is row × 3 + column. Cell 4 is row 1, column 1.
        grid.reset(3, 2); // 3 columns, 2 rows, every cell visible
        return grid;
    }

    @Test
    public void leftAndRightStepOneCellAndWrap() {
        // Typed as BaseCanvas so the calls go through the shared hooks, as Dispatcher makes them.
        BaseCanvas grid = gridOfSix();
        grid.handleRight();
        grid.handleRight();
        assertEquals(2, ((GridPickerCanvas) grid).getSelectedIndex());
        grid.handleLeft();
        assertEquals(1, ((GridPickerCanvas) grid).getSelectedIndex());
        grid.handleLeft();
        // Left from cell 0 wraps to cell 5, the last of six.
        grid.handleLeft(); // before the first cell: wraps to the last one
        assertEquals(5, ((GridPickerCanvas) grid).getSelectedIndex());
    }

    @Test
    public void upAndDownStepOneRow() {
        BaseCanvas grid = gridOfSix();
        grid.handleRight(); // cell 1, first row
        // One row down adds the column count: 1 + 3 = 4.
        grid.moveDown();
        assertEquals(4, ((GridPickerCanvas) grid).getSelectedIndex());
        grid.moveUp();
        assertEquals(1, ((GridPickerCanvas) grid).getSelectedIndex());
    }
}
