package tree;

/**
 * Implemented by MainActivity: tasks hand it log lines and ask it to refresh its tiles.
 */
public interface ResultListener {

    void appendObject(Object value);
    void appendText(String text);
    void refreshAutoAnswer();
    void refreshSystem();
    void refreshSync();
    void refreshBluetooth();
    void refreshAirplane();
    void refreshGps();
    void refreshNetwork();
    void refreshRotate();
    void refreshUsbTether();
    void refreshWifi();
}
