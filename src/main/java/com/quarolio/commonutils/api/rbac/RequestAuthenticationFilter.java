/*
 * Authenticates each request from a bearer token in the Authorization header before passing it
 * down the filter chain. The token part of the header goes to a UserDetailsExtractor. The returned
 * user and its authorities become a UsernamePasswordAuthenticationToken, which is stored in the
 * security context. A missing or non-bearer header, or any exception while extracting or building
 * the token, ends the request with a 401, and the chain is not called.
 */
package com.quarolio.commonutils.api.rbac;

import com.quarolio.commonutils.api.rbac.jwt.UserDetailsExtractor;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.web.filter.OncePerRequestFilter;

public class RequestAuthenticationFilter extends OncePerRequestFilter {

  private final static Logger logger = LoggerFactory.getLogger(RequestAuthenticationFilter.class);

  public static final String TOKEN_PREFIX = "Bearer ";
  public static final String AUTH_HEADER = "Authorization";
  
  private final UserDetailsExtractor userExtractor;

  public RequestAuthenticationFilter(UserDetailsExtractor userExtractor) {
    this.userExtractor = userExtractor;
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
      FilterChain filterChain) throws ServletException, IOException {
    String authHeader = request.getHeader(AUTH_HEADER);
    // The prefix match is case-sensitive and needs the trailing space, so "bearer abc" or a bare
    // "Bearer" is rejected.
    if (authHeader == null || !authHeader.startsWith(TOKEN_PREFIX)) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
          "The " + AUTH_HEADER + " header is not properly provided.");
      return;
    }
    try {
      AbstractAuthenticationToken authentication = getAuthentication(authHeader);
      authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
      SecurityContextHolder.getContext().setAuthentication(authentication);
    } catch (Exception e) {
      logger.error("Extraction of user from token failed due to {}.", e.getMessage());
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
          "The " + AUTH_HEADER + " header is provided but with invalid content.");
      return;
    }
    // Reached only once the context holds an authentication, because both error paths return
    // first.
    filterChain.doFilter(request, response);
  }

  private AbstractAuthenticationToken getAuthentication(String authHeader) {
    // replace strips every occurrence of the prefix, not just the leading one; "Bearer abc" yields
    // "abc".
    UserDetails user = userExtractor.extractFromToken(authHeader.replace(TOKEN_PREFIX, ""));
    // Credentials are null, and this three-argument constructor marks the token as authenticated.
    return new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
  }

}
