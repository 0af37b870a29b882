package dev.tracker.app;

import android.net.Network;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Resolves host names through the JVM, where Robolectric's Network lacks Android's per-network
 * lookup; robolectric.properties applies it to every test.
 */
@Implements(Network.class)
public class LoopbackNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
