/*
 * Holds one public static flag, isSocketConn, starting as false, that any code can read or set.
 */
package com.elnera.mbm.util;

public class ProtoIds {
		
		
		public static boolean isSocketConn=false;
}
