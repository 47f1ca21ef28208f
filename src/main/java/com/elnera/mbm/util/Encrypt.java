/*
 * Decodes a string: the input is Base64-decoded, then each byte is XORed with every key byte, and
 * the first key-length bytes also have the matching key byte subtracted. The result is shortened
 * by the key length by skipping that many even-index bytes, and the rest is turned into a String
 * with the platform charset.
 */
package com.elnera.mbm.util;

import org.apache.commons.codec.binary.Base64;

public class Encrypt {

	 /**
	  * 解密Base64
	  * @param str
	  * @return
	  */
	public static String decode(String str)
	{
		// Blank input is returned as given.
		if(!StringUtil.isEmptyString(str.trim()))
		{
			synchronized(new Object())
			{
				byte[] key = Base64.encodeBase64("".getBytes());
				byte[] dst = Base64.decodeBase64(str);	
				for(int i = 0; i < dst.length; i++){				
					for(byte b : key){
						dst[i] = (byte)(dst[i]^b);
					}
					if(i < key.length){
						dst[i] = (byte)(dst[i] - key[i]);
					}
				}
				byte[] temp = new byte[dst.length - key.length];
				int pos = 0;
				int lenKey = key.length;
				int lenTemp = temp.length;
				int i1 = 0;
				while(i1 < dst.length){
					if(pos < lenTemp & (i1%2 != 0)){
						temp[pos++] = dst[i1];
					}
					else if(lenKey > 0){
						lenKey--;
					}
					else if(pos < lenTemp){
						temp[pos++] = dst[i1];
					}
					i1++;					
				}
				return new String(temp);
			}
		}
		return str;
	}
}
