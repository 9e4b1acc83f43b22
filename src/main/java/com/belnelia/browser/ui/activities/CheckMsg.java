/*
 * Serializable snapshot of check results passed between components; CheckMsgNF reads it from an
 * intent extra named CheckMsg.
 */
package com.belnelia.browser.ui.activities;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public class CheckMsg implements Serializable,Cloneable{
	/**
	 * Makes a shallow copy through Object.clone, so sites and the other references stay shared
	 * with the original; it returns null only if cloning throws.
	 */
	public Object clone() {
        CheckMsg o = null;
        try {
            o = (CheckMsg) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }
	public Date lastCheck;
	public String yMailNewMSG;
	public String ymailTitle;
	public String yMailMSG;
	/**
	 * Each of the three nf flags marks one pending item, and CheckMsgNF counts them.
	 */
	public boolean yMailNewMSGnf;
	public long yMailNewMSGzj;
	public String ymail;
	
	public String shehuiNewMSG;
	public String shehuiTitle;
	public String shehuiMSG;
	public boolean shehuiNewMSGnf;
	public long shehuiNewMSGzj;
	public String shehui;
	public String shehuiEmail;
	public String shehuiPhone;
	public String shehuiID;
	public String shehuiIcon;
	public String sex;
	public String nickName;
	
	public String imNewMSG;
	public String imTitle;
	public String im;
	public boolean imNewMSGnf;
	public long imNewMSGzj;
	public String iDomainName;
	public String iUsername;
	public String iDomainMap;
	public String iServerName;
	
	public String refreshTime;
	/**
	 * CheckMsgNF treats a popup as pending only when this is true and popUrl is non-null and
	 * non-empty.
	 */
	public boolean popchange;
	public String popUrl;
	public String popType;
	public String popTitle;
	public String maxWin;
	
	public String oaStr;
	public String signStr;
	public String appStr;
	public String adStr;
	public String welcomeStr;
	
	public Vector sites;
	public String siteStr;
}
