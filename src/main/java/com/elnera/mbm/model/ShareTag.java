/*
 * Public-field record of a tag with an int ID, a name and an int status.
 */
package com.elnera.mbm.model;

public class ShareTag {
	public int tagID;
	public String name;
	public int status; 
}
