/*
 * Builds an AWT print job for the session host frame with printer resolution 110 and a physical
 * page origin, passing no job properties; Toolkit returns null if the user cancels the dialog.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;

import java.awt.PageAttributes;
import java.awt.PrintJob;
import java.awt.Toolkit;

public class PrintJobFactory extends ClientPrinter
{
  protected PrintJobFactory(ClientSessionImpl session)
  {
    super(session);
  }

  protected PrintJob createPrintJob()
  {
    PageAttributes pa = new PageAttributes();
    pa.setPrinterResolution(110);
    pa.setOrigin(PageAttributes.OriginType.PHYSICAL);

    return Toolkit.getDefaultToolkit().getPrintJob(this.session.getHost().getHostFrame(), "Acme Application", null, pa);
  }
}
