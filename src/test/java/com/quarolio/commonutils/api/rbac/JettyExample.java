/*
 * Starts an embedded Jetty server on port 8080 where every request passes through a shared
 * RequestAuthenticationFilter before a servlet prints the authenticated name and authorities.
 * Users are resolved from an in-memory store holding one user with the ADMIN role, and the unit
 * test reuses the same static filter.
 */
package com.quarolio.commonutils.api.rbac;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

public class JettyExample {

  /**
   * The filter gets the user lookup as a method reference to loadUserByUsername, and
   * roles("ADMIN") yields the authority ROLE_ADMIN.
   */
  static final RequestAuthenticationFilter FILTER = new RequestAuthenticationFilter(
      new InMemoryUserDetailsManager(User.withUsername("alice").password("").roles("ADMIN").build())
          ::loadUserByUsername);

  public static void main(String[] args) throws Exception {
    Server server = new Server(8080);
    ServletContextHandler context = new ServletContextHandler(server, "/");
    context.addFilter(new FilterHolder(FILTER), "/*", null);
    context.addServlet(new ServletHolder(new GenericServlet() {
      @Override
      public void service(ServletRequest request, ServletResponse response) throws IOException {
        var user = SecurityContextHolder.getContext().getAuthentication();
        response.getWriter().println(user.getName() + " " + user.getAuthorities());
      }
    }), "/*");
    server.start();
    // join blocks the main thread until the server stops, which keeps the process running.
    server.join();
  }

}
