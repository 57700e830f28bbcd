// Stand-in for the phone's ANT radio service (a device, not rebuilt): the error its calls may report.
package com.dsi.ant.exception;

public class AntInterfaceException extends Exception {
}
