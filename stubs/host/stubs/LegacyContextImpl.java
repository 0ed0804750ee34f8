/*
 * The host's part: Android lets an app that targets an SDK before 21 (this one targets 10) bind a
 * service with an implicit intent, as HttpWorker binds the credential manager; Robolectric's
 * ContextImpl refuses every implicit one. This shadow keeps Android's rule. robolectric.properties
 * names it.
 */
package stubs;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class LegacyContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent intent) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(intent);
        }
    }
}
