package com.ralrevio.api;

/**
 * Thrown when the device has no ANT support.
 */
public class WFAntNotSupportedException extends WFAntException {
}
