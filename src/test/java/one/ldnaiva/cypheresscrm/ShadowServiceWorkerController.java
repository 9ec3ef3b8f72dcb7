/*
 * Stand-in for what Robolectric lacks: it has no WebView provider, so ServiceWorkerController.getInstance
 * throws where Bridge.loadWebView asks for it. This shadow hands the bridge a controller that accepts the
 * service-worker client it is given and nothing else. Registered in robolectric.properties.
 */
package one.ldnaiva.cypheresscrm;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
