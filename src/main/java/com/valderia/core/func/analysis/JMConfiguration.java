/*
 * Holds the analytics settings as a chainable object: init creates it with the game id,
 * setPostUrl, setTimeUrl and setPostMaskKey fill their fields and return the same object, and the
 * getters serve AnalyzeConfig to whoever reads the settings.
 */
package com.valderia.core.func.analysis;

import com.valderia.core.func.analysis.config.base.AnalyzeConfig;

/**
 * Settings handed to JMData.init. Blank puid and host fall back to the device puid and the
 * default analyze host in AnalyzeConfigImpl.
 */
public class JMConfiguration implements AnalyzeConfig {

    /**
     * puid, cpid and host have no setters in this class, so they always stay empty strings here.
     */
    private String puid = "";
    private String gameid = "";
    /**
     * postUrl, timeUrl and postMaskKey are null until their setter runs.
     */
    private String postUrl;
    private String timeUrl;
    private String cpid = "";
    private String host = "";
    private String postMaskKey;

    public static JMConfiguration init(String gameid) {
        JMConfiguration configuration = new JMConfiguration();
        configuration.gameid = gameid;
        return configuration;
    }

    public JMConfiguration setPostUrl(String postUrl) {
        this.postUrl = postUrl;
        return this;
    }

    public JMConfiguration setTimeUrl(String timeUrl) {
        this.timeUrl = timeUrl;
        return this;
    }

    public JMConfiguration setPostMaskKey(String postMaskKey) {
        this.postMaskKey = postMaskKey;
        return this;
    }

    @Override
    public String getPuid() {
        return puid;
    }

    @Override
    public String getGameid() {
        return gameid;
    }

    @Override
    public String getPostUrl() {
        return postUrl;
    }

    @Override
    public String getCpid() {
        return cpid;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getTimeUrl() {
        return timeUrl;
    }

    /**
     * Not declared by AnalyzeConfig, so it can only be read through this class.
     */
    public String getPostMaskKey() {
        return postMaskKey;
    }
}
