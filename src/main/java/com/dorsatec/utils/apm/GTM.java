package com.dorsatec.utils.apm;

import com.dorsatec.utils.Is;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Google Tag Manager page snippet.
 */
public class GTM {

    /**
     * The script that loads the container gtmId; empty when no id is configured.
     */
    public static String script(String gtmId) {
        if (Is.empty(gtmId)) return "";
        return "<script>(function(w,d,s,l,i){w[l]=w[l]||[];w[l].push({'gtm.start':new Date().getTime(),event:'gtm.js'});"
                + "var f=d.getElementsByTagName(s)[0],j=d.createElement(s),dl=l!='dataLayer'?'&l='+l:'';j.async=true;"
                + "j.src='https://www.googletagmanager.com/gtm.js?id='+i+dl;f.parentNode.insertBefore(j,f);"
                + "})(window,document,'script','dataLayer','" + StringEscapeUtils.escapeJavaScript(gtmId) + "');</script>";
    }
}
