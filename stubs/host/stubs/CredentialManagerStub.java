/*
 * Stand-in for the phone's credential manager service (it can't be had here): a Binder that hands
 * out the shared secret of the TrackID music-info server stand-in for every credential id. bind()
 * does the host's part, making it the service that HttpWorker's bind intent reaches.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;

public class CredentialManagerStub extends ICredentialManagerIpcService.Stub {
    private final String secret;

    public CredentialManagerStub(String inSecret) {
        secret = inSecret;
    }

    @Override
    public int getCredential(String credentialId, String[] result) {
        if (secret == null) {
            return 1;
        }
        result[0] = secret;
        return 0;
    }

    /** Binds this service, handing out the given secret (none, if null), for the application. */
    public static void bind(Application app, String secret) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ICredentialManagerIpcService.class.getName()),
                new ComponentName("com.sonyericsson.credentialmanagerservice", "CredentialManagerService"),
                new CredentialManagerStub(secret));
    }
}
