package com.obnonor.client;

import com.obnonor.client.mco.Container;
import com.obnonor.client.mco.McoException;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.xml.Element;

import unnamed.NetService2;

/**
 * The EventHandler class dispatches UI events to objects, classpath resources
 * or the server.
 */

public class EventHandler implements NetServiceListener
{
  /**
   * The MCO prefix.
   */

  public static final String MCO_PREFIX = "mco:";

  /**
   * The classpath prefix.
   */

  public static final String CLASSPATH_PREFIX = "classpath://";

  /**
   * The macro prefix.
   */

  public static final String MACRO_PREFIX = "macro:";

  /**
   * The root pane.
   */

  public static final String ROOT_PANE = "rootPane";

  /**
   * The service name of the EventHandler.
   */

  public static final String SERVICE_NAME = "EventHandler";

  /**
   * The current event.
   */

  private ClientEvent _clientEvent;

  /**
   * The Client session.
   */

  private ClientSessionImpl _clientSession;

  /**
   * A flag stating whether to retain a reference to the ClientEvent after an event has
   * been fired.
   */

  private boolean _keepLastEvent;

  /**
   * Constructor
   *
   * @param session        The ClientSession.
   * @param keepLastEvent  Flag: whether or not to retain a reference to the client
   *                       event after an event has been fired.
   */

  EventHandler(ClientSessionImpl session, boolean keepLastEvent)
  {
    _clientSession = session;
    _keepLastEvent = keepLastEvent;
  }

  /**
   * Returns the client event.
   *
   * @return the ClientEvent.
   * @see ClientEvent
   */

  public ClientEvent getClientEvent()
  {
    return _clientEvent;
  }

  /**
   * Handles completion of a HTTP request.
   *
   * @param contextUrl  The original URL request made.
   * @param response    The HTTP response.
   */

  public void requestCompleted(String contextUrl, HttpResponse response)
  {
    // Pops the glass pane pushed by handleClasspathEvent or handleServerEvent, so every
    // asynchronous request pushes once and pops once.
    _clientSession.getDisplayService().popGlassPane();
  }

  /**
   * Handles a failure of an HTTP request.
   *
   * @param contextUrl  The original URL request made.
   * @param exception   Exception thrown.
   */

  public void requestFailed(String contextUrl, NetServiceException exception)
  {
    _clientSession.getDisplayService().popGlassPane();

    if (contextUrl.indexOf(CLASSPATH_PREFIX) == -1)
    {
      /*
      * We could not retrieve the file from a server.
      */

      _clientSession.handleException(5, exception);
    }
    else
    {
      /*
      * We could not retrieve the file from CLASSPATH.
      */

      _clientSession.handleException(6, exception);
    }
  }

  /**
   * Resolves an MCO argument for the currently executing event.
   *
   * @param expression The expression to resolve, evaluate or fetch.
   * @param tag        The current tag being executed.
   * @param event      The current event being executed.
   * @return The resolved argument as an object.
   * @throws McoException If the MCO argment could not be resolved for some reason.
   */

  public Object resolveMcoArgument(String expression, Element tag, ClientEvent event) throws McoException
  {
    // The event stays stored after this call; only fireEvent clears it.
    _clientEvent = event;

    return resolveMcoArgument(expression, tag);
  }

  /**
   * Checks whether the URL addresses an object: either a known container
   * ("container:object.function()"; a macro without parentheses gets ".execute()"
   * appended) or a function of an object in the system container.
   *
   * @param url  The URL to check.
   * @return The object URL, or null if the URL does not address an object.
   */

  public String qualifyObjectUrl(String url)
  {
    // A leading colon gives no container name, so the index must be above zero. With the macro
    // container, "macro:save" becomes "macro:save.execute()", while "macro:save(x)" is returned
    // unchanged.
    int colonIndex = url.indexOf(":");
    if (colonIndex > 0)
    {
      String name = url.substring(0, colonIndex);
      Container c = _clientSession.getContainer(name);

      if (c != null)
      {
        if (c == _clientSession.getMacroContainer() && url.indexOf("(") == -1)
        {
          /*
          * If this is a macro but it is missing the ().
          */

          url += ".execute()";
        }

        return url;
      }
    }

    int firstPeriodIndex = url.indexOf(".");

    if (firstPeriodIndex == -1)
    {
      /*
      * We don't have a fully qualified object or a container match.
      */

      return null;
    }

    int parenIndex = url.indexOf("(");

    // The first "(" must come after the first ".", so "a(b.c)" is rejected while "form.save()" is
    // accepted.
    if (parenIndex != -1 && parenIndex >= firstPeriodIndex)
    {
      /*
      * We look very much like an object, assuming that containers are
      * unique.
      */

      int obj = url.indexOf("?");

      // The URL must end with ")", and any "?" must follow the "(". For "a.b.c(x)", the object
      // "a.b" must exist in the system container.
      if (url.endsWith(")") && (obj == -1 || obj > parenIndex))
      {
        String function = url.substring(0, parenIndex);

        String objectName = function.substring(0, function.lastIndexOf("."));

        if (_clientSession.getSystemContainer().get(objectName) != null)
        {
          return url;
        }
      }

      return null;
    }
    else
    {
      return null;
    }
  }

