package org.jboss.security;

/**
 * Thrown when an authorization decision can't be made, e.g. the kernel failed to load.
 */
public class SecurityException extends Exception {

	public SecurityException(Throwable cause) {
		super(cause);
	}
}
