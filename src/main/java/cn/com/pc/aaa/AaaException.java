package cn.com.pc.aaa;

/**
 * Unchecked, so the rbac lookups can throw it without declaring it.
 */
public class AaaException extends RuntimeException {

	public AaaException(String message) {
		super(message);
	}

	public AaaException(String message, Throwable cause) {
		super(message, cause);
	}
}
