/*
 * An HTTP component that fetches one fixed news page under its own name.
 */
package com.taobao.search.framework.util.fed4j.impl;

public class GoogleInfoHomeComp extends HttpComponent {

    public GoogleInfoHomeComp() {
        super("GoogleInfoHome", "http://news.google.com/nwshp?hl=zh-CN&tab=wn");
    }

}
