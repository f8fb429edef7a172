/*
 * Static helpers for an Android UI: scaling drawables to screen density, estimating usable screen
 * height by subtracting fixed dp heights for bars, choosing a language code from the default
 * locale, appending styled runs to a SpannableStringBuilder, and launching intents for chat,
 * email, SMS and web pages. The screen-size methods all funnel into computeContentSize, and
 * sendFeedbackEmail builds on sendEmail. Most intent launchers catch and print any failure, so a
 * missing target app leaves nothing visible to the user. openUrl is the exception and lets the
 * launch exception reach its caller.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Size;

import java.util.Locale;

public class AndroidUtils {
    /**
     * Decodes the drawable and rescales it by densityDpi / 480, so the artwork is treated as drawn
     * for a 480 dpi screen. At 240 dpi a 100x60 bitmap becomes 50x30, and at 480 dpi its size is
     * unchanged. The int cast truncates the sizes, and filtering is on.
     */
    public static Bitmap loadScaledBitmap(Resources resources, int drawableResId) {
        float dpi = (float) resources.getDisplayMetrics().densityDpi;
        Bitmap srcImage = BitmapFactory.decodeResource(resources, drawableResId);
        float scale = dpi / 480f;
        int w = (int) (srcImage.getWidth() * scale);
        int h = (int) (srcImage.getHeight() * scale);
        Bitmap destImage = Bitmap.createScaledBitmap(srcImage, w, h, true);
        return destImage;
    }

    /**
     * Returns the top-left position that puts the image's bottom edge centred on p, as for a map
     * marker. width / 2 is integer division, so p = (100, 200) with a 31x40 image gives (85, 160).
     */
    public static PointF offsetForBitmap(PointF p, Bitmap image) {
        float x = p.x - image.getWidth() / 2;
        float y = p.y - image.getHeight();
        return new PointF(x, y);
    }

    /**
     * Subtracts only the status bar and the fixed 48 dp that computeContentSize always removes.
     */
    public static Size getScreenSize(Context context) {
        return getScreenSizeWithBars(context, true, false, false);
    }

    public static Size getScreenSizeWithBars(Context context, boolean statusBar, boolean navBar, boolean toolbar) {
        return computeContentSize(context, statusBar, navBar, toolbar, 0, 0);
    }

    /**
     * Starts from the full display in pixels and subtracts dp amounts, each converted with density
     * and rounded up. Example at density 2.0 on a 1080x1920 display with only statusBar set and no
     * padding: the height is 1920 - 50 - 96 = 1774 and the width stays 1080.
     */
    public static Size computeContentSize(Context context, boolean statusBar, boolean navBar, boolean topBar, int hPadding, int vPadding) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        {
            // hPadding is taken off the width and vPadding off the height, each once.
            int heightAdjustment = (int) Math.ceil(displayMetrics.density * hPadding);
            width -= heightAdjustment;
            heightAdjustment = (int) Math.ceil(displayMetrics.density * vPadding);
            height -= heightAdjustment;
        }
        if (statusBar) {
            int heightAdjustment = (int) Math.ceil(displayMetrics.density * 25);
            height -= heightAdjustment;
        }
        if (navBar) {
            int heightAdjustment = (int) Math.ceil(displayMetrics.density * 56);
            height -= heightAdjustment;
        }
        if (topBar) {
            int heightAdjustment = (int) Math.ceil(displayMetrics.density * 56);
            height -= heightAdjustment;
        }
        {
            // This 48 dp is removed on every call, whatever the flags are.
            int heightAdjustment = (int) Math.ceil(displayMetrics.density * 48);
            height -= heightAdjustment;
        }
        return new Size(width, height);
    }

    /**
     * Maps the default locale to a code. English and unlisted languages give "en". Chinese gives
     * "cn" for the cn and sg country codes and "tw" for any other region. The eight listed
     * languages come back as their lowercased language code. So zh_HK yields "tw" and nl_NL yields
     * "en".
     */
    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String country = Locale.getDefault().getCountry().toLowerCase();
        if (StringUtils.equalsText("en", language)) {
            language = "en";
        } else if (StringUtils.equalsText("zh", language)) {
            language = StringUtils.equalsText("cn", country) || StringUtils.equalsText("sg", country) ? "cn" : "tw";
        } else if (StringUtils.equalsText("ja", language) ||
                StringUtils.equalsText("ko", language) ||
                StringUtils.equalsText("ru", language) ||
                StringUtils.equalsText("fr", language) ||
                StringUtils.equalsText("es", language) ||
                StringUtils.equalsText("de", language) ||
                StringUtils.equalsText("pt", language) ||
                StringUtils.equalsText("it", language)) {
            // supported language, kept as is
        } else {
            language = "en";
        }
        return language;
    }

    public static void openQqChat(Activity activity, String qq) {
        try {
            Intent i = new Intent();
            // The id is appended as the last query value of the already-encoded link.
            i.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qq));
            activity.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendEmail(Activity activity, String email, String title, String message) {
        try {
            // The mailto data with ACTION_SENDTO limits the chooser to email apps; the subject and
            // body go in as extras.
            Uri addressUri = Uri.fromParts("mailto", email, null);
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            emailIntent.setData(addressUri);
            activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends str and styles only the appended range; a null textSize or color skips that span.
     * The size span's second argument makes textSize a dp value. EXCLUSIVE_EXCLUSIVE keeps text
     * appended later from inheriting these styles. A null or empty str appends nothing.
     */
    public static void appendStyledText(SpannableStringBuilder sb, String str, Integer textSize, Integer color) {
        if (StringUtils.isEmpty(str)) {
            return;
        }
        int s = sb.length();
        sb.append(str);
        int e = sb.length();
        if (textSize != null) {
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(textSize.intValue(), true);
            sb.setSpan(absoluteSizeSpan, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (color != null) {
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color.intValue());
            sb.setSpan(foregroundColorSpan, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Subtracts the status bar, navigation bar and top bar heights plus the fixed 48 dp.
     */
    public static Size getFullScreenSize(Context context) {
        return getScreenSizeWithBars(context, true, true, true);
    }

    public static void openUrl(Activity activity, String url) {
        Uri browserUri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, browserUri);

        // Unlike the other launchers there is no catch, so a missing browser reaches the caller as
        // an exception.
        activity.startActivity(i);
    }

    public static void sendFeedbackEmail(Activity activity, String suggestion) {
        String email = "feedback@railguide.example";
        // The suggestion becomes the subject line, and the body is a fixed greeting followed by a
        // blank line.
        String title = suggestion;
        String message = "Hi RailGuide" + "\n" + "\n";
        sendEmail(activity, email, title, message);
    }

    public static void sendSms(Activity activity, String message) {
        try {
            Intent smsIntent;
            smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            smsIntent.putExtra("sms_body", message );
            // This MIME type targets the messaging app; the body travels in the sms_body extra.
            smsIntent.setType("vnd.android-dir/mms-sms");
            activity.startActivity(smsIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
