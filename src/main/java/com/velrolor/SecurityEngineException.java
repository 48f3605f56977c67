/*
 * Checked exception that carries the engine's integer status. The one-argument constructor builds
 * a default message with that number, for example "SecurityEngine error: -2002".
 */
package com.velrolor;

/**
 * 安全引擎返回的错误，status 为引擎的错误码
 */
public class SecurityEngineException extends Exception {
    private final int status;

    public SecurityEngineException(int status) {
        this(status, "SecurityEngine error: " + status);
    }

    public SecurityEngineException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
