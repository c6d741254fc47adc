/*
 * Callback interface that receives a command together with the item it concerns.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface ItemListener
{
    public void onCommand(Command cmd, Object item);
}
