/*
 * Static helpers for an Android app: list and array conversions, date-times packed into
 * yyyyMMddHHmmss longs, recursive view-tree walks, markup-to-span text styling, subscription
 * pricing text, preference storage, and pixel/density conversions. The long date-time values
 * produced by dateToLong, nowAsDateTime and epochSecondsToDateTime are the input that
 * dateTimeToEpochSeconds, dateTimeToHours and splitDateTimeString take apart again.
 * describePricing chains parseDuration into period_short_text or periodLongText. appendSql writes
 * through the private getPreference and savePreference with the separator that splitOnSeparator
 * splits on. The nested decoration class adds even grid spacing to RecyclerView items.
 */
package app.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.android.billingclient.api.ProductDetails;

import app.range.TimeSpan;
import app.range.TimeUnit2;
import app.text.strings.StringHelper;

import info.cyvatix.cyvatix.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Declared abstract so it cannot be instantiated; every method is static and the nested class is a
 * static member.
 */
public abstract class AppUtils {

    /**
     * Inclusive list of boxed Integers; range(3, 5) gives [3, 4, 5]. When max < min the capacity
     * clamps to 0 and the loop never runs, so the list is empty.
     */
    public static List range(int min, int max) {
        List range = new ArrayList(Math.max(0, max - min + 1));
        for(int i = min; i <= max; i++) {
            range.add(i);
        }
        return range;
    }

    /**
     * Each pass records the value from before the increment, so rangeWithStep(0, 10, 4) yields 0,
     * 4, 8 and stops once i reaches 12. step must be positive, otherwise i never passes max and
     * the loop does not end.
     */
    public static List rangeWithStep(int min, int max, int step) {
        List range = new ArrayList(max - min + 1);
        int i = min;
        while(i <= max) {
            i = i + step;
            range.add(i - step);
        }
        return range;
    }

    /**
     * Plain int addition, so a total beyond Integer.MAX_VALUE wraps around without any error.
     */
    public static int sum(int[] numbers) {
        int sum = 0;
        for (int i : numbers) {
            sum += i;
        }
        return sum;
    }

    /**
     * Evenly spaced values with both ends included; linspace(0, 1, 5) gives 0, 0.25, 0.5, 0.75, 1.
     * With points equal to 1 the single element is 0.0 / 0 and comes out as NaN.
     */
    public static double[] linspace(double min, double max, int points) {
        double[] d = new double[points];
        for (int i = 0; i < points; i++){
            d[i] = min + i * (max - min) / (points - 1);
        }
        return d;
    }

