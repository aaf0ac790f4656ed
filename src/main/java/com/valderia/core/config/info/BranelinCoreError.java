/*
 * Holds one SDK failure, filled through Builder, which writes straight into a single private
 * instance and hands that same instance out from build. newBuilder(String) starts from an error
 * domain and newBuilder(int) from a client code; the other fields are added by chained setters,
 * and the getters only read.
 */
package com.valderia.core.config.info;

/**
 * An SDK error: the domain it comes from ("BranelinErrorDomainServer" or "BranelinErrorDomainClient"),
 * the server's code and message, and for client errors the SDK's code, message and cause.
 */
public class BranelinCoreError {
    private String errorDomain;
    /**
     * Stays 0 unless newBuilder(int) was used, as Builder has no setter for it.
     */
    private int clientCode;
    private String clientMessage;
    /**
     * Stays 0 when setDomainCode is never called.
     */
    private int domainCode;
    private String domainMessage;
    /**
     * Null unless setException was called.
     */
    private Throwable exception;

    public static Builder newBuilder(String errorDomain) {
        return new Builder().setErrorDomain(errorDomain);
    }

    public static Builder newBuilder(int clientCode) {
        Builder builder = new Builder();
        // No Builder setter exists for clientCode, so the field is written directly; the error
        // domain stays null until setErrorDomain is chained on.
        builder.error.clientCode = clientCode;
        return builder;
    }

    public String getErrorDomain() {
        return errorDomain;
    }

    public int getClientCode() {
        return clientCode;
    }

    public String getClientMessage() {
        return clientMessage;
    }

    public int getDomainCode() {
        return domainCode;
    }

    public String getDomainMessage() {
        return domainMessage;
    }

    public Throwable getException() {
        return exception;
    }

    public static class Builder {
        /**
         * Each Builder owns exactly one error, and build returns it without copying, so setters
         * called after build still change the error already handed out.
         */
        private final BranelinCoreError error = new BranelinCoreError();

        public Builder setErrorDomain(String errorDomain) {
            error.errorDomain = errorDomain;
            return this;
        }

        public Builder setClientMessage(String clientMessage) {
            error.clientMessage = clientMessage;
            return this;
        }

        public Builder setDomainCode(int domainCode) {
            error.domainCode = domainCode;
            return this;
        }

        public Builder setDomainMessage(String domainMessage) {
            error.domainMessage = domainMessage;
            return this;
        }

        public Builder setException(Throwable exception) {
            error.exception = exception;
            return this;
        }

        public BranelinCoreError build() {
            return error;
        }
    }
}
