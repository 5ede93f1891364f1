/*
 * Holds the localized string templates of one resource bundle, named by its base name, and loads
 * them on demand. Every container operation first calls ensureLoaded, which reads all keys of the
 * bundle for the current locale and stores each value as a MessageTemplate under its key. Changing
 * the locale only clears the loaded flag. The bundle for the new locale is read on the next
 * access, and its keys overwrite entries with the same name.
 */
package com.obnonor.client.resource;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.util.ResourceDictionary;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import unnamed.MessageTemplate;

public class LocaleResourceContainer extends Container implements ResourceContainer {
	
	private String baseName;
	private Locale locale = Locale.getDefault();
	private boolean loaded = false;
	
	public LocaleResourceContainer(ClientSession client, String baseName) {
		super(client);
		this.baseName = baseName;
	}
	
	public void setLocale(Locale locale){
		// Clearing the flag puts off reading the new bundle until the next get, put or other
		// access.
		this.locale = locale;
		this.loaded = false;
	}
	
	public void setLocale(String locale) throws AttributeConversionException{
		setLocale(XalAttributeConverter.toLocale(locale));
	}
	
	public StringResource getResource(String id){
		return (StringResource)get(id);
	}
	
	public synchronized Object get(String id){
		ensureLoaded();
		return super.get(id);
	}
	
	public synchronized boolean containsValue(Object obj){
		ensureLoaded();
		return super.containsValue(obj);
	}
	
	public synchronized String getName(Object obj){
		ensureLoaded();
		return super.getName(obj);
	}
	
	public synchronized String[] getNames() {
		ensureLoaded();
		return super.getNames();
	}

	public synchronized Object[] getObjects(){
		ensureLoaded();
		return super.getObjects();
	}
	
	public synchronized Object put(String id, Object res){
		ensureLoaded();
		return super.put(id, res);
	}
	
	public synchronized Object remove(String id){
		ensureLoaded();
		return super.remove(id);
	}
	
	public synchronized boolean removeValue(Object obj){
		ensureLoaded();
		return super.removeValue(obj);
	}
	
	public int size(){
		ensureLoaded();
		return super.size();
	}
	
	private void ensureLoaded(){
		if (this.loaded)
			return;
		// The flag is set before loading because put below calls ensureLoaded again, and setting
		// it afterwards would make that call recurse without end.
		this.loaded = true;
		ResourceBundle rb = ResourceDictionary.getResourceBundle(baseName, locale);
		MessageTemplate template;
		Enumeration keys = rb.getKeys();
		String key, value;
		while(keys.hasMoreElements()){
			key = (String)keys.nextElement();
			value = rb.getString(key);
			template = new MessageTemplate(value);
            put(key, template);
		}
	}

}
