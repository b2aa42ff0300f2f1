/*
 * Checked exception that carries an integer error code beside the usual message and cause; every
 * constructor sets the code, and getCode reads it back.
 */
package com.ZaldaTo.rec.share;

public class AuthorizerException extends Exception {
    private int errorCode;

    private static final long serialVersionUID = 194328122992916326L;

    public AuthorizerException(int code) {
        super();
        this.errorCode = code;
    }

    public AuthorizerException(int code, String msg) {
        super(msg);
        this.errorCode = code;
    }

    public AuthorizerException(int code, Throwable throwable) {
        // Concatenating with an empty string turns a null cause message into the text "null"
        // rather than passing null on.
        this(code, throwable.getMessage() + "", throwable);
    }

    public AuthorizerException(int code, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorCode = code;
    }

    public int getCode() {
        return this.errorCode;
    }
}
