/*
 * Told by Juicyscore when the page asks for a host outside DeviceInfoUtils.serverHosts, and when
 * hosts of DeviceInfoUtils.knownHosts can't be reached at start (with those that resolve to an
 * internal address).
 */
package talvitix.juicyscore;

import java.util.List;

public interface JuicyscoreOnSecurityErrorListener {
    void disallowedDomainRequest(String url);

    void domainErrors(List<String> unreachable, List<String> internal);
}
