/*
 * IOException that can carry an integer status code with its message; only the three-argument-free
 * two-argument constructor sets it.
 */
package de.bravonor.wcfclient;

import java.io.IOException;

public class WCFioException extends IOException {
    public WCFioException()
    {
        super();
    }
    public WCFioException(String s)
    {
        super(s);
    }
    public WCFioException(int nCode, String s)
    {
        super(s);
        this.statusCode = nCode;
    }

    public int statusCode;


}
