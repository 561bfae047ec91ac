// Stand-in for the hardware dongle driver (not available). No dongle is attached: login reports
// that the key was not found, and every read or write fails. After each call getLastError()
// gives the status: STATUS_OK (0) means success, anything else is an error.
package Aladdin;

public class Hasp {
	public static final int STATUS_OK = 0;
	/** No dongle is attached (the only result login can give here). */
	public static final int KEY_NOT_FOUND = 1;
	/** A read or write was tried without a successful login. */
	public static final int NOT_LOGGED_IN = 2;

	private int lastError = STATUS_OK;

	public Hasp(long feature) {
	}

	/** Always fails: no dongle is attached. */
	public int login(String vendorCode) {
		lastError = KEY_NOT_FOUND;
		return lastError;
	}

	/** Always fails; the buffer is left unchanged. */
	public int read(int fileId, int offset, int length, byte[] buffer) {
		lastError = NOT_LOGGED_IN;
		return lastError;
	}

	/** Always fails; nothing is written. */
	public int write(int fileId, int offset, int length, byte[] buffer) {
		lastError = NOT_LOGGED_IN;
		return lastError;
	}

	public int getLastError() {
		return lastError;
	}
}
