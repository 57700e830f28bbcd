package com.ralrevio.api;

/**
 * The app's display settings and toggles, kept by the hardware connector.
 */
public class WFDisplaySettings {
}
