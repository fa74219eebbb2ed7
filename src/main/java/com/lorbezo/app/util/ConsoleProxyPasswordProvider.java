/*
 * Prompts on the interactive console for a proxy password without echoing it, returning null when
 * no console exists or input ends.
 */
package com.lorbezo.app.util;

import com.lorbezo.platform.proxy.ProxyPasswordProvider;

import java.io.Console;

public class ConsoleProxyPasswordProvider implements ProxyPasswordProvider {
    @Override
    public String get() {
        Console console = System.console();
        // System.console() is null when the JVM has no interactive console, for example with
        // redirected input, so no prompt is shown.
        if (console == null) {
            return null;
        }
        char[] passwordArray = System.console().readPassword("Enter your proxy password: ");
        // readPassword returns null when the end of the stream is reached
        if (passwordArray == null) {
            return null;
        }
        return new String(passwordArray);
    }
}
