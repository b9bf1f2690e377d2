/*
 * A final, memberless class whose private constructor prevents instantiation.
 */
package com.bea.security.css;

public final class CSSConfig {
  
  private CSSConfig() {}
}
