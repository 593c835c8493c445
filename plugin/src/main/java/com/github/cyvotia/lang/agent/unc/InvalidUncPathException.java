/*
 * Unchecked error whose message names the path that failed the UNC check.
 */
package com.github.cyvotia.lang.agent.unc;

public class InvalidUncPathException extends RuntimeException {
    public InvalidUncPathException(String path) {
        super("Invalid UNC path: " + path);
    }
}
