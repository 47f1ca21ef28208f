/*
 * Parcelable bean of seven strings, a main key pair and bucket, chat equivalents and a URL, so it
 * can be passed between Android components. writeToParcel and CREATOR.createFromParcel must handle
 * the fields in the same order, or values end up in the wrong fields. The creator, nested in the
 * class, writes straight into the private fields.
 */
package com.elnera.mbm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * S3 access information model
 *
 */
public class S3Access implements Parcelable {
	
	
	private String keyID;
	private String key;
	private String bucket;
	private String chatKeyID;
	private String chatKey;
	private String chatBucket;
	private String url;
    
	public String getKeyID() {
		return keyID;
	}
	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getBucket() {
		return bucket;
	}
	public void setBucket(String bucket) {
		this.bucket = bucket;
	}
	public String getChatKeyID() {
		return chatKeyID;
	}
	public void setChatKeyID(String chatKeyID) {
		this.chatKeyID = chatKeyID;
	}
	public String getChatKey() {
		return chatKey;
	}
	public void setChatKey(String chatKey) {
		this.chatKey = chatKey;
	}
	public String getChatBucket() {
		return chatBucket;
	}
	public void setChatBucket(String chatBucket) {
		this.chatBucket = chatBucket;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in createFromParcel exactly; adding a field means adding
		// it at the same position in both places.
		dest.writeString(keyID);
		dest.writeString(key);
		dest.writeString(bucket);
		dest.writeString(chatKeyID);
		dest.writeString(chatKey);
		dest.writeString(chatBucket);
		dest.writeString(url);
	}
	
	/**
	 * Parcel looks up this public static final field by name to rebuild instances.
	 */
	public static final Parcelable.Creator<S3Access> CREATOR = new Creator<S3Access>() {
		
		@Override
		public S3Access[] newArray(int size) {
			// Returns an array of nulls of the requested size, as the Creator contract expects.
			return new S3Access[size];
		}
		
		@Override
		public S3Access createFromParcel(Parcel source) {
			// Uses the default constructor and then reads the strings back in the order they were
			// written.
			S3Access s3Access = new S3Access();
			s3Access.keyID = source.readString();
			s3Access.key = source.readString();
			s3Access.bucket = source.readString();
			s3Access.chatKeyID = source.readString();
			s3Access.chatKey = source.readString();
			s3Access.chatBucket = source.readString();
			s3Access.url = source.readString();
			return s3Access;
		}
	};
}
