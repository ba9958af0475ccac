/*
 * Holds one MUG user; index -1 and empty strings mark a user whose fields are not yet filled.
 */
package com.selsalin.avapi.support.mug;

public class MugUser {
	public int index, apt_subaddr, ttl;
	public boolean enabled, pending;
	public String descr, act_code;
	
	public MugUser() {
		index = -1;
		enabled = false;
		descr = "";
		apt_subaddr = 0;
		act_code = "";
		ttl = 0;
		pending = false;
	}
}
