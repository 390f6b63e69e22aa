/*
 * Exception whose message always begins with a fixed class-name prefix.
 */
package com.jalsalix.aussomserver;

public class AussomServerSecurityException extends Exception {
    public AussomServerSecurityException(String Message) {
        super("AussomServerSecurityException: " + Message);
    }
}
