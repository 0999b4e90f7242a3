// Stand-in for the Connect SDK's ServiceCommandError (not served here): why a command or a
// discovery failed.
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    public ServiceCommandError(String message) {
        super(message);
    }
}
