// Stand-in for an IBM i host, in place of JTOpen's class of this name: only the members that
// As400DataCollector calls. The host is described by the JSON file named by the system property
// "as400.host" (sample: stubs/as400-host.json).
package com.ibm.as400.access;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class AS400 {
    /** The host description that the other stand-in classes answer from. */
    final JSONObject host;
    private final String user;
    private final String password;

    /**
     * The system name is never used: every instance reads its host from the file named by
     * as400.host. JTOpen's AS400 keeps the name and connects to that system.
     */
    public AS400(String system, String user, String password) {
        try {
            this.host = new JSONObject(Files.readString(Path.of(System.getProperty("as400.host", "as400-host.json"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.user = user;
        this.password = password;
    }

    /** User profiles are not case-sensitive; passwords are. A refused sign-on throws. */
    public boolean validateSignon() {
        if (!host.getString("user").equalsIgnoreCase(user) || !host.getString("password").equals(password)) {
            throw new SecurityException("Sign-on refused for user " + user);
        }
        return true;
    }

    /** The stand-in never prompts, so there is nothing to turn off. */
    public void setGuiAvailable(boolean guiAvailable) {
    }

    public int getVersion() {
        return host.getInt("version");
    }

    public int getRelease() {
        return host.getInt("release");
    }

    public int getModification() {
        return host.getInt("modification");
    }

    /** No connection is held, so there is nothing to close. */
    public void disconnectAllServices() {
    }
}
