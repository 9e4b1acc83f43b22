/*
 * Resolves a command string to a GenericHandlerFilter subclass by reflection and runs it, showing
 * failures and any non-null result in alert boxes on BELNELIA.mMainActivity. The name before '?'
 * selects a class in the impl package, built with its no-argument constructor and initialised with
 * the full command.
 */
package com.belnelia.browser.handlerfilter;

import com.belnelia.browser.ui.activities.BELNELIA;

public class HandlerFilterLoader {

    public static String getName(String allStr) {
        if (allStr == null) {
            return null;
        }
        int i = allStr.indexOf("?");
        if (i < 0) {
            return allStr.toUpperCase();
        }
        return allStr.substring(0, i).toUpperCase();
    }

    public static void doHandlerFilter(String command, boolean runInThread) {
        GenericHandlerFilter hf;
        try {
            hf = getHandlerFilter(command);
        } catch (Throwable e) {
            BELNELIA.mMainActivity.alertBox("内部命令失败", "命令失败 : " + e);
            return;
        }
        if (hf == null) {
            BELNELIA.mMainActivity.alertBox("内部命令失败", "没有这个命令 "+ getName(command) +" !");
        } else {
            String rs = hf.doFilter(runInThread);
            if (rs != null) {
                BELNELIA.mMainActivity.alertBox("提示", rs);
            }
        }
    }

    public static GenericHandlerFilter getHandlerFilter(String command) throws Exception {
        GenericHandlerFilter hf = null;

        try {
            if (command.toUpperCase().startsWith("BELNELIA://")) {
                command = "belnelia:" + command.substring("BELNELIA://".length());
            }

            String name = getName(command);

            if (name != null && name.toUpperCase().startsWith("BELNELIA:")) {
                // For "belnelia:Foo?a=1" the name is "BELNELIA:FOO", giving class impl.FOO, so
                // implementation class names must be upper case.
                name = "com.belnelia.browser.handlerfilter.impl." + name.substring("BELNELIA:".length());
                Class cls = Class.forName(name);
                hf = (GenericHandlerFilter) cls.newInstance();
                hf.init(command);
            }
        } catch (ClassNotFoundException e) {
            hf = null;
        }
        return hf;
    }
}
