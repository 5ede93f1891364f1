package com.obnonor.client.containers;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;

import java.util.Stack;
import java.util.StringTokenizer;

import unnamed.MessageException;

public class ContextContainerManager
{
	String _currentContext = null;
	ClientSession _session = null;
	ContextContainer _contextContainers = null;
	/**
	 * Holds the previous current-context names. A plain Object is pushed when there was no current
	 * context, so that popping it restores null.
	 */
	Stack _contextStack = new Stack();

	public ContextContainerManager(ClientSession session)
	{
		_session = session;
		_contextContainers = new ContextContainer(session);
	}

	public void addContextContainer(String name, ContextContainer container)
	{
		_contextContainers.addContainer(name,container);
	}

	public ContextContainer getContextContainer(String name)
	{
		return (ContextContainer)_contextContainers.getContainer(name);
	}

	/**
	 * A path with "/" is resolved to its parent context, which then removes the last segment as a
	 * subcontext. A name without "/" removes a top-level context.
	 */
	public void removeContextContainer(String name)
	{
		int index = name.lastIndexOf("/");
		if(index != -1)
		{
			ContextContainer container = findContextContainer(name.substring(0,index));
			if(container != null)
				container.removeSubContext(name.substring(index+1));
		}
		else
		{
			ContextContainer context = (ContextContainer)_contextContainers.removeContainer(name);
			if(context != null)
			{
				context = null;
			}
		}
	}

	public boolean contextExists(String name)
	{
		return _contextContainers.containsName(name);
	}

	/**
	 * Clearing the stack means contexts pushed earlier can no longer be popped back.
	 */
	public void setCurrentContext(String name)
	{
		_currentContext = name;
		_contextStack.clear();

	}

	public String getCurrentContext()
	{
		return _currentContext;
	}

	public void pushContext(String context)
	{
		if(_currentContext != null)
			_contextStack.push(_currentContext);
		else
			_contextStack.push(new Object());

		_currentContext = context;
	}

	/**
	 * Popping an empty stack leaves the current context unchanged and returns it.
	 */
	public String popContext()
	{
		if(_contextStack.size() > 0)
		{
			Object context = _contextStack.pop();
			if(context instanceof String)
				_currentContext = (String)context;
			else
				_currentContext = null;
		}
		return _currentContext;
	}

	public ContextContainer getCurrentContextContainer()
	{
		ContextContainer container = null;
		if(_currentContext != null)
			container = findContextContainer(_currentContext);

		return container;
	}

	public void cleanup()
	{
		if(_contextContainers != null)
		{
			_contextContainers.destroy();
			_contextContainers = null;
		}
	}

	public Object findObject(String id) throws MessageException
	{
		Object object = null;

		int index = id.indexOf(":");
		if(index != -1)
		{
			int inc = 1;
			if(id.indexOf("://") == index)
				inc = 3;

			String container = id.substring(0,index);
			String name = id.substring(index+inc);

			// check to see if there's an absolute context in the id
			index = name.indexOf("/");
			if(index != -1)
				object = findObjectInContext(container,name);
			else
				object = findObjectInCurrentContext(container,name);
		}
		else
			throw new MessageException("malformedIdentifierSpecifier",new String[]{id,id});

		return object;
	}

	/**
	 * Each fallback runs only while nothing has been found, so the current context overrides
	 * globals and globals override the session.
	 */
	protected Object findObjectInCurrentContext(String container, String name)
	{
		Object object = null;
		ContextContainer context = getCurrentContextContainer();
		if(context != null)
		{
			Container namedContainer = context.getContainer(container);
			if(namedContainer != null)
				object = namedContainer.get(name);
		}

		if(object == null)
		{
			context = getContextContainer("globals");
			if(context != null)
			{
				Container namedContainer = context.getContainer(container);
				if(namedContainer != null)
					object = namedContainer.get(name);
			}

			if(object == null)
			{
				// check to see if it's a session scoped variable
				Container c = this._session.getContainerFromContext(null,container);
				if(c != null)
					object = c.get(name);
			}

			if(object == null && container.equals("mco"))
			{
				// check to see if it's an mco stored at the system level
				Container namedContainer = _session.getSystemContainer();
				if(namedContainer != null)
					object = namedContainer.get(name);
			}
		}

		return object;
	}

	protected Object findObjectInContext(String container, String name)
	{
		Object object = null;
		ContextContainer context = null;

		// The text after the last "/" is the object name, and everything before it is the context
		// path.
		int index = name.lastIndexOf("/");
		if(index != -1)
		{
			context = findContextContainer(name.substring(0,index));
			name = name.substring(index+1);
		}
		if(context != null)
		{
			Container namedContainer = context.getContainer(container);
			if(namedContainer != null)
				object = namedContainer.get(name);
		}

		return object;
	}

	/**
	 * The first token is looked up among the top-level contexts. If it isn't found there, "."
	 * means the current context and ".." means its parent. Each later token selects a child of the
	 * context reached so far, or the parent for "..". A token that matches nothing leaves the
	 * context unchanged. For example, "a/b" returns child "b" of top-level "a", and "./.." returns
	 * the parent of the current context.
	 */
	public ContextContainer findContextContainer(String contextName)
	{
		ContextContainer context = null;
		String item = null;
		ContextContainer temp = null;

		StringTokenizer tokenizer = new StringTokenizer(contextName,"/");
		while(tokenizer.hasMoreTokens())
		{
			item = tokenizer.nextToken();
			if(context != null)
			{
				temp = (ContextContainer)context.getContainer(item);
				if(temp != null)
					context = temp;
				else
				{
					if(item.equals(".."))
					{
						context = context.getParentContainer();
					}
				}
			}
			else
			{
				context = getContextContainer(item);
				if(context == null)
				{
					if(item.equals("."))
						context = this.getContextContainer(_currentContext);
					else if(item.equals(".."))
					{
						context = this.getContextContainer(_currentContext);
						if(context != null)
							context = context.getParentContainer();
					}
				}
			}
		}

		return context;
	}
}
