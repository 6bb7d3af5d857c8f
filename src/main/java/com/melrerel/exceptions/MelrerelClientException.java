package com.melrerel.exceptions;

/** A request to the Melrerel server got no usable reply. */
public class MelrerelClientException extends Exception {
	public MelrerelClientException(String message) {
		super(message);
	}
}
