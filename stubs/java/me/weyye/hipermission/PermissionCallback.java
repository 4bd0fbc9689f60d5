// Stand-in for the hipermission library (not served): its callback.
package me.weyye.hipermission;

public interface PermissionCallback {
    /** The user closed the request or refused a permission. */
    void onClose();

    /** Every permission is granted. */
    void onFinish();

    /** One permission was refused; position is its index in the list. */
    void onDeny(String permission, int position);

    /** One permission was granted; position is its index in the list. */
    void onGuarantee(String permission, int position);
}
