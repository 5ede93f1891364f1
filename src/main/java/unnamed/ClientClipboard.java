package unnamed;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * The text clipboard of the client: the system clipboard, or a clipboard of
 * its own where the system clipboard cannot be reached (applet sandbox,
 * headless).
 */
public class ClientClipboard
{
    private String contents = "";

    public String getContents()
    {
        try
        {
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
            if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor))
            {
                return (String) t.getTransferData(DataFlavor.stringFlavor);
            }
        }
        catch (Exception e)
        {
            // no system clipboard: use our own
        }
        return contents;
    }

    public void setContents(String text)
    {
        contents = text;
        try
        {
            StringSelection selection = new StringSelection(text);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        }
        catch (Exception e)
        {
            // no system clipboard: kept in our own
        }
    }
}
