/*
 * Base for command handlers built from a string of the form name?key=value&key=value. init splits
 * it into an upper-cased name and a map of decoded value arrays. isMatch compares commands to that
 * name by prefix, and doFilter runs the subclass's dot either inline or on a new thread. init must
 * run before isMatch or getPS.
 */
package com.belnelia.browser.handlerfilter;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

public abstract class GenericHandlerFilter implements HandlerFilter {

    public String       filtername = null;
    public Hashtable ps = null;

    /**
     * Returns the first value stored for pname, or null when the key is absent, ps is unset, or
     * any other error occurs.
     */
    public String getPS(String pname) {
        String v = null;
        try {
            v = ((String[]) ps.get(pname))[0];
        } catch (Throwable e) {
        }
        return v;
    }

    void setName(String allStr) {
        int i = allStr.indexOf("?");
        if (i == -1) {
            filtername = allStr.toUpperCase();
        } else {
            filtername = allStr.substring(0, i).toUpperCase();
        }
    }

    /**
     * Splits on '&' and then on the first '='. Repeated keys accumulate, so "a=1&a=2" maps a to
     * {"1","2"}. Keys are never decoded, and a value that fails decoding stays raw.
     */
    public static Hashtable parseQueryString(String str) {
        if (str == null) {
            throw new IllegalArgumentException();
        }
        Hashtable ht = new Hashtable();
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(str, "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int pos = pair.indexOf('=');
            // A single pair without '=' rejects the whole string.
            if (pos == -1) {
                throw new IllegalArgumentException();
            }
            String key = pair.substring(0, pos);
            String val = pair.substring(pos + 1, pair.length());
            try {
                val = URLDecoder.decode(val,"UTF-8");
            } catch (Throwable e) {

            }
            if (ht.containsKey(key)) {
                String oldVals[] = (String[]) ht.get(key);
                String vals[] = new String[oldVals.length + 1];
                for (int i = 0; i < oldVals.length; i++) {
                    vals[i] = oldVals[i];
                }
                vals[oldVals.length] = val;
                ht.put(key, vals);

            } else {
                ht.put(key, new String[]{val});
            }
        }
        return ht;
    }

    void setPS(String allStr) {
        if (allStr == null) {
            ps = new Hashtable();
        } else {
            int i = allStr.indexOf("?");
            if (i == -1) {
                ps = new Hashtable();
            } else {
                ps = parseQueryString(allStr.substring(i + 1));
            }
        }
    }

    @Override
    public void init(String allStr) {
        setName(allStr);
        setPS(allStr);
    }

    @Override
    public boolean isMatch(String command) {
        // Prefix match on upper-cased text, so a filter named "ab" matches the command "abcd?x=1".
        return (command.toUpperCase().startsWith(filtername));
    }

    /**
     * 如果返回字符串不为空则使用Alert显示这些信息
     */
    @Override
    public String doFilter() {
        return doFilter(false);
    }

    /**
     * 如果返回字符串不为空且runInThread为false则使用Alert显示这些信息
     */
    @Override
    public String doFilter(boolean runInThread) {
        String rs = null;
        try {
            // On the thread path, dot's result and any exception it throws are discarded, so rs
            // stays null and nothing is shown.
            if (! runInThread) {
                rs = dot();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dot();
                    }
                }).start();
            }
        } catch (Throwable e) {
            rs = "命令失败 : " + e;
        }
        return rs;
    }
}
