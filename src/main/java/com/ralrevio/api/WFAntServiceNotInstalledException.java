package com.ralrevio.api;

/**
 * Thrown when the ANT radio service is not installed.
 */
public class WFAntServiceNotInstalledException extends WFAntException {
}
