/*
 * Lists the payload formats that a request context can be given.
 */
package net.allevel.railautomation.oslc.enums;

public enum Format {

	XML,
	JSON,
	RDF_XML;
	
}
