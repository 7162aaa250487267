package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dorvetia.main.R;
import com.dorvetia.main.DorvetiaApp;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DialogUtils {

    // Singleton instance
    public static final DialogUtils INSTANCE = new DialogUtils();

    // Private constructor to enforce singleton behavior
    private DialogUtils() {
    }

    /**
     * Creates a dialog, replacing the arguments whose bits are set in {@code flags} with their defaults.
     */
    public static AlertDialog createDialogDefaults(DialogUtils instance, Context context, String title,
                                                   int messageResId, Function0 onNeutralClick, Function1 addExtraOptions, int flags, Object unused) {
        // Defaults: empty title, a neutral action that does nothing, and the builder left unchanged
        return instance.createDialog(
                context,
                (flags & 2) != 0 ? "" : title,
                messageResId,
                (flags & 8) != 0 ? EmptyAction.INSTANCE : onNeutralClick,
                (flags & 16) != 0 ? BuilderIdentity.INSTANCE : addExtraOptions
        );
    }

    // Handler for neutral button click
    private static final void onNeutralClick(Function0 action, DialogInterface dialog, int which) {
        action.invoke();
    }

    // Creates a platform AlertDialog with optional neutral button and custom options
    public final AlertDialog createDialog(Context context, String title, int messageResId, Function0 onNeutralClick, Function1 addExtraOptions) {
        Intrinsics.checkNotNullParameter(addExtraOptions, "addExtraOptions");

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(messageResId);

        if (onNeutralClick != null) {
            builder.setNeutralButton(android.R.string.ok, (dialog, which) -> {
                onNeutralClick(onNeutralClick, dialog, which);
            });
        }
        Intrinsics.checkNotNull(builder);

        // Apply extra options lambda and create the dialog
        AlertDialog alertDialog = ((AlertDialog.Builder) addExtraOptions.invoke(builder)).create();
        Intrinsics.checkNotNullExpressionValue(alertDialog, "create(...)");
        return alertDialog;
    }

    // Converts density-independent pixels (dp) to device-specific pixels (float)
    public final float dpToPx(float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                DorvetiaApp.getAppResources().getDisplayMetrics()
        );
    }

    // Converts density-independent pixels (dp) to device-specific pixels (int)
    public final int dpToPxInt(int dp) {
        return (int) dpToPx(dp);
    }

    // Converts device-specific pixels (px) to dp
    public final float pxToDp(float px) {
        return px / (float) dpToPxInt(1);
    }

    // Loads the "Manrope" font from the app's assets
    public final Typeface loadManropeTypeface() {
        Typeface typeface = Typeface.createFromAsset(
                DorvetiaApp.getAppContext().getAssets(),
                "fonts/manrope-regular.otf"
        );
        Intrinsics.checkNotNullExpressionValue(typeface, "createFromAsset(...)");
        return typeface;
    }

    // Builds a layered icon combining a background circle and an apps icon
    public final Drawable buildLayeredIcon(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        Drawable appsIcon = getCompatDrawable(context, R.drawable.ic_apps_white_24dp);
        Drawable background = ContextCompat.getDrawable(context, R.drawable.ic_circle);

        Drawable[] layers = new Drawable[]{background, appsIcon};
        return new LayerDrawable(layers);
    }

    // Renders the layered icon into a Bitmap
    public final Bitmap createIconBitmap(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        Drawable drawable = buildLayeredIcon(context);

        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // Returns the app launcher icon as a Bitmap, or the layered icon if the launcher icon is missing
    public final Bitmap getLauncherBitmap(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        Drawable ic = ContextCompat.getDrawable(context, R.mipmap.ic_launcher);

        if (ic == null) return createIconBitmap(context);

        Bitmap bitmap = Bitmap.createBitmap(
                ic.getIntrinsicWidth(),
                ic.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");

        Canvas canvas = new Canvas(bitmap);
        ic.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        ic.draw(canvas);
        return bitmap;
    }

    // Returns a compatible Drawable for the given resource ID
    public final Drawable getCompatDrawable(Context context, int resId) {
        Intrinsics.checkNotNullParameter(context, "context");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // For API < 21, use ResourcesCompat for compatibility
            return ResourcesCompat.getDrawable(context.getResources(), resId, context.getTheme());
        } else {
            // For API >= 21, use the theme directly
            return context.getResources().getDrawable(resId, context.getTheme());
        }
    }
}
