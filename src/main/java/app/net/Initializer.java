/*
 * Contract for loading a secure record for a profile, plus a connectivity check.
 */
package app.net;

import app.profile.Profile;
import app.profile.SecureRecord;

import java.io.IOException;

public interface Initializer {

    SecureRecord load(Profile device, long code1) throws IOException;

    boolean isNetworkAvailable();
}
