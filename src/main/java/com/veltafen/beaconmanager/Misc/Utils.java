/*
 * Static helpers for an Android app, mostly UI: toasts, locating a Toolbar's logo view, tinting
 * the status bar, fade animations, hiding the keyboard, and an input filter that admits only hex
 * characters. Other helpers convert between hex strings and bytes, round and average numbers, and
 * choose default on and off times from the device's manufacturer and name. Small switch tables
 * translate codes both ways, such as dB values to indexes and RSSI to signal icons. The only field
 * is the sentinel that getDefaultOntime returns.
 */
package com.veltafen.beaconmanager.Misc;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.PhoneDetails;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Sentinel -1 returned by getDefaultOntime. It is not final, so assigning it elsewhere changes
     * that result.
     */
    static int ONN_TIME_ALWAYS = -1;

    public static void showToast(Context context, String s) {
        Toast toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static View getToolbarLogoIcon(Toolbar toolbar) {
        //check if contentDescription previously was set
        boolean hadContentDescription = android.text.TextUtils.isEmpty(toolbar.getLogoDescription());
        // The flag is true when the description is empty, so the placeholder text is used only
        // then and an existing description is searched for as is.
        String contentDescription = String.valueOf(!hadContentDescription ? toolbar.getLogoDescription() : "logoContentDescription");
        toolbar.setLogoDescription(contentDescription);
        ArrayList<View> potentialViews = new ArrayList<View>();
        //find the view based on it's content description, set programatically or with android:contentDescription
        toolbar.findViewsWithText(potentialViews,contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        //Logo icon is always instantiated at this point because calling setLogoDescription ensures its existence
        View logoIcon = null;
        if(potentialViews.size() > 0){
            logoIcon = potentialViews.get(0);
        }
        //Clear content description if not previously present
        if(hadContentDescription)
            toolbar.setLogoDescription(null);
        return logoIcon;
    }

    /**
     * color is a color resource id resolved through the activity's resources. Below API 21 nothing
     * happens. The background flag must be added and the translucent flag cleared for
     * setStatusBarColor to take effect.
     */
    public static void changeStatusBarColor(Activity a, int color) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = a.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(a.getResources().getColor(color));
        }
    }

    /**
     * Rounds half up at the given number of decimals via BigDecimal, e.g. round(1.25f, 1) gives
     * 1.3 and round(1.24f, 1) gives 1.2. The result is narrowed back to float.
     */
    public static float round(float number, int scale) {
        BigDecimal bd = BigDecimal.valueOf(number);
        bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Fades from opaque to clear over 500 ms, then sets the view GONE. Without that step the view
     * would snap back to full opacity when the animation ends, since no fill-after is set.
     * onFinish may be null.
     */
    public static void fadeOutAndHideImage(final View img, final Runnable onFinish) {
        Animation fadeOut = getFadeAnim(1, 0, 500);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                img.setVisibility(View.GONE);
                if (onFinish != null) {
                    onFinish.run();
                }
            }

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}
        });

        img.startAnimation(fadeOut);
    }

    /**
     * Alphas are ints, so only 0 and 1 are useful here, and duration is in milliseconds.
     */
    public static Animation getFadeAnim(int fromAlpha, int toAlpha, int duration) {
        Animation fade = new AlphaAnimation(fromAlpha, toAlpha);
        fade.setInterpolator(new AccelerateInterpolator());
        fade.setDuration(duration);

        return fade;
    }

    /**
     * Fades from clear to opaque over 200 ms, sets the view VISIBLE only once the animation ends,
     * then runs onFinish if it is not null.
     */
    public static void fadeInAndHideImage(final View img, final Runnable onFinish) {
        Animation fade = getFadeAnim(0, 1, 200);

        fade.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                img.setVisibility(View.VISIBLE);
                if (onFinish != null) {
                    onFinish.run();
                }
            }

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}
        });

        img.startAnimation(fade);
    }

    /**
     * Truncating integer average, e.g. [3, 4] gives 3. An empty list returns 0 instead of dividing
     * by zero. A null element fails on unboxing, and a large sum can overflow int.
     */
    public static int calculateAverage(List <Integer> marks) {
        Integer sum = 0;
        if(!marks.isEmpty()) {
            for (Integer mark : marks) sum += mark;
            return sum.intValue() / marks.size();
        }
        return sum;
    }

    /**
     * Each byte becomes "0x", two uppercase digits and a space, e.g. {10, -1} gives "0x0A 0xFF ".
     * Masking with 0xff stops negative bytes from sign-extending.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append("0x").append(String.format("%02x ", b & 0xff).toUpperCase());
        return sb.toString();
    }

    /**
     * When an EditText holds focus, hides the keyboard through its window token. Otherwise it asks
     * the window to keep soft input hidden, which needs no token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View focusview = activity.getCurrentFocus();
        if (focusview == null || focusview.getWindowToken() == null ||
                !EditText.class.isAssignableFrom(focusview.getClass())) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            imm.hideSoftInputFromWindow(focusview.getWindowToken(), 0);
        }
    }

    public static InputFilter getHexInputFilter() {
        return new InputFilter() {
                // Drops every character isCharAllowed rejects, e.g. typing "1G:z" keeps "1:".
                // Returning null tells Android to accept the input unchanged, so a copy is built
                // only when something was removed.
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    StringBuilder builder = new StringBuilder(end - start);
                    boolean keepOriginal = true;
                    for (int i = start; i < end; i++) {
                        char c = source.charAt(i);
                        if (isCharAllowed(c))
                            builder.append(c);
                         else
                            keepOriginal = false;
                    }
                    if (keepOriginal)
                        return null;
                    else {
                        if (source instanceof Spanned) {
                            SpannableString sp = new SpannableString(builder);
                            TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
                            return sp;
                        } else {
                            return builder;
                        }
                    }
                }
        };
    }
    /**
     * Returns 500 when the manufacturer string lacks the checked name in all three casings, 1000
     * for the one listed device name, and 0 for other devices from that manufacturer.
     */
    public static int getDefaultOfftime() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String name = PhoneDetails.getDeviceName();
        if(!manufacturer.contains("Samsung") && !manufacturer.contains("samsung") && !manufacturer.contains("SAMSUNG"))
            return 500;
        else
            switch(name)
            {
                case "Samsung SM-G130H":
                    return 1000;

            } return 0;
    }
    /**
     * Same test as getDefaultOfftime, giving 3000 for other manufacturers, 1000 for the listed
     * device, and ONN_TIME_ALWAYS for the rest.
     */
    public static int getDefaultOntime() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String name = PhoneDetails.getDeviceName();
        if(!manufacturer.contains("Samsung") && !manufacturer.contains("samsung") && !manufacturer.contains("SAMSUNG"))
            return 3000;
        else
            switch(name)
            {
                case "Samsung SM-G130H":
                    return 1000;

            } return ONN_TIME_ALWAYS;
    }

    /**
     * Reads two characters per byte, high nibble first, e.g. "0A1f" gives {0x0A, 0x1F}. The length
     * must be even, since an odd length makes charAt(i+1) throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Hex digits in either case plus the separators '-' and ':'.
     */
    private static boolean isCharAllowed(char c) {
        return c == '-' ||
                c == '0' ||
                c == '1' ||
                c == '2' ||
                c == '3' ||
                c == '4' ||
                c == '5' ||
                c == '6' ||
                c == '7' ||
                c == '8' ||
                c == '9' ||
                c == 'a' ||
                c == 'b' ||
                c == 'c' ||
                c == 'd' ||
                c == 'e' ||
                c == 'f' ||
                c == 'A' ||
                c == 'B' ||
                c == 'C' ||
                c == 'D' ||
                c == 'E' ||
                c == 'F' ||
                c == ':';
    }
    public static boolean isEmailValid(String email)
    {
        if(email == null) return false;
        String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$"; // pattern for the valid expression
        Pattern pattern = Pattern.compile(EMAIL_PATTERN,Pattern.CASE_INSENSITIVE); // regular expression to compare with
        Matcher matcher = pattern.matcher(email); // matcher for the given address
        return matcher.matches(); // returns true if valid and false if not valid
    }
    /**
     * Inverse of inttoDb for indexes 1 to 8, e.g. -12 gives 5 and inttoDb(5) gives -12 back. Any
     * other value gives -1.
     */
    public static int dbtoINT(int db_value)
    {
        switch(db_value)
        {
            case -3:return 3;
            case -9:return 4;
            case -12:return 5;
            case -15:return 6;
            case -18:return 7;
            case -21:return 8;
            case 0:return 2;
            case 4:return 1;
            default:return -1;
        }
    }

    /**
     * Thresholds are inclusive and checked from strongest down: -45 gives signal5, -46 gives
     * signal4, and below -94 gives signal1.
     */
    public static int getSignalDrawable(int rssi) {

        if (rssi >= -45) return R.drawable.signal5;
        if (rssi >= -60) return R.drawable.signal4;
        if (rssi >= -79) return R.drawable.signal3;
        if (rssi >= -94) return R.drawable.signal2;
        return R.drawable.signal1;
    }

    /**
     * Only the listed codes have labels, so any other value, such as 2, gives "unknown".
     */
    public static String intToConnectableTimeout(int value) {
        switch(value)
        {
            case 0:return "2 mins";
            case 1:return "2 hrs";
            case 3:return "6 hrs";
            case 12:return "1 day";
            case 84:return "1 week";
            case 168:return "2 weeks";
            case 252:return "3 weeks";
            case 255:return "Always";
            default:return "unknown";

        }
    }

    /**
     * Unlike dbtoINT, an unknown input is returned unchanged, e.g. 9 gives 9, not -1.
     */
    public static int inttoDb(int num)
    {
        switch(num)
        {
            case 1:return 4;
            case 2:return 0;
            case 3:return -3;
            case 4:return -9;
            case 5:return -12;
            case 6:return -15;
            case 7:return -18;
            case 8:return -21;
            default:return num;
        }
    }

}
