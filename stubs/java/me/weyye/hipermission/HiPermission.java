// Stand-in for the hipermission library (not served): checks the listed runtime permissions, shows the
// missing ones (name and icon) in a dialog, asks the system for them through a headless fragment and
// reports each answer to the PermissionCallback.
package me.weyye.hipermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the hipermission library, which asks through its own transparent activity and draws its
 * own permission dialog, this stub asks from a plain AlertDialog through a fragment added to the
 * calling Activity.
 */
public class HiPermission {
    private static final String FRAGMENT_TAG = "me.weyye.hipermission.request";

    private final Activity activity;
    private List<PermissionItem> items = new ArrayList<PermissionItem>();

    private HiPermission(Activity activity) {
        this.activity = activity;
    }

    /** context must be the Activity that asks. */
    public static HiPermission create(Context context) {
        return new HiPermission((Activity) context);
    }

    public HiPermission permissions(List<PermissionItem> items) {
        // A null list is kept and then fails in checkMutiPermission, whereas the library falls
        // back to its default permissions.
        this.items = items;
        return this;
    }

    /**
     * With every permission granted, onFinish() is called at once. Otherwise the missing ones are listed
     * in a dialog; closing it calls onClose(), going on asks the system for them.
     */
    public void checkMutiPermission(final PermissionCallback callback) {
        final List<Integer> missing = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (!isGranted(activity, items.get(i).permission)) {
                missing.add(i);
            }
        }
        if (missing.isEmpty()) {
            callback.onFinish();
            return;
        }

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, 0);
        for (int position : missing) {
            PermissionItem item = items.get(position);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(activity);
            if (item.iconRes != 0) {
                icon.setImageResource(item.iconRes);
            }
            row.addView(icon, new LinearLayout.LayoutParams(padding * 2, padding * 2));
            TextView name = new TextView(activity);
            name.setText(item.name);
            name.setPadding(padding, 0, 0, 0);
            row.addView(name);
            list.addView(row);
        }

        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage("为了正常使用，请允许以下权限")
                .setView(list)
                .setPositiveButton("下一步", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RequestFragment fragment = new RequestFragment();
                        fragment.items = items;
                        fragment.positions = missing;
                        fragment.callback = callback;
                        activity.getFragmentManager().beginTransaction()
                                .add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
                    }
                })
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onClose();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onClose();
                    }
                })
                .show();
    }

    static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Headless fragment that asks the system for the missing permissions and receives the answer.
     */
    public static class RequestFragment extends Fragment {
        List<PermissionItem> items;
        List<Integer> positions;
        PermissionCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                // Re-created by the system without a caller: nothing to answer to.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            String[] permissions = new String[positions.size()];
            for (int i = 0; i < permissions.length; i++) {
                permissions[i] = items.get(positions.get(i)).permission;
            }
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean allGranted = true;
            for (int i = 0; i < positions.size(); i++) {
                String permission = items.get(positions.get(i)).permission;
                if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    callback.onGuarantee(permission, positions.get(i));
                } else {
                    allGranted = false;
                    callback.onDeny(permission, positions.get(i));
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (allGranted) {
                callback.onFinish();
            } else {
                callback.onClose();
            }
        }
    }
}
