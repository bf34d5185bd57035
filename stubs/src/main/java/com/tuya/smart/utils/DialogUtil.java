package com.tuya.smart.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.AdapterView;

/**
 * Stand-in for the cloud SDK's dialog helpers (obfuscated names kept): plain AlertDialogs.
 */
public final class DialogUtil {

    /** A message with one OK button. */
    public static void a(Context ctx, String message, DialogInterface.OnClickListener l) {
        new AlertDialog.Builder(ctx).setMessage(message).setPositiveButton(android.R.string.ok, l).show();
    }

    /** A confirm dialog: OK is BUTTON_POSITIVE, Cancel BUTTON_NEGATIVE. */
    public static void b(Context ctx, String title, DialogInterface.OnClickListener l) {
        // Both buttons share l, which must tell them apart by the which argument.
        new AlertDialog.Builder(ctx).setTitle(title).setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l).show();
    }

    /** A plain notice. */
    public static void c(Context ctx, String message, DialogInterface.OnClickListener l) {
        a(ctx, message, l);
    }

    /** A dialog with up to three buttons, not yet shown. */
    public static Dialog a(Context ctx, String title, String message, String positive, String negative,
                           String neutral, DialogInterface.OnClickListener l) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message);
        if (positive != null) b.setPositiveButton(positive, l);
        if (negative != null) b.setNegativeButton(negative, l);
        if (neutral != null) b.setNeutralButton(neutral, l);
        return b.create();
    }

    public static void showListDialog(Context ctx, String title, String[] items, final AdapterView.OnItemClickListener l) {
        new AlertDialog.Builder(ctx).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener gets null parent and view, and the tapped index as both position
                // and id.
                l.onItemClick(null, null, which, which);
            }
        }).show();
    }

    public static void a(Context ctx, String title, String[] items, AdapterView.OnItemClickListener l) {
        showListDialog(ctx, title, items, l);
    }
}
