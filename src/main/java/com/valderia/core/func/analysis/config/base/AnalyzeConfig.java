package com.valderia.core.func.analysis.config.base;

/**
 * The analytics settings: device and game ids, and where events and the server time are fetched.
 */
public interface AnalyzeConfig {

    String getPuid();

    String getGameid();

    String getPostUrl();

    String getCpid();

    String getHost();

    String getTimeUrl();
}
