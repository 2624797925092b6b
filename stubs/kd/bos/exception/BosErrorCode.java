/*
 * Stand-in for the platform's error codes (kd.bos.exception): only the code this module uses.
 */
package kd.bos.exception;

public enum BosErrorCode {
	dlock
}
