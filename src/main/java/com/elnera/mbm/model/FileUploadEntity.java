/*
 * A ByteArrayEntity subclass that only passes the byte array on to its parent.
 */
package com.elnera.mbm.model;

import org.apache.http.entity.ByteArrayEntity;

public class FileUploadEntity extends ByteArrayEntity {
	
	public FileUploadEntity(byte[] bytes) {
		super(bytes);
	}
}
