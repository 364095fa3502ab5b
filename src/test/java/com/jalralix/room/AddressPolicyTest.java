/*
 * Pins down AddressPolicy's two checks by example: trustedOrigin, which decides the origin of a
 * page's permission request, and trustedPage, which decides what the WebView keeps and what the
 * bridge acts on.
 */
package com.jalralix.room;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AddressPolicyTest {
  @Test public void trustsOnlyRoomsOrigin() {
    assertTrue(AddressPolicy.trustedOrigin("https://portal.example"));
    // Scheme and host match without regard to case, and the explicit default https port with a
    // trailing slash still counts as the same origin.
    assertTrue(AddressPolicy.trustedOrigin("HTTPS://Portal.Example:443/"));
    assertFalse(AddressPolicy.trustedOrigin("http://portal.example"));
    assertFalse(AddressPolicy.trustedOrigin("https://portal.example.test"));
    assertFalse(AddressPolicy.trustedOrigin("https://portal.example:8443"));
    assertFalse(AddressPolicy.trustedOrigin("https://user@portal.example"));
    assertFalse(AddressPolicy.trustedOrigin(null));
    assertFalse(AddressPolicy.trustedOrigin("https://portal.example/a b"));
  }

  @Test public void trustsOnlyTheAppAndThePagesBelowIt() {
    assertTrue(AddressPolicy.trustedPage("https://portal.example/app"));
    assertTrue(AddressPolicy.trustedPage("https://portal.example/app/rooms/7?join=1"));
    // A shared prefix is not enough: only the app path itself or a path continuing below it with a
    // slash passes.
    assertFalse(AddressPolicy.trustedPage("https://portal.example/application"));
    assertFalse(AddressPolicy.trustedPage("https://portal.example/"));
    // Dot segments are refused in both cases, even where resolving them would land back on the app
    // path.
    assertFalse(AddressPolicy.trustedPage("https://portal.example/app/../admin"));
    assertFalse(AddressPolicy.trustedPage("https://portal.example/../app"));
    assertFalse(AddressPolicy.trustedPage("http://portal.example/app"));
  }
}
