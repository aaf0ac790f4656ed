/*
 * Lists the error codes the SDK client reports, each carrying a fixed numeric value; general
 * errors use the 1000xx range and provider-specific login failures use their own thousands block.
 */
package com.valderia.core;

/**
 * SDK客户端错误码
 */
@Deprecated
public enum SDKClientErrorCode {


    /**
     * Values do not follow declaration order, so use getValue rather than ordinal():
     * FacebookLoginError has ordinal 2 but value 102000.
     */
    BranelinSDKErrorCodeUnknown(100000),
    BranelinSDKErrorCodeUserCanceled(100001),
    BranelinSDKErrorCodeFacebookLoginError(102000),
    BranelinSDKErrorCodeParamError(100002),
    BranelinSDKErrorCodeMobileClientLoginFail(106000),
    BranelinSDKErrorCodeAccountTypeError(100003),
    BranelinSDKErrorCodeGooglePlayLoginError(104000),
    BranelinSDKErrorCodeUserNotLoggedIn(100004),
    BranelinSDKErrorCodeSessionTokenError(100005),
    BranelinSDKErrorCodeLinkError(100006),
    BranelinSDKErrorCodeLoginError(100007),
    BranelinSDKErrorCodeServerResponseError(100008),
    BranelinSDKErrorCodeServerRequestError(100009),
    BranelinSDKErrorCodeNetWorkError(100010),
    BranelinSDKErrorCodeServerResponseDataError(100011),
    BranelinSDKErrorCodeDataParseError(100012),
    BranelinSDKErrorCodeTwitterLoginError(103000),
    BranelinSDKErrorCodeDownloadImageError(100020)
    ;

    private final int value;

    private SDKClientErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
