/*
 * Holds five presence booleans, all false on construction, which toString joins with colons.
 */
package com.raltelin;

public final class PresenceFlags {
	public boolean online;
	public boolean away;
	public boolean busy;
	public boolean invisible;
	public boolean idle;
	public PresenceFlags() {
		online=away=busy=invisible=idle=false;
	}
	/**
	 * Order is online, away, busy, invisible, idle, for example true:false:false:false:false.
	 */
	public final String toString(){
		StringBuffer sb=new StringBuffer();
		sb.append(String.valueOf(online)).append(":").append(String.valueOf(away)).append(":").append(String.valueOf(busy));
		sb.append(":").append(String.valueOf(invisible)).append(":").append(String.valueOf(idle));
		return sb.toString();
	}
}
