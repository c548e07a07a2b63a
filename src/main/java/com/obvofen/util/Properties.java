/*
 * Adds typed int and boolean accessors over java.util.Properties, storing each value as its
 * decimal or true/false string.
 */
package com.obvofen.util;

public class Properties extends java.util.Properties {
	public Properties()
	{
		super();
	}
	public Properties(java.util.Properties defaults)
	{
		super(defaults);
	}
	public int getIntProperty(String key)
	{
		return getIntProperty(key, -1);
		
	}
	public int getIntProperty(String key, int defaultValue)
	{
		// The default is passed as a string so that a missing key parses back to defaultValue; an
		// unparsable value also returns it, so "abc" with default 7 gives 7.
		String property = getProperty(key, String.valueOf(defaultValue));
		try
		{
			return Integer.parseInt(property);
		}
		catch(NumberFormatException numberFormat)
		{
			return defaultValue;
		}
	}
	public void setIntProperty(String key, int value)
	{
		put(key, String.valueOf(value));
	}
	public boolean getBooleanProperty(String key)
	{
		return getBooleanProperty(key, false);
		
	}
	public boolean getBooleanProperty(String key, boolean defaultValue)
	{
		String property = getProperty(key, String.valueOf(defaultValue));
		return Boolean.valueOf(property).booleanValue();
	}
	public void setBooleanProperty(String key, boolean value)
	{
		put(key, String.valueOf(value));
	}
}
