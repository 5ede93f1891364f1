/*
 * Defers building a protocol request: it keeps a request type and its arguments, and asks the
 * messaging service to build the HTTP request when one is needed. It reports no user request part
 * and accepts every redirect.
 */
package unnamed;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.protocol.ProtocolRequestCreator;

class ServiceRequestCreator implements ProtocolRequestCreator {
  private final int requestType;
  private final Object[] arguments;
  private final MessagingServiceImpl service;

  ServiceRequestCreator(MessagingServiceImpl service, int requestType, Object[] arguments) {
    this.service = service;
    this.requestType = requestType;
    this.arguments = arguments;
  }

  public HttpRequest createProtocolRequest() {
    return this.service.buildRequest(this.requestType, this.arguments);
  }

  public boolean hasUserRequestPart() {
    return false;
  }

  public boolean handleRedirect(String location) {
    return true;
  }
}
