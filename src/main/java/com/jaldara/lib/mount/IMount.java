/*
 * Operations for bind-mounting data paths and undoing them; in Mount the int methods return
 * MountCode values and runBind returns a path.
 */
package com.jaldara.lib.mount;

import android.content.Context;

public interface IMount {
    public int bindAll(Context context);

    public int bindPath(Context context, String pname, String mountPath);

    public int unBindPath(Context context, String pname, String unmountPath);

    public int unBindAll(Context context);

    public int check(Context context);

    public String runBind(Context context, String pname, String mountPath);
}
