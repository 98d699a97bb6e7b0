package pl.tajchert.nammu;

/**
 * Stand-in for the Nammu permission library: the answer to one permission request.
 */
public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
