/*
 * An HTTP component that fetches a fixed stock page under its own name.
 */
package com.taobao.search.framework.util.fed4j.impl;

public class YahooStockComp extends HttpComponent {

    public YahooStockComp() {
        super("YahooStockHome", "http://stock.cn.yahoo.com/");
    }
    
}