  /**
   * Handles the current event; dispatches it to an object, a classpath
   * resource or the server.
   *
   * @param eventName   The name of the event.
   * @param url         The URL to execute.
   * @param sourceTag   The source tag associated with the current event.
   * @param clientEvent The ClientEvent.
   * @return The result of invoking the object's function.
   */

  public Object fireEvent(String eventName, String url, Element sourceTag, ClientEvent clientEvent)
  {
    url = url.trim();

    _clientSession.setCurrentEvent(clientEvent);

    Object res = null;
    _clientEvent = clientEvent;

    String qualUrl;

    // Object calls push either the default glass pane or a null one. The finally block pops it
    // even if handleObjectEvent throws, keeping pushes and pops balanced.
    if ((qualUrl = qualifyObjectUrl(url)) != null)
    {
      try
      {
        if (_clientSession.getSettings().isDefaultGlassPaneEnabled())
        {
          _clientSession.getDisplayService().pushGlassPane();
        }
        else
        {
          _clientSession.getDisplayService().pushGlassPane(null);
        }

        res = handleObjectEvent(qualUrl, sourceTag);

      }
      catch (McoException e)
      {
        _clientSession.handleException(7, e);

      }
      finally
      {
        _clientSession.getDisplayService().popGlassPane();
      }
    }
    else
    {
      /*
      * This is a garden-variety URL.
      */

      if (url.startsWith(CLASSPATH_PREFIX))
      {
        try
        {
          // handleClasspathEvent pushes a second pane. This finally pops one, and requestCompleted
          // or requestFailed pops the other once the asynchronous load ends.
          _clientSession.getDisplayService().pushGlassPane();

          handleClasspathEvent(eventName, url);

        }
        finally
        {
          _clientSession.getDisplayService().popGlassPane();
        }
      }
      else
      {
        handleServerEvent(url, clientEvent);
      }
    }

    // Without keepLastEvent the event is dropped, so getClientEvent returns null after firing.
    if (!_keepLastEvent)
    {
      _clientEvent = null;
    }

    return res;
  }


  /**
   * Handles an MCO tag event.
   *
   * @param url    The function or field to execute.
   * @param sourceTag The event tag that is making the call.
   * @return The return value set on the event, else the result of the last
   *         function, or null if it returned void.
   * @throws McoException If the MCO argment could not be resolved, for some reason.
   */

  Object handleObjectEvent(String url, Element sourceTag) throws McoException
  {
    Object[] result = (Object[]) _clientSession.getAnalyzer().evaluateFunctionList(url, 0, sourceTag).getValue();

    ClientEvent ce = _clientEvent;
    // A return value set on the event takes priority over the result of the last function in the
    // list. A void result is returned as null.
    if (ce != null && ce.isReturnValueSet())
    {
      Object retval = ce.getReturnValue();

      return retval;
    }
    else
    {
      Object retval = result[result.length - 1];

      return (retval == void.class) ? null : retval;
    }
  }

  /**
   * Resolves a function argument.
   *
   * @param arg       The argument to resolve.
   * @param sourceTag The tag that is originating the call.
   * @return The resolved argument.
   * @throws McoException If the MCO argument could not be resolved for some reason.
   */

  private Object resolveMcoArgument(String arg, Element sourceTag) throws McoException
  {
    Object value = _clientSession.getAnalyzer().evaluateArgument(arg, 0, sourceTag).getValue();
    return (value == void.class) ? null : value;
  }

  /**
   * Handle a classpath: URL.
   *
   * @param eventName The name of the event.
   * @param url       The URL to resolve.
   */

  private void handleClasspathEvent(String eventName, String url)
  {

    _clientSession.getDisplayService().pushGlassPane();

    _clientSession.getRequestService().retrieveAndProcessAsynchronously(url, this);
  }

  /**
   * Handles an event that invokes a server-side resource.
   *
   * @param url         The URL to resolve.
   * @param clientEvent The event itself.
   */

  private void handleServerEvent(String url, ClientEvent clientEvent)
  {

    String contextUrl;
    // For query string q: "a.jsp" gives "a.jsp?q", "a.jsp?" gives "a.jsp?q", and "a.jsp?x=1" gives
    // "a.jsp?x=1&q".
    int queryIndex = url.indexOf('?');

    if (queryIndex == -1)
    {
      /*
      * Add a query string to the URL. No other query string parameters are
      * in the URL.
      */

      contextUrl = url + "?" + clientEvent.getQueryString();
    }
    else if (url.endsWith("?"))
    {
      /*
      * The URL ends with a question mark, yet there are no query string
      * parameters.
      */

      contextUrl = url + clientEvent.getQueryString();

    }
    else
    {
      contextUrl = url + "&" + clientEvent.getQueryString();
    }

    // Popped by requestCompleted or requestFailed.
    _clientSession.getDisplayService().pushGlassPane();

    HttpRequest hr = _clientSession.getRequestService().createHttpRequest(contextUrl);

    // POST is used only when the request service reports it enabled; otherwise the request keeps
    // the method it was created with.
    if (((NetService2) _clientSession.getRequestService()).getNetServiceInfo().isPostEnabled())
    {
      hr.setRequestMethod("POST");
    }

    _clientSession.getRequestService().retrieveAndProcessAsynchronously(hr, this);
  }

}
