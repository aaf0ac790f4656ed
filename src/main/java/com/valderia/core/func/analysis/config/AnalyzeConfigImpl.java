/*
 * Holds the analytics settings. init copies them from a JMConfiguration, filling a blank puid from
 * the device Puid and a blank host from CoreUrlManager, and the getters then return them
 * unchanged. The shared INSTANCE is meant to be filled once at startup. Until init runs, puid,
 * gameid, cpid and host read as empty strings, and postUrl, timeUrl and postMaskKey read as null.
 */
package com.valderia.core.func.analysis.config;

import android.content.Context;

import com.valderia.core.func.analysis.JMConfiguration;
import com.valderia.core.func.analysis.config.base.AnalyzeConfig;
import com.valderia.core.network.CoreUrlManager;
import com.valderia.core.utils.device.Puid;
import com.valderia.core.utils.text.StringUtil;

public class AnalyzeConfigImpl implements AnalyzeConfig {

    private static final AnalyzeConfigImpl INSTANCE = new AnalyzeConfigImpl();

    private String puid = "";
    private String gameid = "";
    private String postUrl;
    private String timeUrl;
    private String cpid = "";
    private String host = "";
    private String postMaskKey;

    public AnalyzeConfigImpl() {

    }

    public static AnalyzeConfigImpl getInstance() {
        return INSTANCE;
    }

    public void init(Context context, JMConfiguration configuration) {
        puid = configuration.getPuid();
        if (StringUtil.isBlank(puid)) {
            puid = Puid.getPuid(context);
        }
        postUrl = configuration.getPostUrl();
        timeUrl = configuration.getTimeUrl();
        postMaskKey = configuration.getPostMaskKey();
        host = configuration.getHost();
        if (StringUtil.isBlank(host)) {
            host = CoreUrlManager.getAnalyzeHost();
        }
        // After init the host always ends with a slash, so callers can append a path directly; for
        // example "api" becomes "api/", while "api/" is kept as it is.
        if (!host.endsWith("/")) {
            host += "/";
        }
        cpid = configuration.getCpid();
        gameid = configuration.getGameid();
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

    public String getPostMaskKey() {
        return postMaskKey;
    }

    @Override
    public String getTimeUrl() {
        return timeUrl;
    }
}
