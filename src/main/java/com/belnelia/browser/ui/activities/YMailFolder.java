/*
 * Plain record of one mail folder's identifiers, name, counts and size.
 */
package com.belnelia.browser.ui.activities;

public class YMailFolder{
	public String id;
	public String iid;
	public String name;
	public int allCount;
	public int newCount;
	public boolean isSystem;
	public long size;
}
