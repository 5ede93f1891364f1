/*
 * Action listener that syncs the owner's scroll positions. Before Java 1.2 and off the UI update
 * thread, it hands the work to the client's UI update queue; otherwise it does the work directly.
 */
package unnamed;

import com.obnonor.util.PlatformInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class RefreshListener implements ActionListener, Runnable {

  private final ScrollSync owner;

  public RefreshListener(ScrollSync owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {
    if (!PlatformInfo.isJvm12Plus() && !this.owner.context.getClient().getUiUpdateQueue().isUiUpdateThread()) {
      this.owner.context.getClient().getUiUpdateQueue().invokeLater(this);
    } else {
      this.owner.syncScrollPositions();
    }

  }

  public void run() {
    this.owner.syncScrollPositions();
  }
}
