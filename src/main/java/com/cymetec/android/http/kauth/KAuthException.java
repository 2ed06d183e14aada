/*
 * Checked exception that stores its message both as the Exception message and in error, returned
 * by getError.
 */
package com.cymetec.android.http.kauth;

public class KAuthException extends Exception {
    
    private static final long serialVersionUID = 1L;

    String error = "";
    
    public KAuthException(String error) {
        super(error);
        this.error = error;
    }
    
    public String getError() {
        return this.error;
    }
}
