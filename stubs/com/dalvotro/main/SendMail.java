/*
 * Stand-in for the licence registration sender: the registration server is not rebuilt, so the
 * message is never delivered and a key is never accepted.
 */
package com.dalvotro.main;

import java.io.IOException;

public class SendMail {

    public static void SendRegMail(String message) throws IOException {
        throw new IOException("the registration server is not available");
    }
}
