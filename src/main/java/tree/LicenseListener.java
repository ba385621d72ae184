package tree;

/**
 * Receives the outcome of a licence check: exactly one of these methods is called per check, on
 * the main thread.
 */
public interface LicenseListener {

  /**
   * The server answered that this app is licensed, and the answer's signature was verified.
   */
  void onLicensed();

  /**
   * The server reported an application error (1 invalid package name, 2 non-matching uid, 3 not
   * managed by the store).
   */
  void onRetryableError(int errorCode);

  /**
   * Access is not allowed: 561 when the server refused (or its answer did not verify), 291 when no
   * answer could be had (no service, no binder, timeout, server retry).
   */
  void onLicenseError(int errorCode);
}
