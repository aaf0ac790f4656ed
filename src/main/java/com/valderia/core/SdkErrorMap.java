/*
 * Builds error description maps with the keys errorDomain, domainCode and domainMessage, with a
 * domain such as ERRORSERVE or ERRORCLIENT.
 */
package com.valderia.core;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class SdkErrorMap {

    public static final String ERRORSERVE = "serveError";
    public static final String ERRORCLIENT = "clientError";


    public static Builder newBuilder(String errorDomain ){
        return new Builder(errorDomain);
    }

    public static class Builder {
        Map<String, Object> params;

        public Builder(String errorDomain) {
            params = new HashMap<>();
            params.put("errorDomain", errorDomain);
        }

        public Builder setDomainCode(int domainCode) {
            params.put("domainCode", domainCode);
            return this;
        }


        public Builder setDomainMessage(String domainMessage) {
            params.put("domainMessage", domainMessage);
            return this;
        }



        /**
         * Returns the builder's own map, not a copy, so later setter calls change maps already
         * built; for example newBuilder(ERRORSERVE).setDomainCode(500).build() gives
         * {errorDomain=serveError, domainCode=500}.
         */
        public Map<String,Object> build(){
            return params;
        }
    }


}
