package com.ZaldaTo.rec;

import java.nio.charset.Charset;

/**
 * 服务器地址和公用常量。
 * The hosts are placeholders; a host app, the example or a test assigns the real base URLs
 * (for example the local server stand-in) before RecPlay is initialized.
 */
public class Constants {
    public static String API_HOST = "http://api.recplay.invalid";
    public static String SHARE_HOST = "http://share.recplay.invalid";
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
