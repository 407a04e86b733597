/*
 * Calls the shared filter from JettyExample directly with Spring mock request, response and chain
 * objects. A Bearer token that names a known user must be authenticated and passed down the chain.
 * Another scheme or an unknown name must get a 401 with its own message and no chain call.
 */
package com.quarolio.commonutils.api.rbac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.context.SecurityContextHolder;

public class RequestAuthenticationFilterTest {

  @After
  public void clearContext() {
    // The security context is bound to the thread, so it is cleared after each test to keep one
    // test's authentication out of the next.
    SecurityContextHolder.clearContext();
  }

  @Test
  public void bearerTokenAuthenticatesItsUserAndGoesOn() throws Exception {
    MockFilterChain chain = new MockFilterChain();
    JettyExample.FILTER.doFilter(request("Bearer alice"), new MockHttpServletResponse(), chain);
    var auth = SecurityContextHolder.getContext().getAuthentication();
    assertEquals("alice [ROLE_ADMIN] true",
        auth.getName() + " " + auth.getAuthorities() + " " + auth.isAuthenticated());
    // MockFilterChain records the request only when it is invoked, so a non-null value proves the
    // filter continued the chain.
    assertNotNull(chain.getRequest());
  }

  @Test
  public void otherSchemeOrRejectedTokenAnswers401AndStops() throws Exception {
    // A non-Bearer scheme and a Bearer token naming a user who is not in the store give different
    // messages.
    assertRejected("Basic YWxpY2U6", "The Authorization header is not properly provided.");
    assertRejected("Bearer bob", "The Authorization header is provided but with invalid content.");
  }

  private static MockHttpServletRequest request(String authHeader) {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.addHeader("Authorization", authHeader);
    return request;
  }

  private void assertRejected(String authHeader, String message) throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    MockFilterChain chain = new MockFilterChain();
    JettyExample.FILTER.doFilter(request(authHeader), response, chain);
    assertEquals(401, response.getStatus());
    assertEquals(message, response.getErrorMessage());
    // A null request here shows the filter stopped without calling the chain.
    assertNull(chain.getRequest());
  }

}
