package app.util;

import com.valderia.core.utils.encrypt.MD5Util;

/**
 * Signs a login request: the MD5 of the joined text as 32 lower-case hex characters.
 */
public class Signer {
    public static String sign(String text) {
        return MD5Util.getMD5String(text);
    }
}