    /**
     * Depth-first: a child's own subtree is reset before the child itself. Only the left margin is
     * zeroed; the other margins stay as set.
     */
    public static void resetLayout(ViewGroup vg) {
        for (int childCount = vg.getChildCount(), i = 0; i < childCount; i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                resetLayout((ViewGroup) v);
            }
            ViewGroup.LayoutParams p = v.getLayoutParams();
            if (p instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) p).leftMargin = 0;
            }
            v.setBackground(null);
            v.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Uses the default time zone and locale, so field reads such as DAY_OF_YEAR are local.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Current local time as a long whose digits are year, month, day, hour, minute and second, so
     * numeric order matches time order.
     */
    static public long nowAsDateTime() {
        Date now = new Date();
        return dateToLong(now);
    }

    /**
     * Formats in the device's default time zone, so the same instant yields different values on
     * devices in different zones.
     */
    public static long epochSecondsToDateTime(long epochSeconds) {
        DateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String dateString = timeStampFormat.format( new Date(epochSeconds * 1000));
        return Long.valueOf(dateString);
    }

    /**
     * Reverse of epochSecondsToDateTime, parsed in the default time zone; a value that does not
     * parse returns 0 rather than throwing.
     */
    public static long dateTimeToEpochSeconds(long datetime) {
        DateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        try {
            return timeStampFormat.parse(String.valueOf(datetime)).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    public static long dateToLong(Date date) {
        DateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String dateString = timeStampFormat.format(date);
        return Long.valueOf(dateString);
    }

    // Time of day of a yyyyMMddHHmmss value as fractional hours
    public static double dateTimeToHours(long datetime) {
        // Trace for a value ending in 143000: 143000 / 10000 = 14 hours, 3000 / 100 = 30 minutes
        // giving 0.5, and 0 seconds, so the result is 14.5.
        return datetime % 1000000L / 10000L + datetime % 10000L / 100L / 60.0 + datetime % 100L / 3600.0;
    }

    /**
     * Counts calendar days between the dates and ignores time of day. getCalendar returns fresh
     * Calendars, so stepping cal1 back below does not touch the caller's Dates.
     */
    public static int daysBetween(Date d1, Date d2) {
        Calendar cal1 = getCalendar(d1);
        Calendar cal2 = getCalendar(d2);

        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))
            return Math.abs(cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR));
        else {
            // Swap so that cal1 always holds the later year.
            if (cal2.get(Calendar.YEAR) > cal1.get(Calendar.YEAR)) {
                Calendar temp = cal1;
                cal1 = cal2;
                cal2 = temp;
            }
            int b = cal1.get(Calendar.DAY_OF_YEAR);
            int a = 0;
            while (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)) {
                // Step back one year, then add the full length of the year just entered. Example:
                // cal2 is day 360 of a 365-day year and cal1 is day 5 of the next year, so a = 365
                // and the result is 365 - 360 + 5 = 10.
                cal1.add(Calendar.YEAR, -1);
                a += cal1.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            return a - cal2.get(Calendar.DAY_OF_YEAR) + b;
        }
    }

    public static double[] toDoubleArray(List<Double> list){
        double[] arr = new double[list.size()];
        for(int i = 0; i < arr.length; i++) {
            // Unboxes each element; a null entry throws NullPointerException.
            arr[i] = list.get(i);
        }
        return arr;
    }

    public static String[] toStringArray(ArrayList<String> list) {
        int size = list.size();
        String[] arr = new String[size];
        for (int i = 0; i < size; i++) {
            arr[i] = list.get(i);
        }
        return arr;
    }

    public static ArrayList toDoubleList(double[] list) {
        ArrayList arrayList = new ArrayList<Double>();
        for(int i = 0; i < list.length; i++) {
            arrayList.add(list[i]);
        }
        return arrayList;
    }

    /**
     * The int cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
     */
    public static ArrayList toIntList(double[] list) {
        ArrayList arrayList = new ArrayList<Integer>();
        for(int i = 0; i < list.length; i++) {
            arrayList.add((int)list[i]);
        }
        return arrayList;
    }

    /**
     * Collects Button instances among the leaf views in tree order. RadioButton and CheckBox
     * extend Button, so they are collected too. A non-group input yields a list of one or zero
     * elements.
     */
    public static List findButtons(View v) {
        List<View> result = new ArrayList<View>();
        if (!(v instanceof ViewGroup)) {
            List<Button> b = new ArrayList<Button>();
            if (v instanceof Button) {
                b.add((Button) v);
            }
            return b;
        }

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i<vg.getChildCount(); i++) {
            result.addAll(findButtons(vg.getChildAt(i)));
        }
        return result;
    }

    /**
     * Same walk as findButtons but keeps only RadioButton leaves.
     */
    public static List findRadioButtons(View v) {
        List<View> result = new ArrayList<View>();
        if (!(v instanceof ViewGroup)) {
            List<RadioButton> b = new ArrayList<RadioButton>();
            if (v instanceof RadioButton) {
                b.add((RadioButton) v);
            }
            return b;
        }

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i<vg.getChildCount(); i++) {
            result.addAll(findRadioButtons(vg.getChildAt(i)));
        }
        return result;
    }

    public static String toSafeIdentifier(String s) {
        // Spaces become underscores first, and then every character other than ASCII letters,
        // digits, underscore and dot is dropped, so "a b-c.d" ends as "a_bc.d".
        return StringHelper.stripAccents(s)
                .replace(" ", "_")
                .replaceAll("[^\\.A-Za-z0-9_]","");
    }

    public static String period_short_text(TimeSpan span, Context context){

        switch (span.getUnit()){
            case MINUTE:
                // The count is passed twice: first as the quantity that picks the plural form,
                // then as the format argument shown in the text.
                return context.getResources().getQuantityString(R.plurals.minute_count_compressed, span.getCount(), span.getCount());
            case HOUR:
                return context.getResources().getQuantityString(R.plurals.hour_count_compressed, span.getCount(), span.getCount());
            case DAY:
                return context.getResources().getQuantityString(R.plurals.day_count_compressed, span.getCount(), span.getCount());
            case WEEK:
                return context.getResources().getQuantityString(R.plurals.week_count_compressed, span.getCount(), span.getCount());
            case MONTH:
                return context.getResources().getQuantityString(R.plurals.month_count_compressed, span.getCount(), span.getCount());
            default:
                // Any unit without a case here produces an empty label.
                return "";


        }

    }

    public static String periodLongText(TimeSpan span, Context context){

        switch (span.getUnit()){
            case MINUTE:
                // Same plural pattern as period_short_text, using the long-form resources.
                return context.getResources().getQuantityString(R.plurals.count_minutes_long, span.getCount(), span.getCount());
            case HOUR:
                return context.getResources().getQuantityString(R.plurals.count_hours_long, span.getCount(), span.getCount());
            case DAY:
                return context.getResources().getQuantityString(R.plurals.day_count, span.getCount(), span.getCount());
            case WEEK:
                return context.getResources().getQuantityString(R.plurals.week_count, span.getCount(), span.getCount());
            case MONTH:
                return context.getResources().getQuantityString(R.plurals.month_count, span.getCount(), span.getCount());
            default:
                return "";

        }

    }

    public static TimeSpan parseDuration(String duration){

        // Reads fixed positions: index 0 is 'P' or 'T', index 1 is a single-digit count, and index
        // 2 is the unit letter, so "P3D" gives 3 days and "T2H" gives 2 hours. Strings shorter
        // than three characters throw StringIndexOutOfBoundsException, and a non-digit at index 1
        // throws NumberFormatException.
        int count = Integer.parseInt(String.valueOf(duration.charAt(1)));

        char c = duration.charAt(2);

        // Stays MONTH when the prefix or the unit letter matches no case.
        TimeUnit2 unit = TimeUnit2.MONTH;

        if(duration.charAt(0) == 'P'){
            switch (c){
                case 'M':
                    unit = TimeUnit2.MONTH;
                    break;
                case 'W':
                    unit = TimeUnit2.WEEK;
                    break;
                case 'D':
                    unit = TimeUnit2.DAY;
                    break;
                default:
                    break;
            }
        }else if(duration.charAt(0) == 'T'){
            switch (c){
                case 'H':
                    unit = TimeUnit2.HOUR;
                    break;
                case 'M':
                    unit = TimeUnit2.MINUTE;
                    break;
                default:
                    break;
            }
        }

        return new TimeSpan(unit, count);

    }

    /**
     * Markup: |b| starts a bullet that runs to the next newline, |bs|…|be| marks bold and
     * |is|…|ie| marks italic. Each style is located in a copy that keeps only its own markers, so
     * only that style's markers have to be subtracted to get offsets in the fully stripped text.
     * Each |bs| or |is| needs its closing marker before the next opener, or the span end comes out
     * negative.
     */
    public static SpannableString buildStyledSpans(String text) {
        String stripped_text = text
                .replaceAll(java.util.regex.Pattern.quote("|b|"), "")
                .replaceAll(java.util.regex.Pattern.quote("|bs|"), "")
                .replaceAll(java.util.regex.Pattern.quote("|be|"), "")
                .replaceAll(java.util.regex.Pattern.quote("|is|"), "")
                .replaceAll(java.util.regex.Pattern.quote("|ie|"), "");

        SpannableString spannableString = new SpannableString(stripped_text);
        ArrayList<Integer> bullet_starts = new ArrayList<>();
        ArrayList<Integer> bullet_ends = new ArrayList<>();
        String str = text
                .replaceAll(java.util.regex.Pattern.quote("|bs|"), "")
                .replaceAll(java.util.regex.Pattern.quote("|be|"), "")
                .replaceAll(java.util.regex.Pattern.quote("|is|"), "")
                .replaceAll(java.util.regex.Pattern.quote("|ie|"), "");
        int bulletIndex = str.indexOf("|b|");
        while (bulletIndex >= 0) {
            bullet_starts.add(bulletIndex);
            int end_of_line = str.indexOf("\n", bulletIndex);
            if(end_of_line == -1){
                end_of_line = str.length();
            }
            bullet_ends.add(end_of_line);
            bulletIndex = str.indexOf("|b|", bulletIndex + 1);
        }
        //fix to actual indices in the displayed text
        for(int i = 0; i < bullet_starts.size(); i++){
            if((i > 0) || (bullet_starts.get(0) > 0)){ //exception for bullet at beginning
                // Bullet markers are 3 characters, and the i-th bullet has i markers before it.
                // For "x|b|ab\n|b|cd" the raw starts are 1 and 7 and the ends are 6 and 12; they
                // become starts 1 and 4 and ends 3 and 6, which cover "ab" and "cd" in "xab\ncd".
                bullet_starts.set(i, bullet_starts.get(i) - 3 * i);
            }

            // The end also drops the bullet's own marker, hence i + 1.
            bullet_ends.set(i, bullet_ends.get(i) - 3 * (i + 1));
        }
        for(int i = 0; i < bullet_starts.size(); i++){
            // The gap width of 24 is in pixels.
            spannableString.setSpan(new BulletSpan(24), bullet_starts.get(i), bullet_ends.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ArrayList<Integer> bold_starts = new ArrayList<>();
        ArrayList<Integer> bold_ends = new ArrayList<>();
        str = text
                .replaceAll(java.util.regex.Pattern.quote("|b|"), "")
                .replaceAll(java.util.regex.Pattern.quote("|is|"), "")
                .replaceAll(java.util.regex.Pattern.quote("|ie|"), "");
        bulletIndex = str.indexOf("|bs|");
        while (bulletIndex >= 0) {
            bold_starts.add(bulletIndex);
            bold_ends.add(str.indexOf("|be|", bulletIndex));
            bulletIndex = str.indexOf("|bs|", bulletIndex + 1);
        }
        //fix to actual indices in the displayed text
        for(int i = 0; i < bold_starts.size(); i++){
            if((i > 0) || (bold_starts.get(0) > 0)) { //exception for bold at beginning
                // This evaluates to start - 8 * i, the full open and close pairs of the bold spans
                // before it. For "a|bs|bc|be|d" the start stays 1 and the end 7 becomes 3, which
                // covers "bc" in "abcd".
                bold_starts.set(i, bold_starts.get(i) - 4 * i - 4 * i);
            }

            // The end subtracts the earlier pairs plus this span's own 4-character opening marker.
            bold_ends.set(i, bold_ends.get(i) - 4 * (i + 1) - 4 * i);
        }
        for(int i = 0; i < bold_starts.size(); i++){
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), bold_starts.get(i), bold_ends.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ArrayList<Integer> italic_starts = new ArrayList<>();
        ArrayList<Integer> italic_ends = new ArrayList<>();
        str = text
                .replaceAll(java.util.regex.Pattern.quote("|b|"), "")
                .replaceAll(java.util.regex.Pattern.quote("|bs|"), "")
                .replaceAll(java.util.regex.Pattern.quote("|be|"), "");
        bulletIndex = str.indexOf("|is|");
        while (bulletIndex >= 0) {
            italic_starts.add(bulletIndex);
            italic_ends.add(str.indexOf("|ie|", bulletIndex));
            bulletIndex = str.indexOf("|is|", bulletIndex + 1);
        }
        //fix to actual indices in the displayed text
        for(int i = 0; i < italic_starts.size(); i++){
            if((i > 0) || (italic_starts.get(0) > 0)) { //exception for italic at beginning
                // Same offset arithmetic as the bold spans, since |is| and |ie| are also 4
                // characters long.
                italic_starts.set(i, italic_starts.get(i) - 4 * i - 4 * i);
            }

            italic_ends.set(i, italic_ends.get(i) - 4 * (i + 1) - 4 * i);
        }
        for(int i = 0; i < italic_starts.size(); i++){
            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), italic_starts.get(i), italic_ends.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    public static boolean hasUsageStatsPermission(Context context){

        int mode = AppOpsManager.MODE_DEFAULT;
        try{
            AppOpsManager appOps = (AppOpsManager) context.getApplicationContext()
                    .getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow reports a denied op through the returned mode instead of throwing
            // SecurityException.
            mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getApplicationContext().getPackageName());
            if (mode == AppOpsManager.MODE_DEFAULT) {
                // MODE_DEFAULT means the app op does not decide the case, so the manifest
                // permission grant is checked instead.
                return (context.getApplicationContext()
                        .checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                        == PackageManager.PERMISSION_GRANTED);
            } else {
                return (mode == AppOpsManager.MODE_ALLOWED);
            }

        }catch(Exception e){
            // If any step throws, the stack trace is printed and the method reports true.
            e.printStackTrace();
            return true;
        }

    }

    /**
     * Bullet-only version of buildStyledSpans: the positions come from the raw text, and only |b|
     * markers are removed from the displayed string.
     */
    public static SpannableString bulletedText(String text){
        ArrayList<Integer> bullet_starts = new ArrayList<>();
        ArrayList<Integer> bullet_ends = new ArrayList<>();
        int bulletIndex = text.indexOf("|b|");
        while(bulletIndex >= 0){
            bullet_starts.add(bulletIndex);
            int end_of_line = text.indexOf("\n", bulletIndex);
            if(end_of_line == -1){
                end_of_line = text.length();
            }
            bullet_ends.add(end_of_line);
            bulletIndex = text.indexOf("|b|", bulletIndex + 1);
        }
        //fix to actual indices in the displayed text
        for(int i = 0; i < bullet_starts.size(); i++){
            if((i > 0) || (bullet_starts.get(0) > 0)){ //exception for bullet at beginning
                bullet_starts.set(i, bullet_starts.get(i) - 3 * i);
            }

            bullet_ends.set(i, bullet_ends.get(i) - 3 * (i + 1));
        }

        SpannableString spannableString = new SpannableString(text.replaceAll(Pattern.quote("|b|"), ""));
        for(int i = 0; i < bullet_starts.size(); i++){
            spannableString.setSpan(new BulletSpan(24), bullet_starts.get(i), bullet_ends.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    public static String describePricing(ProductDetails.PricingPhases pi, Context context){

        StringBuilder description = new StringBuilder();
        // Empty for the first phase, so the joining text appears only between phases.
        String thenText = "";

        for(ProductDetails.PricingPhase phase : pi.getPricingPhaseList()){

            String period_short = String.format(context.getString(R.string.x_per_y), phase.getFormattedPrice(), period_short_text(parseDuration(phase.getBillingPeriod()), context));

            description.append(thenText);
            // A cycle count of 0 gets the recurring "price per period" wording. Any other count
            // gets the "price for period" wording, which is built from the billing period only;
            // the count is tested only against zero.
            if(phase.getBillingCycleCount() == 0){
                description.append(period_short);
            }else{ //there are a fixed number of cycles
                description.append(String.format(context.getString(R.string.
                        x_for_y_time), phase.getFormattedPrice(), periodLongText(parseDuration(phase.getBillingPeriod()), context)));
            }

            // Set after each phase so the next phase is prefixed with the joining text.
            thenText = context.getString(R.string._then_);
        }

        return description.toString();
    }

    /**
     * Every row must have an element at index, or ArrayIndexOutOfBoundsException is thrown for
     * that row.
     */
    public static double[] column(double[][] array, int index){
        double[] column = new double[array.length];
        for(int i = 0; i<column.length; i++){
            column[i] = array[i][index];
        }
        return column;
    }

    public static String formatMinutesAsHourMinute(int minutes){
        // Split elapsed time between hour and minute
        long hour = TimeUnit.MINUTES.toHours(minutes);
        // toHours truncates, so 135 minutes gives 2 hours and 135 - 120 = 15 minutes, shown as
        // "02:15". Hours above 99 simply get more digits.
        long minute = minutes - TimeUnit.HOURS.toMinutes(hour);

        // Define time as a pretty string
        return String.format("%02d:%02d", hour, minute);
    }

    public static int[] splitMinutes(int minutes){
        // Split elapsed time between hour and minute
        long hour = TimeUnit.MINUTES.toHours(minutes);
        long minute = minutes - TimeUnit.HOURS.toMinutes(hour);

        // Same split as formatMinutesAsHourMinute, returned as {hours, minutes}.
        return new int[]{(int) hour, (int) minute,};
    }

    public static String[] splitOnSeparator(String lined_str){

        // Splits on the same separator literal that appendSql joins with. Its characters carry no
        // regex meaning, and split drops trailing empty strings.
        return lined_str.split("┴•└");
    }

    public static boolean allTrue(boolean[] bool_arr){

        // An empty array has no false element and returns true.
        for(boolean x : bool_arr){
            if(!x){
                return false;
            }
        }

        return true;
    }

    public static int slotToMinutes(int slot){
        // Slots are 5-minute units.
        return slot * 5;
    }

    public static int hourMinuteToSlot(int hour, int minute){
        // Integer division floors to the start of the slot: 9:47 gives 587 / 5 = 117, and
        // slotToMinutes(117) = 585, which is 9:45.
        return (60 * hour + minute) / 5;
    }

    // Monday-based index (Monday = 0 ... Sunday = 6) for a Calendar.DAY_OF_WEEK value
    public static int dayOfWeekToIndex(int dayOfWeek){
        // Monday has no case and keeps this initial 0, as does any value outside the Calendar
        // constants.
        int index = 0;
        switch (dayOfWeek){
            case Calendar.SUNDAY:
                index = 6;
                break;
            case Calendar.TUESDAY:
                index = 1;
                break;
            case Calendar.WEDNESDAY:
                index = 2;
                break;
            case Calendar.THURSDAY:
                index = 3;
                break;
            case Calendar.FRIDAY:
                index = 4;
                break;
            case Calendar.SATURDAY:
                index = 5;
                break;
            default:
                break;
        }
        return index;
    }

    public static float timeStringToHours(String timeString){
        // Parsing and the Calendar read both use the default time zone, so the fields read back
        // equal the parsed ones. Seconds are required by the pattern but ignored in the result:
        // "14:30:59" gives 14.5.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        Date d = null;
        try {
            d = format.parse(timeString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable time: " + timeString, e);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        return calendar.get(Calendar.HOUR_OF_DAY) + (float)calendar.get(Calendar.MINUTE) / 60;
    }

    public static int[] timeStringToHourMinute(String timeString){
        // DateFormat.parse reads from the start and does not require the whole string to be
        // consumed, so trailing text after HH:mm is ignored.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Date d = null;
        try {
            d = format.parse(timeString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable time: " + timeString, e);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        return new int[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)};
    }

    public static boolean isPackageInstalled(Context context, String packageName){

        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            // Flags 0 request no extra data; an unknown package surfaces as NameNotFoundException,
            // which maps to false.
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String[] splitDateTimeString(long datetime){

        // Assumes the full 14-digit form; a shorter value throws StringIndexOutOfBoundsException
        // from substring.
        String datetime_str = String.valueOf(datetime);

        String date = datetime_str.substring(0,4) + "-" + datetime_str.substring(4,6) + "-" + datetime_str.substring(6,8);

        // The time part is joined with '-' as well, so digits 143005 become "14-30-05".
        String time = datetime_str.substring(8,10) + "-" + datetime_str.substring(10,12) + "-" + datetime_str.substring(12);

        return new String[]{date, time};
    }

    public static SharedPreferences getEncryptedPrefs(Context context) throws IOException, GeneralSecurityException {
        // Gets or creates the default master key in the Android Keystore using AES-256-GCM.
        MasterKey masterKeyAlias = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        // Key names use deterministic AES-256-SIV so the same name always encrypts alike and
        // lookups work; values use AES-256-GCM. Key or I/O failures propagate to the caller as the
        // declared exceptions.
        return EncryptedSharedPreferences
                .create(context,
                        "secret_shared_prefs",
                        masterKeyAlias,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
    }

    private static String getPreference(Context context, String defVal, String preferenceKey){
        // The file name comes from a string resource, so the reader and the writer below always
        // use the same file.
        SharedPreferences preferences = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return preferences.getString(preferenceKey, defVal);
    }

    private static boolean savePreference(Context context, String newVal, String preferenceKey){
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(preferenceKey, newVal);
        // commit writes to disk synchronously on the calling thread. Its result is not checked,
        // and the method returns true regardless.
        editor.commit();
        return true;
    }

    public static boolean appendSql(Context context, String query_str){
        // A null default marks the first call, which stores the query alone; later calls append
        // the separator and the new query to the stored string.
        String current_query_str = getPreference(context, null, "sql");

        return savePreference(context, (current_query_str != null) ? current_query_str + "┴•└" + query_str: query_str, "sql");
    }

    public static int screenWidth(){
        // Resources.getSystem needs no Context and reports the system display metrics rather than
        // any one window's size.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight(){
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static float dpToPx(float valueInDp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 160 dpi is the baseline density, so 10 dp at 480 dpi gives 30 px.
        return valueInDp * (metrics.densityDpi / 160f);
    }

    public static float pxToDp(float px, Context context) {
        // Inverse of dpToPx, since DENSITY_DEFAULT is 160: 30 px at 480 dpi gives 10 dp.
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static void hideKeyboard(Context context, View v){
        try {
            // Uses the view's window token, then clears focus; any exception is printed and
            // otherwise ignored.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            v.clearFocus();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static boolean haveSameElements(ArrayList<String> list1, ArrayList<String> list2){
        if((list1 == null) || (list2 == null)){
            return false;
        }
        // Set comparison ignores order and duplicates, so [a, a, b] and [b, a] count as equal. A
        // null on either side returns false.
        return new HashSet<>(list1).equals(new HashSet<>(list2));
    }

    public static int dipToPixels(Context context, int dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies by the display density, and the cast truncates: 10 dp at
        // density 2.625 gives 26.25, stored as 26.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Gives the zero-based position of pair (i, j) when all pairs k < m < n are listed row by row.
     * For n = 4 and (1, 3) it counts (0,1), (0,2), (0,3) and (1,2), returning 4. It expects i < j
     * < n; otherwise the last row runs on to n.
     */
    public static int countOtherPairs(int i, int j, int n){

        int result = 0;
        for(int k = 0; k <= i; k++){
            // counting stops at the pair (i, j)
            for(int m = k + 1; (m < n) && ((k != i) || (m != j)); m++){
                result++;
            }
        }

        return result;
    }

    public static String readRawResource(Context context, int file_id){
        // Reads in 1024-byte chunks. toString decodes with the platform default charset, which is
        // UTF-8 on Android. An IOException is swallowed and whatever was read up to that point is
        // returned.
        InputStream inputStream = context.getResources().openRawResource(file_id);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        try {
            while ((n = inputStream.read(buf)) != -1)
                byteArrayOutputStream.write(buf, 0, n);
            byteArrayOutputStream.close();
            inputStream.close();
        }catch(IOException ignored){
        }

        return byteArrayOutputStream.toString();
    }

    public static void setMinuteInterval(TimePicker tp, int interval) {
        try {
            NumberPicker minutePicker = (NumberPicker)tp
                    .findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
            minutePicker.setMinValue(0);
            // The picker value becomes a step index rather than a minute: with interval 15 the
            // range is 0 to 3, and value 2 is shown as "30". An interval of 0 throws
            // ArithmeticException, which is caught below.
            minutePicker.setMaxValue((60 / interval) - 1);

            ArrayList<String> displayedValues = new ArrayList<String>();
            for(int i = 0; i < 60; i+=interval) {
                displayedValues.add(String.format("%02d", i));
            }
            for(int i = 0; i < 60; i += interval) {
                displayedValues.add(String.format("%02d", i));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int[][] partition(int[] arrayToSplit,int partitionSize) {
        // Ceiling division for the chunk count: length 10 and size 4 give 3 chunks covering [0,4),
        // [4,8) and [8,10). An empty array gives no chunks, and a size of 0 throws
        // ArithmeticException.
        int[][] partitioned = new int[(arrayToSplit.length + partitionSize - 1) / partitionSize][];
        int counter = 0;
        int start = 0;
        for (int i = 0; i + partitionSize <= arrayToSplit.length; i += partitionSize) {

            start = i;
            // counter tracks the end of the last full chunk, so the check below sees whether a
            // shorter remainder is left.
            counter += partitionSize;
            partitioned[i / partitionSize] = Arrays.copyOfRange(arrayToSplit, start, counter);
        }

        if (counter < arrayToSplit.length) {
            // The remainder always goes into the last slot, which the ceiling division reserved
            // for it.
            partitioned [partitioned.length-1] = Arrays.copyOfRange(arrayToSplit, counter, arrayToSplit.length);
        }
        return partitioned;
    }

    /**
     * Spacing for a grid of spanCount columns: every item gets right and bottom offsets, the first
     * row also gets a top offset, and the first column also gets a left offset. Outer edges and
     * inner gaps all end up one spacing wide. The position arithmetic assumes each item fills
     * exactly one cell.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * In pixels, because the Rect offsets are read as pixels.
         */
        private int spacing;
        private final int spanCount;

        public SpacingItemDecoration(int spacing, int spanCount) {
            this.spacing = spacing;
            this.spanCount = spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The layout position, not the adapter position, decides the row and column for this
            // pass.
            int position = parent.getChildLayoutPosition(view);

            outRect.right = spacing;
            outRect.bottom = spacing;

            // top spacing for first row
            if (position < spanCount){
                outRect.top = spacing;
            }

            //left spacing for first column
            if (position % spanCount == 0) {
                outRect.left = spacing;
            }


        }
    }
}
