/*
 * Shows a full-screen dialog with an image ad. The picture, the link and the on/off switch are all
 * read from the "pref" preferences, and the call does nothing when the switch is off.
 */
package com.xd.vpn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * The app's own full-screen ad, set up by the API's answer that Initialize saves in "pref".
 */
public class CustomAdsXD {

    public void XFull(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // A missing switch counts as off. A finishing activity is skipped because showing a dialog
        // on it can throw.
        if (!pref.getBoolean("show_custom_ads", false) || activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_custom_ads_full);
        ImageView image = dialog.findViewById(R.id.custom_ads_full_img);
        // Picasso fetches the image asynchronously, so the dialog can appear before its picture
        // does.
        Picasso.get().load(pref.getString("CustomAds_full_img", "")).into(image);
        // The link is read at tap time, not when the dialog opens. Tapping leaves the dialog open,
        // so only the close view dismisses it.
        image.setOnClickListener(v -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pref.getString("CustomAds_full_url", "")))));
        dialog.findViewById(R.id.custom_ads_full_close).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
