/*
 * Mutable pair of an int icon value and a String name, each with a getter and setter.
 */
package com.selsalin.ui.data;

public class RelayIcon {
	private int _icon;
	private String _name;
	 
	public RelayIcon(int icon, String name)
	{	    
	    _icon = icon;
	    _name = name;
	}
	 
	public int getIcon()
	{
	    return _icon;
	}
	 
	public void setIcon(int _icon)
	{
	    this._icon = _icon;
	}
	 
	public String getName()
	{
	    return _name;
	}
	 
	public void setName(String _name)
	{
	    this._name = _name;
	}
}
