/*
 * Checked exception for a rejected image, carrying either a default message or one the caller
 * supplies.
 */
package com.dalvinix.homebrite.bll.ota;

public class IncorrectImageException extends Exception {
    private static final long serialVersionUID = 1L;

    public IncorrectImageException() {
        super("IncorrectImageException");
    }

    public IncorrectImageException(String msg) {
        super(msg);
    }

}
