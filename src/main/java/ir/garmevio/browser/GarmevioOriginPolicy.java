/*
 * Checks URLs with java.net.URI to decide which pages count as the same site and to build or swap
 * HTTPS origins. allowsNativePage() compares two URLs, origin() reduces a bare HTTPS URL to scheme
 * and authority, and rebase() moves a URL onto such an origin. Malformed input yields false or an
 * exception.
 */
package ir.garmevio.browser;

import java.net.URI;

final class GarmevioOriginPolicy {
    static boolean allowsNativePage(String current, String candidate) {
        try {
            URI currentUri = new URI(current);
            URI candidateUri = new URI(candidate);
            if (currentUri.getHost() == null || candidateUri.getHost() == null) return false;
            if (currentUri.getRawUserInfo() != null || candidateUri.getRawUserInfo() != null) return false;
            if (!currentUri.getHost().equalsIgnoreCase(candidateUri.getHost())) return false;

            String currentScheme = currentUri.getScheme();
            String candidateScheme = candidateUri.getScheme();
            if ((!"http".equals(currentScheme) && !"https".equals(currentScheme)) ||
                (!"http".equals(candidateScheme) && !"https".equals(candidateScheme))) {
                return false;
            }
            int currentPort = currentUri.getPort() < 0
                ? ("https".equals(currentScheme) ? 443 : 80)
                : currentUri.getPort();
            int candidatePort = candidateUri.getPort() < 0
                ? ("https".equals(candidateScheme) ? 443 : 80)
                : candidateUri.getPort();
            // Same scheme and same effective port is the ordinary same-origin case.
            if (currentScheme.equals(candidateScheme) && currentPort == candidatePort) return true;
            // An upgrade from default-port http to default-port https is also allowed.
            if ("http".equals(currentScheme) && currentPort == 80) {
                return "https".equals(candidateScheme) && candidatePort == 443;
            }
            // Any other mix, such as http on port 8080 moving to https, is refused.
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    static String origin(String value) throws Exception {
        URI uri = new URI(value);
        String rawPath = uri.getRawPath();
        int port = uri.getPort();
        if (!"https".equals(uri.getScheme()) ||
            uri.getHost() == null ||
            uri.getRawUserInfo() != null ||
            uri.getRawQuery() != null ||
            uri.getRawFragment() != null ||
            (rawPath != null && !rawPath.isEmpty() && !"/".equals(rawPath)) ||
            port == 0 ||
            port > 65535) {
            throw new Exception("Invalid HTTPS origin");
        }
        return "https://" + uri.getRawAuthority();
    }

    static String rebase(String source, String replacement) throws Exception {
        URI uri = new URI(source);
        if (!uri.isAbsolute() ||
            uri.getHost() == null ||
            uri.getRawUserInfo() != null ||
            (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme()))) {
            throw new Exception("Invalid source URL");
        }
        String origin = origin(replacement);
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        String fragment = uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment();
        return origin + path + query + fragment;
    }
}
