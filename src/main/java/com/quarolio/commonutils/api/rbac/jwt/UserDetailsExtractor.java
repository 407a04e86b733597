/*
 * Contract for turning a raw token string into Spring Security UserDetails.
 */
package com.quarolio.commonutils.api.rbac.jwt;

import org.springframework.security.core.userdetails.UserDetails;

public interface UserDetailsExtractor {

  UserDetails extractFromToken(String token);
  
}
