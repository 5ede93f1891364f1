package unnamed;

import com.obnonor.xml.Document;

import java.util.Vector;

/**
 * Registers datasets and gives access to the synchronizers.
 */
public interface DatasetSynchronizer {
  public Vector getSynchronizers();

  /**
   * Turns server DOM support on or off.
   */
  public void setServerDomEnabled(boolean enabled);

  /**
   * The command form registers the dataset for both client and server, while
   * registerDatasetForClient registers it for the client only.
   */
  public void commandRegisterDatasetForClientAndServer(String responseId,
                                                       Document serverDocument);

  public void registerDatasetForClient(String responseId,
                                       Document serverDocument);

  public void commandUnregisterDatasetForClient(String responseId);

}
