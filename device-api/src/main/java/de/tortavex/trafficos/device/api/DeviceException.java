package de.tortavex.trafficos.device.api;

/**
 * Exception for failures of a device or of the devices service
 */
public class DeviceException extends Exception {

	/**
	 * Fixed serial version for this exception class.
	 */
	private static final long serialVersionUID = 1L;

	public DeviceException(String message) {
		super(message);
	}

	public DeviceException(String message, Throwable cause) {
		super(message, cause);
	}

}
