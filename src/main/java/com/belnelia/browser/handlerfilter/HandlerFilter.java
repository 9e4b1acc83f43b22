/*
 * Contract for a named command: init parses the command string, isMatch tests it, and doFilter
 * runs dot.
 */
package com.belnelia.browser.handlerfilter;

public interface HandlerFilter {

    void init(String allStr);
    boolean isMatch(String command);

    String doFilter();
    String doFilter(boolean runInThread);

    /**
     * 执行具体操作的方法
     * @return 若返回不为空则Alert信息提示框，否则不显示
     */
    String dot();
}
