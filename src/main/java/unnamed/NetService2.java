package unnamed;

import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

import java.net.MalformedURLException;

/**
 * Implemented by a class implementing a NetService
 */
public interface NetService2 extends NetServiceBase {
  /**
   * Failures while creating the session are reported as NetServiceException.
   */
  void createSession(String href, NetServiceListener session,
                     MessageListener2 eo) throws NetServiceException;

  void getXIncludeAsynchronously(String href, String key,
                                 NetServiceListener session);

  HostContext getNetServiceInfo();

  /**
   * Returns the fully qualified form of a URL.
   *
   * @param relativeParam      a relative URL
   * @return the fully qualified URL
   */
  String createFullyQualifiedUrlAsString(String relativeParam) throws MalformedURLException;

  /**
   * Returns the fully qualified form of a URL.
   *
   * @param documentUrl the document (or session) URL
   * @param relativeParam      a relative URL
   * @return the fully qualified URL
   */
  String createFullyQualifiedUrlAsString(String documentUrl, String relativeParam) throws MalformedURLException;

  /**
   * Returns the fully qualified form of a URL.
   *
   * @param documentUrl the document (or session) URL
   * @param relativeParam      a relative URL
   * @param applicationServer the application server
   * @param protect           whether the URL must be protected
   * @return the fully qualified URL
   */
  String createFullyQualifiedUrlAsString(String documentUrl, String relativeParam,
                                         String applicationServer, boolean protect) throws MalformedURLException;
}
