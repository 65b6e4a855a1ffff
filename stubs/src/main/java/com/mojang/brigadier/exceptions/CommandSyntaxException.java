/* Stand-in for Mojang's brigadier (host library): a parse error with its message. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) {
		super(message);
	}
}
