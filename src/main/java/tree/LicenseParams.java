package tree;

/**
 * The values the licence settings are obfuscated with: they tie the stored answer to this app and
 * this device.
 */
public class LicenseParams {
  final byte[] salt;
  final String packageName;
  final String deviceId;

  public LicenseParams(byte[] salt, String packageName, String deviceId) {
    this.salt = salt;
    this.packageName = packageName;
    this.deviceId = deviceId;
  }
}
