package com.ralrevio.api;

/**
 * Thrown when ANT can't be used.
 */
public class WFAntException extends Exception {
}
