/*
 * Shares text and an optional image from the web layer under the plugin name WeddingShare.
 * shareToWhatsApp decodes an optional base64 image into a file in the app cache, exposes it
 * through FileProvider and fires an ACTION_SEND intent. pickWhatsAppPackage uses isInstalled to
 * choose WA_BUSINESS_PKG first, then WA_PKG, and returns null when neither is present, which
 * routes the intent through a system chooser. grantToPackage gives both packages read access to
 * the file URI before launch.
 */
package com.pelbetec.weddingrsvp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "WeddingShare")
public class WeddingSharePlugin extends Plugin {

    // Package names of WhatsApp variants. Business is preferred when installed.
    private static final String WA_PKG = "com.whatsapp";
    private static final String WA_BUSINESS_PKG = "com.whatsapp.w4b";

    /**
     * shareToWhatsApp: optional image (raw base64 in imageBase64 field, plus
     * optional text). Builds a SEND intent, prefers WhatsApp Business
     * if installed, otherwise WhatsApp, otherwise opens a generic share chooser.
     *
     * Params: {text, imageBase64, mimeType}
     *   imageBase64 - base64 (no data:URL prefix). Optional.
     *   mimeType    - optional. Defaults to image/jpeg.
     */
    @PluginMethod
    public void shareToWhatsApp(PluginCall call) {
        // Absent text defaults to empty, and empty text is not attached; mimeType defaults to
        // image/jpeg and becomes the intent type when an image is sent.
        String text = call.getString("text", "");
        String imageB64 = call.getString("imageBase64");
        String mimeType = call.getString("mimeType", "image/jpeg");

        try {
            Uri fileUri = null;
            if (imageB64 != null && !imageB64.isEmpty()) {
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // outer catch turns into a rejected call.
                byte[] bytes = Base64.decode(imageB64, Base64.DEFAULT);
                File dir = getContext().getCacheDir();
                String ext = "jpg";
                if (mimeType != null) {
                    // The file extension is chosen by substring; for example, image/png gives
                    // share_<millis>.png, and any unmatched type keeps jpg.
                    if (mimeType.contains("png")) ext = "png";
                    else if (mimeType.contains("webp")) ext = "webp";
                    else if (mimeType.contains("gif")) ext = "gif";
                }
                // The timestamped name keeps successive shares from overwriting each other's file;
                // nothing here deletes these cache files.
                File out = new File(dir, "share_" + System.currentTimeMillis() + "." + ext);
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(bytes);
                }

                // Converts the cache file into a content URI under the authority <package
                // name>.fileprovider; if no provider with that authority covers the cache
                // directory, this throws and the call is rejected.
                fileUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    out
                );
            }

            String target = pickWhatsAppPackage();
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (fileUri != null) {
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Grant read perm explicitly to WhatsApp packages since targeted intent
                grantToPackage(intent, fileUri, WA_BUSINESS_PKG);
                // Grants read access to both packages whichever one is the target; grantToPackage
                // ignores failures for a package that is absent.
                grantToPackage(intent, fileUri, WA_PKG);
            } else {
                // With no image, the share is plain text only.
                intent.setType("text/plain");
            }

            if (text != null && !text.isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }

            // If a target package is installed, the intent goes straight to it; otherwise the
            // chooser lets the user pick any app that accepts SEND.
            if (target != null) {
                intent.setPackage(target);
                // NEW_TASK lets startActivity succeed even when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } else {
                Intent chooser = Intent.createChooser(intent, "שלח הזמנה");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(chooser);
            }

            JSObject ret = new JSObject();
            ret.put("ok", true);
            // Reports which package was used, or chooser when neither was installed; ok only means
            // the activity was started without an exception.
            ret.put("target", target == null ? "chooser" : target);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("share failed: " + e.getMessage(), e);
        }
    }

    private String pickWhatsAppPackage() {
        PackageManager pm = getContext().getPackageManager();
        if (isInstalled(pm, WA_BUSINESS_PKG)) return WA_BUSINESS_PKG;
        if (isInstalled(pm, WA_PKG)) return WA_PKG;
        return null;
    }

    private boolean isInstalled(PackageManager pm, String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which serves as
            // the not-installed signal.
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    private void grantToPackage(Intent intent, Uri uri, String pkg) {
        try {
            // Grants read access on the file URI to the named package ahead of launch; any
            // exception is swallowed so a missing package does not fail the share.
            getContext().grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
            // the package may not be installed
        }
    }
}
