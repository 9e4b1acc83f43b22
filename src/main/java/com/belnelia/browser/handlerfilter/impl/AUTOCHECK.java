/*
 * Polls the message counts for the logged-in account and posts a status-bar notification when they
 * differ from the previous snapshot for the same account. dot() fetches a fresh CheckMsg and
 * compares it field by field with the shared BELNELIA.mCheckMsg through cChanged. It then works
 * out how much each channel grew, builds the notification title and body, and copies the new
 * values into the shared snapshot. After that it updates the polling interval, the window limit
 * and the home page. The last announced pop title and URL are kept in static fields, loaded from
 * default SharedPreferences when the class initialises and written back by saveNewPop, so a pop
 * URL already announced is not announced again after a restart.
 */
package com.belnelia.browser.handlerfilter.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.belnelia.browser.R;
import com.belnelia.browser.handlerfilter.GenericHandlerFilter;
import com.belnelia.browser.ui.activities.CheckMsg;
import com.belnelia.browser.ui.activities.CheckMsgNF;
import com.belnelia.browser.ui.activities.CheckMsgRunnable;
import com.belnelia.browser.ui.activities.MainActivity;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.utils.StringUtils;

import java.util.Date;
import java.util.Vector;

public class AUTOCHECK extends GenericHandlerFilter {
	/**
	 * Pop title and URL from the last posted notification. haveNewPop compares only the URL; the
	 * title is kept so both are persisted together.
	 */
	static String lastPopTitle = null;
	static String lastPopUrl = null;
	static{
		// This runs once, when the class is initialised. If reading preferences throws, the error
		// is swallowed and both fields stay null, so the first non-empty pop URL counts as new.
		try {
			lastPopTitle = PreferenceManager.getDefaultSharedPreferences(BELNELIA.mMainActivity).getString("CheckMsg.lastPopTitle", null);
			lastPopUrl = PreferenceManager.getDefaultSharedPreferences(BELNELIA.mMainActivity).getString("CheckMsg.lastPopUrl", null);
		} catch (Throwable t) {}
	}
	/**
	 * Treats each element as a String array and compares entries 0 and 1 index by index. Two null
	 * lists are equal; one null list is not. Lists of different sizes, a non-array element or an
	 * array shorter than two all give false, through the size check or the catch. Example:
	 * [{"a","b"}] against [{"a","B"}] returns false at index 0, second entry.
	 */
	private static boolean sitesEqual(Vector s1, Vector s2){
		if((s1 == null && s2 != null)||(s1 != null && s2 == null)){
			return false;
		}
		if(s1 == null && s2 == null)
			return true;
		try{
			if(s1.size() == s2.size()){
				for(int i=0;i<s1.size();i++){
					String[] ss1 = (String[]) s1.get(i);
					String[] ss2 = (String[]) s2.get(i);
					if(!equalNullable(ss1[0],ss2[0]))
						return false;
					if(!equalNullable(ss1[1],ss2[1]))
						return false;
				}
				return true;
			}else
				return false;
		}catch(Throwable t){
			return false;
		}
	}
	/**
	 * Null-aware, case-sensitive equality: two nulls match, a single null does not, and otherwise
	 * String.equals decides.
	 */
	private static boolean equalNullable(String s1,String s2){
		if(s1 == null && s2 == null)
			return true;
		if((s1 == null && s2 != null)||(s1 != null && s2 == null))
			return false;
		return s1.equals(s2);
	}
	/**
	 * Case-insensitive form, used only for the account-identity fields in dot(); null matches only
	 * null.
	 */
	private static boolean equalNullableIgnoreCase(String s1,String s2){
		return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
	}
	/**
	 * True when there is no previous snapshot, or when any listed field differs; sites are
	 * compared by content through sitesEqual. lastCheck and the nf/zj fields are not compared, so
	 * the Date stamped in dot() never counts as a change. A null mCheckMsg short-circuits before
	 * any field is read, but tCheckMsg must be non-null.
	 */
	private static boolean cChanged(CheckMsg mCheckMsg,CheckMsg tCheckMsg){
		return mCheckMsg == null ||
			(!equalNullable(mCheckMsg.maxWin, tCheckMsg.maxWin))||
			(!equalNullable(mCheckMsg.appStr, tCheckMsg.appStr))||
			(!equalNullable(mCheckMsg.welcomeStr, tCheckMsg.welcomeStr))||
			(!equalNullable(mCheckMsg.popTitle, tCheckMsg.popTitle))||
			(!equalNullable(mCheckMsg.popUrl, tCheckMsg.popUrl))||
			(!equalNullable(mCheckMsg.popType, tCheckMsg.popType))||
			(!equalNullable(mCheckMsg.shehuiID, tCheckMsg.shehuiID))||
			(!equalNullable(mCheckMsg.shehuiPhone, tCheckMsg.shehuiPhone))||
			(!equalNullable(mCheckMsg.shehuiEmail, tCheckMsg.shehuiEmail))||
			(!equalNullable(mCheckMsg.im, tCheckMsg.im))||
			(!equalNullable(mCheckMsg.ymail, tCheckMsg.ymail))||
			(!equalNullable(mCheckMsg.shehui, tCheckMsg.shehui))||
			(!equalNullable(mCheckMsg.imTitle, tCheckMsg.imTitle))||
			(!equalNullable(mCheckMsg.ymailTitle, tCheckMsg.ymailTitle))||
			(!equalNullable(mCheckMsg.shehuiTitle, tCheckMsg.shehuiTitle))||
			(!equalNullable(mCheckMsg.iUsername, tCheckMsg.iUsername))||
			(!equalNullable(mCheckMsg.iDomainName, tCheckMsg.iDomainName))||
			(!equalNullable(mCheckMsg.iServerName, tCheckMsg.iServerName))||
			(!equalNullable(mCheckMsg.iDomainMap, tCheckMsg.iDomainMap))||
			(!equalNullable(mCheckMsg.nickName, tCheckMsg.nickName))||
			(!equalNullable(mCheckMsg.yMailNewMSG, tCheckMsg.yMailNewMSG))||
			(!equalNullable(mCheckMsg.shehuiNewMSG, tCheckMsg.shehuiNewMSG))||
			(!equalNullable(mCheckMsg.yMailMSG, tCheckMsg.yMailMSG))||
			(!equalNullable(mCheckMsg.shehuiMSG, tCheckMsg.shehuiMSG))||
			(!equalNullable(mCheckMsg.imNewMSG, tCheckMsg.imNewMSG))||
			(!equalNullable(mCheckMsg.shehuiIcon, tCheckMsg.shehuiIcon))||
			(!equalNullable(mCheckMsg.sex, tCheckMsg.sex))||
			(!equalNullable(mCheckMsg.oaStr, tCheckMsg.oaStr))||
			(!equalNullable(mCheckMsg.adStr, tCheckMsg.adStr))||
			(!equalNullable(mCheckMsg.siteStr, tCheckMsg.siteStr))||
			(!sitesEqual(mCheckMsg.sites, tCheckMsg.sites))||
			(!equalNullable(mCheckMsg.signStr, tCheckMsg.signStr))||
			(!equalNullable(mCheckMsg.refreshTime, tCheckMsg.refreshTime));
	}
	/**
	 * Uses commit(), which writes synchronously, so the stored pair is what the static initializer
	 * reads after a restart. Any error is ignored.
	 */
	public static void saveNewPop(CheckMsg tCheckMsg){
		try{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BELNELIA.mMainActivity).edit();
			editor.putString("CheckMsg.lastPopTitle", tCheckMsg.popTitle);
			editor.putString("CheckMsg.lastPopUrl", tCheckMsg.popUrl);
			editor.commit();
		}catch(Throwable t){}
	}
	/**
	 * A pop is new only when its URL is non-empty and differs from lastPopUrl. A changed title
	 * with the same URL is not new, and a null or empty URL never is.
	 */
	public static boolean haveNewPop(CheckMsg tCheckMsg){
		return tCheckMsg.popUrl != null && !tCheckMsg.popUrl.equals("") && !equalNullable(tCheckMsg.popUrl, lastPopUrl);
	}
	@Override
	public String dot(){
		try{
			// Polling does nothing unless both stored credentials are non-empty.
			if(BELNELIA.username != null && BELNELIA.password != null && !BELNELIA.username.equals("") && !BELNELIA.password.equals("")){
			String checklogin = getPS("checklogin");
			// && binds tighter than ||, so this reads as (checklogin equals "false") or
			// isYmailLogined(). Setting checklogin to "false" skips the login check.
			if(checklogin!=null && checklogin.equals("false")||BELNELIA.isYmailLogined()){
				CheckMsg tCheckMsg = BELNELIA.getCheckNewMsgCount();
				// A snapshot without a non-blank iUsername is dropped, and the shared snapshot is
				// left untouched.
				if(tCheckMsg !=null &&tCheckMsg.iUsername!=null&&!tCheckMsg.iUsername.trim().equals("")){
					tCheckMsg.lastCheck = new Date();
					boolean isChanged = cChanged(BELNELIA.mCheckMsg,tCheckMsg);
						// Notifications need a previous snapshot that has been checked before and
						// belongs to the same account: username, domain map, domain name and
						// server name must all match, ignoring case. On an account switch, the
						// values are only copied below and no notification is posted.
						if(BELNELIA.mCheckMsg !=null && BELNELIA.mCheckMsg.lastCheck != null && BELNELIA.mCheckMsg.iUsername!=null && BELNELIA.mCheckMsg.iUsername.equalsIgnoreCase(tCheckMsg.iUsername) 
								&& equalNullableIgnoreCase(BELNELIA.mCheckMsg.iDomainMap, tCheckMsg.iDomainMap) && equalNullableIgnoreCase(BELNELIA.mCheckMsg.iDomainName, tCheckMsg.iDomainName)
								&& equalNullableIgnoreCase(BELNELIA.mCheckMsg.iServerName, tCheckMsg.iServerName)){
							if(isChanged){
								//提醒内容
								if(BELNELIA.mCheckMsg.yMailNewMSG != null){
									try{
										// Delta per channel: a previous count of "3" and a new
										// count of "5" give nf=true and zj=2, while an equal or
										// lower count gives nf=false. A new count that is null or
										// not numeric makes parseLong throw. The catch then leaves
										// that channel's flags as tCheckMsg delivered them.
										long lcount = Long.parseLong(BELNELIA.mCheckMsg.yMailNewMSG);
										long tcount = Long.parseLong(tCheckMsg.yMailNewMSG);
										if(tcount > lcount){
											tCheckMsg.yMailNewMSGnf = true;
											tCheckMsg.yMailNewMSGzj = tcount - lcount;
										}else
											tCheckMsg.yMailNewMSGnf = false;
									}catch(Throwable t){}
								}
								if(BELNELIA.mCheckMsg.shehuiNewMSG != null){
									try{
										long lcount = Long.parseLong(BELNELIA.mCheckMsg.shehuiNewMSG);
										long tcount = Long.parseLong(tCheckMsg.shehuiNewMSG);
										if(tcount > lcount){
											tCheckMsg.shehuiNewMSGnf = true;
											tCheckMsg.shehuiNewMSGzj = tcount - lcount;
										}else
											tCheckMsg.shehuiNewMSGnf = false;
									}catch(Throwable t){}
								}
								if(BELNELIA.mCheckMsg.imNewMSG != null){
									try{
										long lcount = Long.parseLong(BELNELIA.mCheckMsg.imNewMSG);
										long tcount = Long.parseLong(tCheckMsg.imNewMSG);
										if(tcount > lcount){
											tCheckMsg.imNewMSGnf = true;
											tCheckMsg.imNewMSGzj = tcount - lcount;
										}else
											tCheckMsg.imNewMSGnf = false;
									}catch(Throwable t){}
								}
								//通知并保存新的消息
								if(tCheckMsg.yMailNewMSGnf ||tCheckMsg.shehuiNewMSGnf||tCheckMsg.imNewMSGnf||haveNewPop(tCheckMsg)){
									// nct counts the sources that triggered this notification. It
									// is used only to choose the title.
									int nct = 0;
									if(tCheckMsg.yMailNewMSGnf)
										nct = nct + 1;
									if(tCheckMsg.shehuiNewMSGnf)
										nct = nct + 1;
									if(tCheckMsg.imNewMSGnf)
										nct = nct + 1;
									if(haveNewPop(tCheckMsg)){
										// popchange is read further down to decide whether the pop
										// URL is opened in a tab.
										tCheckMsg.popchange = true;
										nct = nct + 1;
									}
									// The body lists the pop title, then mail, then social, then
									// platform, with ", " and a CRLF between entries. The mail
									// entry shows user@domain and the new/total counts, and the
									// next line gives the increase. Example: new 5, total 20,
									// increase 2 gives "(5/20)" followed by the increase of 2.
									String con = "";
									if(haveNewPop(tCheckMsg)){
										if(con.length() > 0)
											con = con + ", \r\n";
										con = con + tCheckMsg.popTitle;
									}
									if(tCheckMsg.yMailNewMSGnf && tCheckMsg.yMailNewMSGzj > 0){
										if(con.length() > 0)
											con = con + ", \r\n";
										// Server-supplied titles have "&nbsp;" replaced with a
										// space before use. When a title is absent or empty, a
										// fixed label is used instead.
										if(tCheckMsg.ymailTitle != null && !tCheckMsg.ymailTitle.equals(""))
											con = con + StringUtils.replace(tCheckMsg.ymailTitle, "&nbsp;", " ") + tCheckMsg.iUsername+"@"+tCheckMsg.iDomainName+" ("+tCheckMsg.yMailNewMSG+"/"+tCheckMsg.yMailMSG+")" + 
											"\r\n " + "新进邮件 " + tCheckMsg.yMailNewMSGzj + " 封 ";
										else
											con = con + "邮箱 " + tCheckMsg.iUsername+"@"+tCheckMsg.iDomainName+" ("+tCheckMsg.yMailNewMSG+"/"+tCheckMsg.yMailMSG+")" + 
											"\r\n " + "新进邮件 " + tCheckMsg.yMailNewMSGzj + " 封 ";
									}
									if(tCheckMsg.shehuiNewMSGnf && tCheckMsg.shehuiNewMSGzj > 0){
										if(con.length() > 0)
											con = con + ", \r\n";
										if(tCheckMsg.shehuiTitle != null && !tCheckMsg.shehuiTitle.equals(""))
											con = con + StringUtils.replace(tCheckMsg.shehuiTitle, "&nbsp;", " ") + " ("+tCheckMsg.shehuiNewMSG+"/"+tCheckMsg.shehuiMSG+")" + 
											"\r\n " + "新进信息 " + tCheckMsg.shehuiNewMSGzj + " 条 ";
										else
											con = con + "交友 " + tCheckMsg.shehuiID+ " ("+tCheckMsg.shehuiNewMSG+"/"+tCheckMsg.shehuiMSG+")" + 
											"\r\n " + "新进信息 " + tCheckMsg.shehuiNewMSGzj + " 条 ";
									}
									if(tCheckMsg.imNewMSGnf && tCheckMsg.imNewMSGzj > 0){
										if(con.length() > 0)
											con = con + ", \r\n";
										if(tCheckMsg.imTitle != null && !tCheckMsg.imTitle.equals(""))
											con = con + StringUtils.replace(tCheckMsg.imTitle, "&nbsp;", " ") + "新进信息" + tCheckMsg.imNewMSGzj + " 条";
										else
											con = con + "协同平台新进信息" + tCheckMsg.imNewMSGzj + " 条";
									}
									// With exactly one source, the title is specific to that
									// source, checked in the order pop, mail, social, platform.
									// Any other count gives a generic title.
									String messTitle = null;
									if(nct==0 || nct > 1)
										messTitle="信息提醒";
									else{
										if(haveNewPop(tCheckMsg)){
											messTitle=tCheckMsg.popTitle;
										}else if(tCheckMsg.yMailNewMSGnf){
											if(tCheckMsg.ymailTitle != null && !tCheckMsg.ymailTitle.equals(""))
												messTitle = "新"+StringUtils.replace(tCheckMsg.ymailTitle, "&nbsp;", " ") + "提醒";
											else
												messTitle="新邮件提醒";
										}else if(tCheckMsg.shehuiNewMSGnf){
											if(tCheckMsg.shehuiTitle != null && !tCheckMsg.shehuiTitle.equals(""))
												messTitle = StringUtils.replace(tCheckMsg.shehuiTitle, "&nbsp;", " ") + "提醒";
											else
												messTitle="交友提醒";
										}else if(tCheckMsg.imNewMSGnf){
											if(tCheckMsg.imTitle != null && !tCheckMsg.imTitle.equals(""))
												messTitle = StringUtils.replace(tCheckMsg.imTitle, "&nbsp;", " ") + "提醒";
											else
												messTitle="平台提醒";
										}
									}
									// The ticker and the content title share the same prefix. The
									// id 0 passed to notify below means each new notification
									// replaces the previous one instead of adding another.
									Notification notif = new Notification(R.drawable.icon,"示例浏览器 - " + messTitle, System.currentTimeMillis());
									notif.flags = Notification.FLAG_AUTO_CANCEL;
									Intent intent = new Intent(BELNELIA.mYMService, CheckMsgNF.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("CheckMsg", tCheckMsg);
									// Request code 0 with FLAG_ONE_SHOT means the PendingIntent
									// can fire only once. FLAG_CANCEL_CURRENT drops an earlier,
									// untapped one, so the CheckMsg extra is the snapshot taken
									// at this moment.
									PendingIntent pendingIntent = PendingIntent.getActivity(BELNELIA.mYMService, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
									// Four preferences are read: quiet hours (default off), lights
									// (default on), sound (default on) and vibration (default
									// off).
									boolean istxsr = PreferenceManager.getDefaultSharedPreferences(BELNELIA.mMainActivity).getBoolean("BrowserEnableTXSR", false);
									boolean istx = PreferenceManager.getDefaultSharedPreferences(BELNELIA.mMainActivity).getBoolean("BrowserEnableTX", true);
									boolean txsound = PreferenceManager.getDefaultSharedPreferences(BELNELIA.mMainActivity).getBoolean("BrowserEnableTXSound", true);
									boolean txzd = PreferenceManager.getDefaultSharedPreferences(BELNELIA.mMainActivity).getBoolean("BrowserEnableTXZD", false);
									boolean itime = false;
									if(istxsr){
										// getHours returns 0 to 23, so quiet hours cover 22:00 to
										// 07:59. Example: at 07:45 the hour is 7 and the
										// notification is silent; at 08:00 sound, vibration and
										// lights apply again. The notification itself is still
										// posted during quiet hours.
										int th = new Date().getHours();
										if((th >= 22 && th <= 24) || (th >= 0 && th <= 7))
											itime = true;
									}
									if(!itime && txsound)
										notif.defaults |= Notification.DEFAULT_SOUND;
									if(!itime && txzd){
										notif.defaults |= Notification.DEFAULT_VIBRATE;
										// Vibration pattern: no delay, 100 ms on, 200 ms off, 300
										// ms on.
										notif.vibrate = new long[] { 0, 100, 200, 300 };
									}
									if(!itime && istx){
										notif.defaults |= Notification.DEFAULT_LIGHTS;
										// The green LED blinks 300 ms on and 1000 ms off.
										notif.ledARGB = Color.GREEN;
										notif.ledOnMS = 300;
										notif.ledOffMS = 1000;
										notif.flags |= Notification.FLAG_SHOW_LIGHTS;
									}
									notif.setLatestEventInfo(BELNELIA.mYMService,"示例浏览器 - " + messTitle, con, pendingIntent);
									notif.flags |= Notification.FLAG_ONGOING_EVENT;
									BELNELIA.mYMService.mNotificationManager.notify(0, notif);
									// The pop is recorded only after notify returns. If building
									// or posting the notification throws, the pop still counts as
									// new and is retried on the next poll.
									lastPopTitle = tCheckMsg.popTitle;
									lastPopUrl = tCheckMsg.popUrl;
									saveNewPop(tCheckMsg);
								}
							}
						}
						// Fields are copied into the existing BELNELIA.mCheckMsg object rather than
						// replacing it, so any holders of that reference see the new values.
						BELNELIA.mCheckMsg.maxWin = tCheckMsg.maxWin;
						// This copying runs whether or not a notification was posted, so the next
						// poll compares against these values. The zj deltas and popchange are not
						// copied.
						BELNELIA.mCheckMsg.popTitle = tCheckMsg.popTitle;
						BELNELIA.mCheckMsg.popUrl = tCheckMsg.popUrl;
						BELNELIA.mCheckMsg.popType = tCheckMsg.popType;
						BELNELIA.mCheckMsg.welcomeStr = tCheckMsg.welcomeStr;
						BELNELIA.mCheckMsg.appStr = tCheckMsg.appStr;
						BELNELIA.mCheckMsg.im = tCheckMsg.im;
						BELNELIA.mCheckMsg.ymail = tCheckMsg.ymail;
						BELNELIA.mCheckMsg.shehui = tCheckMsg.shehui;
						BELNELIA.mCheckMsg.imTitle = tCheckMsg.imTitle;
						BELNELIA.mCheckMsg.ymailTitle = tCheckMsg.ymailTitle;
						BELNELIA.mCheckMsg.shehuiTitle = tCheckMsg.shehuiTitle;
						BELNELIA.mCheckMsg.shehuiID = tCheckMsg.shehuiID;
						BELNELIA.mCheckMsg.shehuiPhone = tCheckMsg.shehuiPhone;
						BELNELIA.mCheckMsg.shehuiEmail = tCheckMsg.shehuiEmail;
						BELNELIA.mCheckMsg.iUsername = tCheckMsg.iUsername;
						BELNELIA.mCheckMsg.iDomainName = tCheckMsg.iDomainName;
						BELNELIA.mCheckMsg.iServerName = tCheckMsg.iServerName;
						BELNELIA.mCheckMsg.iDomainMap = tCheckMsg.iDomainMap;
						BELNELIA.mCheckMsg.nickName = tCheckMsg.nickName;
						BELNELIA.mCheckMsg.yMailMSG = tCheckMsg.yMailMSG;
						BELNELIA.mCheckMsg.yMailNewMSG = tCheckMsg.yMailNewMSG;
						BELNELIA.mCheckMsg.yMailNewMSGnf = tCheckMsg.yMailNewMSGnf;
						BELNELIA.mCheckMsg.shehuiMSG = tCheckMsg.shehuiMSG;
						BELNELIA.mCheckMsg.shehuiNewMSG = tCheckMsg.shehuiNewMSG;
						BELNELIA.mCheckMsg.shehuiNewMSGnf = tCheckMsg.shehuiNewMSGnf;
						BELNELIA.mCheckMsg.imNewMSG = tCheckMsg.imNewMSG;
						BELNELIA.mCheckMsg.imNewMSGnf = tCheckMsg.imNewMSGnf;
						BELNELIA.mCheckMsg.shehuiIcon = tCheckMsg.shehuiIcon;
						BELNELIA.mCheckMsg.sex = tCheckMsg.sex;
						BELNELIA.mCheckMsg.oaStr = tCheckMsg.oaStr;
						BELNELIA.mCheckMsg.adStr = tCheckMsg.adStr;
						BELNELIA.mCheckMsg.siteStr = tCheckMsg.siteStr;
						BELNELIA.mCheckMsg.signStr = tCheckMsg.signStr;
						if(tCheckMsg.sites != null){
							// Each pair is copied into a new two-entry array, so later changes to
							// tCheckMsg's arrays do not reach the shared snapshot. Entries past
							// index 1 are dropped.
							Vector sites = new Vector();
							for(int i=0;i<tCheckMsg.sites.size();i++){
								String[] ss1 = (String[]) tCheckMsg.sites.get(i);
								String[] sss = new String[2];
								sss[0] = ss1[0];
								sss[1] = ss1[1];
								sites.add(sss);
							}
							BELNELIA.mCheckMsg.sites = sites;
						}else{
							BELNELIA.mCheckMsg.sites = null;
						}
						BELNELIA.mCheckMsg.refreshTime = tCheckMsg.refreshTime;
						BELNELIA.mCheckMsg.lastCheck = tCheckMsg.lastCheck;
						//设置信息刷新间隔时间
						if(tCheckMsg.refreshTime != null && !tCheckMsg.refreshTime.equals("")){
							try{
								// Only a positive parsed value replaces
								// CheckMsgRunnable.sleepTime. A zero, negative or non-numeric
								// refreshTime keeps the current interval.
								long	rt = Long.parseLong(tCheckMsg.refreshTime);
								if(rt > 0 && rt != CheckMsgRunnable.sleepTime){
									CheckMsgRunnable.sleepTime = rt;
								}
							}catch(Throwable t){}
						}
						// The window limit, the home reload and the pop tab are applied only when
						// cChanged reported a difference.
						if(isChanged){
							try{
								if(tCheckMsg.maxWin != null && !tCheckMsg.maxWin.equals("")){
									int	maxwin = Integer.parseInt(tCheckMsg.maxWin);
									// This is applied only when some tracked field changed,
									// maxWin among them.
									if(maxwin != MainActivity.maxWin){
										MainActivity.maxWin = maxwin;
									}
								}
							}catch(Throwable t){}
							// The home page is not reloaded while the current view is showing page
							// source.
							if(!BELNELIA.mMainActivity.mCurrentWebView.viewsource)
								BELNELIA.mMainActivity.reloadHome();
							// A popType of "0" also opens the pop URL in a browser tab
							// right away, after the home reload so that it stays. Other types only notify.
							if(tCheckMsg.popchange && tCheckMsg.popUrl != null && !tCheckMsg.popUrl.equals("") && tCheckMsg.popType != null && tCheckMsg.popType.equals("0")){
								BELNELIA.mMainActivity.navigateToUrlTab(tCheckMsg.popUrl);	
							}
						}
					}
				}
			}
		}catch(Throwable t){}
		// This return is the only exit from the method, so every call, including a failed one,
		// returns null.
		return null;
	}
}
