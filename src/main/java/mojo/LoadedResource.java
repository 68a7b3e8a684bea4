/*
 * Plain holder for a resource's bytes, MIME type, URL and cacheable flag.
 */
package mojo;

class LoadedResource
{
	byte[] data;
	String mimeType;
	String url;
	boolean cacheable;
}
