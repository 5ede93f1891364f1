/*
 * Keeps a tree of named contexts, each holding named containers, and gives each child context a
 * unique name. Each context starts with "mco", "macro" and "obj" containers, followed by whatever
 * each plugin file adds. Child contexts are linked to their parent so that path lookups can step
 * upward. When a name is already taken, a numeric suffix is added, and the last suffix used is
 * recorded per base name in _namingTable.
 */
package com.obnonor.client.containers;

import com.obnonor.client.ClientSession;
import com.obnonor.client.macro.MacroContainer;
import com.obnonor.client.mco.Container;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.plugin.PluginFile;
import com.obnonor.client.tags.PluginRegistryImpl;
import com.obnonor.xml.Element;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.NamedElementContext;

public class ContextContainer extends Container
{
	 /**
	  * Maps a base name to the last numeric suffix handed out for it. It is created on the first
	  * name collision.
	  */
	 Hashtable _namingTable = null;
	/**
	 * Set by the parent's createSubContext and followed when a path uses "..".
	 */
	ContextContainer _parentContainer = null;

	/**
	 * The system containers are added before the plugin containers.
	 */
	public ContextContainer(ClientSession session)
	{
		super(session);
		initializeSystemContainers(session);
		initializePluginContainers(session);
	}

	public void addContainer(String name, Container container)
	{
		put(name,container);
	}

	public Container getContainer(String name)
	{
		return (Container)get(name);
	}

	public Container removeContainer(String name)
	{
		return (Container)remove(name);
	}

	public void setParentContainer(ContextContainer container)
	{
		_parentContainer = container;
	}

	public ContextContainer getParentContainer()
	{
		return _parentContainer;
	}

	/**
	 * Returns the name actually used, which may carry a suffix. A null name creates nothing and
	 * returns null.
	 */
	public String createSubContext(String name)
	{
		if(name != null)
		{
			// reset the name if a container with it's name already exists
			if(containsName(name))
				name = createNewContextName(name);

			ContextContainer container = new ContextContainer(getSession());
			
			if(container != null)
			{
				container.setParentContainer(this);
				addContainer(name,container);
			}
		}

		return name;
	}

	/**
	 * Uses the "name" attribute, or "id" when "name" is absent. When both are missing, it returns
	 * null and creates nothing.
	 */
	public String createSubContextForElement(Element element)
	{
		String name = getNameForContainer(element);
		if(name != null)
			createSubContext(name);
		
		return name;
	}

	public void removeSubContext(String name)
	{
		if(name != null)
		{
			if(_namingTable != null)
			{
				Object obj = _namingTable.get(name);
				if(obj instanceof Integer)
				{
					// Decrements the counter stored under this name, dropping the entry once the
					// counter reaches zero.
					int current = ((Integer)obj).intValue() - 1;
					if(current > 0)
					{
						Integer value = new Integer(current);
						_namingTable.put(name,value);
					}
					else
						_namingTable.remove(name);
				}
			}

			Container container = removeContainer(name);
			if(container != null)
			{
				container = null;
			}
		}
	}

	protected void initializeSystemContainers(ClientSession session)
	{
		addContainer("mco",new McoContainer(session));
		addContainer("macro",new MacroContainer(session));
		addContainer("obj",new NamedElementContext(session));
	}

	protected void initializePluginContainers(ClientSession session)
	{
		PluginRegistryImpl registry = (PluginRegistryImpl)session.getPluginRegistry();
		PluginFile plugin = null;
		// Null entries in the plugin list are skipped.
		Vector files = registry.getPluginFiles();
		for(int i = 0; i < files.size(); i++)
		{
			plugin = (PluginFile)files.elementAt(i);
			if(plugin != null)
			{
				plugin.initializeContainers(session,this);
			}
		}
	}

	protected String getNameForContainer(Element element)
	{
		String name = element.getAttribute("name");
		if(name == null)
			name = element.getAttribute("id");

		return name;
	}

	protected String createNewContextName(String name)
	{
		// Counting resumes after the last stored suffix and skips any candidate that is already
		// taken. For example, if "a" and "a_1" exist and nothing is stored yet, it tries "a_1" and
		// then "a_2", stores 2 under "a" and returns "a_2".
		int num = 0;
		if(_namingTable == null)
		{
			_namingTable = new Hashtable();
		}
		else
		{
			Object obj = _namingTable.get(name);
			if(obj instanceof Integer)
				num = ((Integer)obj).intValue();
		}
		Integer newNum = null;
		StringBuffer buf = null;
		do
		{
			newNum = new Integer(++num);
			buf = new StringBuffer();
			buf.append(name);
			buf.append("_");
			buf.append(newNum);
		}
		while(containsName(buf.toString()));
		_namingTable.put(name,newNum);
		return buf.toString();
	}
}
