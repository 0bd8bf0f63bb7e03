/*
 * An HTTP component that fetches a fixed home page under its own name.
 */
package com.taobao.search.framework.util.fed4j.impl;

public class YahooHomePageComp extends HttpComponent {

    public YahooHomePageComp() {
        super("YahooHomePage", "http://cn.yahoo.com/");
    }
    
}
