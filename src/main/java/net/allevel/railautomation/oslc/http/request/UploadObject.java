/*
 * Holds one object to upload together with its file name, size, description and unique string,
 * plus an int state that starts at 0.
 */
package net.allevel.railautomation.oslc.http.request;

class UploadObject {
	
	public Object obj;
	public String filename;
	public long fileSize;
	public String description;
	public String unique;
	public int state;
	
	public UploadObject(Object obj, String filename, long fileSize, String description, String unique) {
		this.obj = obj;
		this.filename = filename;
		this.fileSize = fileSize;
		this.description = description;
		this.unique = unique;
		state = 0;
	}
}
