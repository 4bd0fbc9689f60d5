// Stand-in for the hipermission library (not served): its callback, under the short names its callers use.
package me.weyye.hipermission;

public interface PermissionCallback {
    /** The user closed the request or refused a permission. */
    void a();

    /** Every permission is granted. */
    void b();

    /** One permission was refused; position is its index in the list. */
    void a(String permission, int position);

    /** One permission was granted; position is its index in the list. */
    void b(String permission, int position);
}
