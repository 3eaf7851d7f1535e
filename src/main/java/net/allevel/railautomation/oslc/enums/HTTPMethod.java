package net.allevel.railautomation.oslc.enums;

/**
 * helper enum for http methods
 *
 */
public enum HTTPMethod {
	GET,
	POST,
	HEAD,
	OPTIONS,
	PUT,
	DELETE,
	TRACE
}
