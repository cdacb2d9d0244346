/*
 * Holds the site, business and product ids passed to the constructor and exposes them through
 * getters and a toString, with no setters.
 */
package cn.com.pc.aaa.model;

public class From {

    /**
     * 站点id
     */
    String site;

    /**
     * 业务id
     */
    String biz;

    /**
     * 产品id
     */
    String app;

    /**
     * Stores each argument as given, with no null check, so getters can return null.
     */
    public From(String site, String biz, String app){
        this.site = site;
        this.biz = biz;
        this.app = app;
    }

    public String getSite() {
        return site;
    }

    public String getBiz() {
        return biz;
    }

    public String getApp() {
        return app;
    }

    @Override
    public String toString() {
        // Concatenation turns a null field into the text null, giving site='null'.
        return "From{" +
                "site='" + site + '\'' +
                ", biz='" + biz + '\'' +
                ", app='" + app + '\'' +
                '}';
    }
}
