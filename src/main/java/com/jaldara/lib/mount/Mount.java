/*
 * Makes a folder on the external SD card appear at a given data path through root "mount -o bind"
 * commands, and removes such mounts. Mount state is read by running df and counting lines whose
 * first column equals a path; a "\040(deleted):" variant also matches mounts whose source is gone.
 * Each successful bind stores its mount and umount commands under the package name in two
 * SharedPreferences files, which bindAll and unBindAll replay later. Every public operation first
 * calls check, which needs the card path itself to appear in df. Root exit codes 255 or -1 map to
 * MOUNT_NO_ROOT_FAIL.
 */
package com.jaldara.lib.mount;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.jaldara.lib.common.utils.CmdUtils;
import com.jaldara.lib.common.utils.GeneralUtils;
import com.jaldara.lib.config.ConfigConstants;
import com.jaldara.lib.config.MzwConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Mount implements IMount {
    private static final String TAG = "MountManager";
    private static final boolean DEBUG = false;
    /**
     * MZW_MOUNT_SP holds only the "mount_success" int; the bind and unbind files map a package
     * name to a full shell command string.
     */
    private static final String MZW_MOUNT_SP = "mzw_mount";
    private static final String MZW_MOUNT_BIND_SP = "mzw_bind_paths";
    private static final String MZW_MOUNT_UNBIND_SP = "mzw_unbind_paths";

    /**
     * Mirror folders live under <card>/MzwExMount/, followed by the data path relative to the
     * storage root.
     */
    private static final String EXTERNAL_FILE_NAME = "/MzwExMount";

    /**
     * If getExternalSDCard returns null, no df column equals it, so the count is 0 and
     * MOUNT_ERROR_NO_EXSDCARD is returned.
     */
    public int check(Context context) {
        int res = MountCode.MOUNT_CHECK_OK;
        int count = getMountPathCount(GeneralUtils.getExternalSDCard(context));
        if (count == 0) {
            return MountCode.MOUNT_ERROR_NO_EXSDCARD;
        }
        return res;
    }

    /**
     * Validates its input, releases any mount already on the path, creates both directories, binds
     * them, and on success records the commands.
     */
    public int bindPath(Context context, String pname, String mountPath) {
        int res = check(context);
        String binPathString = mountPath;
        String external = null;
        String mountCmd = null;
        int count = 0;
        String errorMountPathString = "";

        if (res != MountCode.MOUNT_CHECK_OK)
            return res;
        if (context == null)
            return MountCode.MOUNT_ERROR_CONTEXT;
        if (TextUtils.isEmpty(pname)) {
            return MountCode.MOUNT_ERROR_PANME;
        }
        if (TextUtils.isEmpty(binPathString)) {
            return MountCode.MOUNT_ERROR_MOUNT_PATH;
        }

        // an existing (or stale "deleted") mount on this path is released first
        count = getMountPathCount(binPathString);
        // The Java literal is a backslash followed by 040, so this matches a df first column
        // written as "<path>\040(deleted):".
        errorMountPathString = binPathString + "\\040(deleted):";
        if (count > 0 || getMountPathCount(errorMountPathString) > 0) {
            // unBindPath strips its first 7 characters, so it must get the full "umount <path>"
            // form. Any result other than UNMOUNT_SUCCESS, no-root included, becomes
            // UNMOUNT_UNKNOW_ERROR.
            res = unBindPath(context, pname, "umount " + binPathString);
            if (res != MountCode.UNMOUNT_SUCCESS) {
                return MountCode.UNMOUNT_UNKNOW_ERROR;
            }
        }

        // With storage root "/storage/emulated/0", path "/storage/emulated/0/Android/data/x" and
        // card "/storage/ext", this gives "/storage/ext/MzwExMount/Android/data/x".
        external = GeneralUtils.getExternalSDCard(context) + EXTERNAL_FILE_NAME + "/"
                + subDatapath(binPathString);

        // Both ends must exist before a bind mount; mkdirs also creates missing parent folders.
        File fExternal = new File(external);
        if (!fExternal.exists()) {
            fExternal.mkdirs();
        }
        File dataFile = new File(binPathString);
        if (!dataFile.exists()) {
            dataFile.mkdirs();
        }
        // These unquoted forms are what gets saved: bindAll drops mountCmd's 14-character prefix
        // and splits the rest on spaces, and unBindAll drops the 7-character "umount " prefix.
        mountCmd = "mount -o bind " + external + " " + binPathString;
        String unMountCmd = "umount " + binPathString;
        int countData = 0;

        // Counted again after the unmount. If the path is still listed, no mount runs and exitCode
        // stays 0, so it counts as success.
        countData = getMountPathCount(binPathString);

        int exitCode = 0;
        if (countData == 0) {
            List<String> cmds = new ArrayList<String>();
            // shellQuote makes the root shell receive each path as a single argument, even if it
            // has spaces or quotes.
            cmds.add("mount -o bind " + shellQuote(external) + " " + shellQuote(binPathString));
            exitCode = CmdUtils.executeRoot(cmds);
        }

        // Commands are saved only on exit code 0; the package name is the key, so a new success
        // replaces that package's earlier commands, and a failure leaves them as they were.
        if (exitCode == 0) {
            res = MountCode.MOUNT_SUCCESS;
            saveBindSp(context, pname, mountCmd);
            saveUnBindSp(context, pname, unMountCmd);
        } else if (exitCode == 255 || exitCode == -1) {
            res = MountCode.MOUNT_NO_ROOT_FAIL;
        } else {
            res = MountCode.MOUNT_UNKNOW_ERROR;
        }
        return res;
    }

    /**
     * Replays every saved bind command in one root batch, recreating any missing directory first;
     * it does not consult df for paths that are already mounted.
     */
    public int bindAll(Context context) {
        int res = check(context);
        if (res != MountCode.MOUNT_CHECK_OK)
            return res;
        if (context == null)
            return MountCode.MOUNT_ERROR_CONTEXT;
        Map<String, String> bindPathMap = (Map<String, String>) getAllBind(context);

        if (bindPathMap == null)
            return MountCode.MOUNT_SUCCESS;
        List<String> cmds = new ArrayList<String>();

        for (Map.Entry<String, String> pathEntry : bindPathMap.entrySet()) {
            // skip the "mount -o bind " prefix to get both paths
            String[] binpaths = pathEntry.getValue().substring(14).split(" ");
            StringBuilder bindCmd = new StringBuilder("mount -o bind");
            for (int i = 0; i < binpaths.length; i++) {
                File f = new File(binpaths[i]);
                if (!f.exists())
                    f.mkdirs();
                if (binpaths[i].length() > 0)
                    bindCmd.append(' ').append(shellQuote(binpaths[i]));
            }
            cmds.add(bindCmd.toString());
        }

        // One exit code covers the whole batch and is mapped as in bindPath.
        res = CmdUtils.executeRoot(cmds);
        if (res == 0) {
            res = MountCode.MOUNT_SUCCESS;
        } else if (res == 255 || res == -1) {
            res = MountCode.MOUNT_NO_ROOT_FAIL;
        } else {
            res = MountCode.MOUNT_UNKNOW_ERROR;
        }

        return res;
    }

    /**
     * mountPath must be a full "umount <path>" command rather than a bare path; null or empty
     * gives MOUNT_ERROR_MOUNT_PATH, and a string shorter than 7 characters makes substring throw.
     */
    public int unBindPath(Context context, String pname,
            String mountPath) {
        int res = check(context);
        int count = 0;

        if (res != MountCode.MOUNT_CHECK_OK)
            return res;
        if (context == null)
            return MountCode.MOUNT_ERROR_CONTEXT;
        if (TextUtils.isEmpty(mountPath)) {
            return MountCode.MOUNT_ERROR_MOUNT_PATH;
        }

        // substring(7) strips the "umount " prefix
        if (getMountPathCount(mountPath.substring(7)) > 0
                || getMountPathCount(mountPath.substring(7) + "\\040(deleted):") > 0) {
            int exitCode = 0;

            // The "deleted" count, when non-zero, replaces the plain one: 2 plain lines and 1
            // deleted line give count 1, so one umount is issued.
            if (getMountPathCount(mountPath.substring(7)) > 0) {
                count = getMountPathCount(mountPath.substring(7));
            }
            if (getMountPathCount(mountPath.substring(7) + "\\040(deleted):") > 0) {
                count = getMountPathCount(mountPath.substring(7) + "\\040(deleted):");
            }

            // killApp sends the service call for pname in its own su session before any umount
            // runs.
            killApp(pname);

            List<String> cmds = new ArrayList<String>();
            // One umount is queued per matching df line, so stacked binds on the same path are
            // each removed.
            for (int i = 0; i < count; i++)
                cmds.add("umount " + shellQuote(mountPath.substring(7)));

            exitCode = CmdUtils.executeRoot(cmds);
            if (exitCode == 0) {
                res = MountCode.UNMOUNT_SUCCESS;
            } else if (exitCode == 255 || exitCode == -1) {
                res = MountCode.MOUNT_NO_ROOT_FAIL;
            } else {
                res = MountCode.UNMOUNT_UNKNOW_ERROR;
            }

        } else {
            // A path that df does not list is treated as already unmounted.
            res = MountCode.UNMOUNT_SUCCESS;
        }

        return res;
    }

    public int unBindAll(Context context) {
        int res = check(context);
        if (res != MountCode.MOUNT_CHECK_OK)
            return res;
        if (context == null)
            return MountCode.MOUNT_ERROR_CONTEXT;
        Map<String, String> unMountPathMap = (Map<String, String>) getAllUnBind(context);

        if (unMountPathMap == null)
            return MountCode.UNMOUNT_SUCCESS;

        List<String> cmds = new ArrayList<String>();

        // For each saved package, the deleted-form count takes priority over the plain count. The
        // service call for the package is added after its umounts even when neither count is
        // non-zero, whereas unBindPath sends it before unmounting.
        for (Map.Entry<String, String> pathEntry : unMountPathMap.entrySet()) {
            String unbindPath = pathEntry.getValue();
            String pkname = pathEntry.getKey();

            int erorpathcount = getMountPathCount(unbindPath.substring(7) + "\\040(deleted):");
            int rightpathcount = getMountPathCount(unbindPath.substring(7));
            String umountCmd = "umount " + shellQuote(unbindPath.substring(7));
            if (erorpathcount > 0) {
                for (int i = 0; i < erorpathcount; i++) {
                    cmds.add(umountCmd);
                }
            } else if (rightpathcount > 0) {
                for (int i = 0; i < rightpathcount; i++) {
                    cmds.add(umountCmd);
                }
            }
            cmds.add("service call activity 79 s16 " + shellQuote(pkname));
        }

        res = CmdUtils.executeRoot(cmds);
        if (res == 0) {
            res = MountCode.UNMOUNT_SUCCESS;
        } else if (res == 255 || res == -1) {
            res = MountCode.MOUNT_NO_ROOT_FAIL;
        } else {
            res = MountCode.UNMOUNT_UNKNOW_ERROR;
        }

        return res;
    }

    /**
     * Closes the single-quoted string, emits an escaped quote and reopens it: it's becomes
     * 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Returns the path below the storage root without a leading slash, or the whole path when
     * neither root is found.
     */
    private static String subDatapath(String dataPath) {
        String envirStr = Environment.getExternalStorageDirectory().getAbsolutePath();
        String storePath = dataPath;

        // With root "/storage/emulated/0", "/mnt/sdcard/Games/x" gives "Games/x"; the +1 drops the
        // slash after the root.
        if (dataPath.contains(envirStr)) {
            storePath = dataPath.substring(envirStr.length() + 1);
        } else if (dataPath.contains("/mnt/sdcard")) {
            storePath = dataPath.substring("/mnt/sdcard".length() + 1);
        }
        return storePath;
    }

    // counts the lines of "df" output (stdout and stderr) whose first column equals mountPath
    public static int getMountPathCount(String mountPath) {
        int count = 0;
        String data = "";
        String error = "";
        Process p = null;
        BufferedReader br = null;
        BufferedReader errBr = null;
        try {
            // df runs without root; stdout is read to its end before stderr is read, and lines
            // from both streams are counted alike.
            p = Runtime.getRuntime().exec("df");
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            errBr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            while ((data = br.readLine()) != null) {
                try {
                    // The split is on single spaces, so the first column is the text before the
                    // first space; a line starting with a space has an empty first column.
                    String[] list = data.split(" ");
                    if (list.length > 0) {
                        String path = list[0];
                        if (path.equals(mountPath))
                            count++;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            while ((error = errBr.readLine()) != null) {
                try {
                    String[] list = error.split(" ");
                    if (list.length > 0) {
                        String path = list[0];
                        if (path.equals(mountPath))
                            count++;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        } catch (Throwable e) {
            // Any failure, including df being unavailable, returns 0, which callers read as "not
            // mounted", or in check as no card.
            e.printStackTrace();
            count = 0;
        } finally {
            if (p != null) {
                try {
                    p.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (errBr != null) {
                try {
                    errBr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return count;
    }

    /**
     * commit writes synchronously before returning; one command is kept per package name.
     */
    private static void saveBindSp(Context context, String pname, String command) {
        SharedPreferences bindSp = context.getSharedPreferences(MZW_MOUNT_BIND_SP,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor bindEditor = bindSp.edit();
        bindEditor.putString(pname, command);
        bindEditor.commit();
    }

    private static Map<String, ?> getAllBind(Context context) {
        SharedPreferences bindSp = context.getSharedPreferences(MZW_MOUNT_BIND_SP,
                Context.MODE_PRIVATE);
        return bindSp.getAll();
    }

    private static void saveUnBindSp(Context context, String pname, String command) {
        SharedPreferences unBindSp = context.getSharedPreferences(MZW_MOUNT_UNBIND_SP,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor bindEditor = unBindSp.edit();
        bindEditor.putString(pname, command);
        bindEditor.commit();
    }

    private static Map<String, ?> getAllUnBind(Context context) {
        SharedPreferences unBindSp = context.getSharedPreferences(MZW_MOUNT_UNBIND_SP,
                Context.MODE_PRIVATE);
        return unBindSp.getAll();
    }

    /**
     * A missing key defaults to 1, meaning success; only a stored value other than 1 returns
     * false.
     */
    private static boolean getMountSuccess(Context context) {
        int mount_success = 1;
        SharedPreferences mountSp = context.getSharedPreferences(MZW_MOUNT_SP, Context.MODE_PRIVATE);

        mount_success = mountSp.getInt("mount_success", 1);
        if (mount_success == 1) {
            return true;
        }
        return false;
    }

    private static void saveMountSuccess(Context context, int success) {
        SharedPreferences mountSp = context.getSharedPreferences(MZW_MOUNT_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor bindEditor = mountSp.edit();
        bindEditor.putInt("mount_success", success);
        bindEditor.commit();
    }

    /**
     * Writes the service call and then "exit" to a new su process's stdin and waits for it to end;
     * any exception, such as su being absent, is silently dropped.
     */
    private static void killApp(String pname) {

        PrintStream ps = null;
        try {
            Process p = Runtime.getRuntime().exec("su");
            ps = new PrintStream(p.getOutputStream());
            ps.println("service call activity 79 s16 " + shellQuote(pname));
            ps.flush();
            ps.println("exit");
            ps.flush();
            p.waitFor();
        } catch (Exception e) {
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Rewrites a path containing "/mnt/sdcard" onto the current storage root: with root
     * "/storage/emulated/0", "/mnt/sdcard/a" gives "/storage/emulated/0/a". Paths that already
     * contain the root, or neither form, are returned unchanged.
     */
    public static String checkMountPath(String mountPath) {
        String checkPath = mountPath;
        String envirStr = Environment.getExternalStorageDirectory().getAbsolutePath();

        if (mountPath.contains(envirStr)) {
            checkPath = mountPath;
        } else {
            if (mountPath.contains("/mnt/sdcard")) {
                checkPath = envirStr + mountPath.substring("/mnt/sdcard".length());
            }
        }
        return checkPath;
    }

    /**
     * Returns "emptystr" when the card check fails, when the external-mount setting is off, or
     * after recovery; it returns null when the bind fails, and otherwise the mirror folder path on
     * the card.
     */
    public String runBind(Context context, String pname, String mountPath) {
        int res;
        int mountRes;
        boolean success;
        String runPath = "emptystr";

        res = check(context);
        if (res != MountCode.MOUNT_CHECK_OK)
            return "emptystr";
        String checkedPath = checkMountPath(mountPath);
        
        MzwConfig config = MzwConfig.getInstance();
        boolean mount_sdcard = (Boolean) config.getValue(ConfigConstants.SETTINGS_EXTERNAL_MOUNT.getKey());
        if (mount_sdcard) {
            success = getMountSuccess(context);
            // Recovery path: removes any mount left on the path, resets the flag to 1 and returns
            // without binding.
            if (!success) {
                if (getMountPathCount(checkedPath) > 0
                        || getMountPathCount(checkedPath + "\\040(deleted):") > 0) {
                    unBindPath(context, pname, "umount " + checkedPath);
                }
                saveMountSuccess(context, 1);
                return "emptystr";
            } else {  
                mountRes = bindPath(context, pname, checkedPath);
                if (mountRes != MountCode.MOUNT_SUCCESS) {
                    return null;
                } else {
                    saveMountSuccess(context, 1);
                    // Uses the same formula as bindPath's external folder, so the caller gets the
                    // card folder that now appears at checkedPath.
                    runPath = GeneralUtils.getExternalSDCard(context) + EXTERNAL_FILE_NAME + "/"
                            + subDatapath(checkedPath);
                }

            }
        } else {
        	return "emptystr";
        }

        return runPath;
    }

}
