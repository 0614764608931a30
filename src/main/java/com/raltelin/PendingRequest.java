/*
 * Holds a type byte and its argument array in final fields.
 */
package com.raltelin;

final class PendingRequest {
	final byte type;
	final Object[] arguments;
	PendingRequest(UiController controller,byte type,Object[] arguments){
		this.type=type;
		this.arguments=arguments;
	}
}
