/*
 * Checks URL strings against one fixed https host. trustedOrigin tests the scheme, host, port and
 * user info. trustedPage adds a path rule on top of trustedOrigin, limited to /app and its
 * subpaths. Null and malformed input return false instead of throwing.
 */
package com.jalralix.room;

import java.net.URI;

final class AddressPolicy {
  private AddressPolicy() {}

  /** Accepts only https on the app host, on the default port and without user info. */
  static boolean trustedOrigin(String value) {
    if (value == null) return false;
    try {
      URI uri = URI.create(value);
      return "https".equalsIgnoreCase(uri.getScheme())
        && "portal.example".equalsIgnoreCase(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443)
        && uri.getUserInfo() == null;
    } catch (IllegalArgumentException malformed) {
      return false;
    }
  }

  static boolean trustedPage(String value) {
    if (!trustedOrigin(value)) return false;
    try {
      String path = URI.create(value).normalize().getPath();
      if (path == null) return false;
      for (String segment : path.split("/")) {
        if ("..".equals(segment) || ".".equals(segment)) return false;
      }
      // A path such as /application fails, because only an exact /app or a /app/ prefix passes.
      return "/app".equals(path) || path.startsWith("/app/");
    } catch (IllegalArgumentException malformed) {
      return false;
    }
  }
}
