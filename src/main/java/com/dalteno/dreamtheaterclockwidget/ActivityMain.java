/*
 * Hosts the settings screen. It holds a three-page tab pager, a live preview of the clock widget
 * drawn over the current wallpaper, a banner shown while no widget instance exists, and a popup
 * colour picker. Two Handler loops run from onCreate until onDestroy: one redraws the preview when
 * the minute changes, and the other polls AppWidgetManager for widget instances. Fragments call
 * setWallpaper and getColorFromPopupColorPicker on this activity. A picked colour is saved to the
 * shared preferences; then the preview is redrawn and the clock page, registered through
 * setFragmentClockListener, refreshes its swatches.
 */
package com.dalteno.dreamtheaterclockwidget;

import android.Manifest;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class ActivityMain extends AppCompatActivity {
    Context context;
    Resources resources;
    SharedPreferences pref;
    WallpaperManager wallpaperManager;
    AppWidgetManager appWidgetManager;
    WidgetDraw widgetDraw;
    Calendar calendar;
    /**
     * Filled by getMetrics in onCreate and used only there to choose between the long and regular
     * layouts.
     */
    DisplayMetrics displayMetrics = new DisplayMetrics();

    TextView textViewColorPickerTitle;
    ImageView imageViewWidgetPreview;
    ImageView imageViewWallpaper;
    ImageView imageViewColorPicker;
    ImageView imageViewColorPickerCloseButton;
    private View popupColorPicker;

    Handler handlerWidgetPreview = new Handler();
    Handler handlerWidgetChecker = new Handler();
    Button buttonNoWidgetWarning;
    /**
     * Once true, the banner stays hidden and the existence check stops posting itself;
     * onSaveInstanceState carries it across recreation.
     */
    boolean warningClosed = false;

    /**
     * Starts at -1, which Calendar.MINUTE (0 to 59) never returns, so the first refresh always
     * draws.
     */
    int previewOldMinute = -1;
    int previewMinute;
    private float colorPatchOldX;
    private float colorPatchOldY;
    private float colorPatchDeltaX;
    private float colorPatchDeltaY;
    /**
     * These fields track one finger between ACTION_DOWN and ACTION_UP in the picker, so a drag is
     * not taken as a pick.
     */
    private boolean colorPatchFingerMove = false;

    /**
     * Implemented by the clock page so it can redraw its colour swatches after a pick.
     */
    public interface FragmentClockInterface {
        void fragmentClockUpdateSwatches();
    }

    /**
     * Stays null until setFragmentClockListener is called; the picker's touch handler calls it
     * directly, so registration has to happen before the first pick.
     */
    FragmentClockInterface fragmentClockListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        resources = getResources();
        // This is the same preference file that ClockWidgetProvider writes update_now to.
        pref = context.getSharedPreferences("dreamtheaterclockwidget_v1.2", Context.MODE_PRIVATE);
        calendar = Calendar.getInstance();

        // SCREEN MEASUREMENTS
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float screenRatio = (float) displayMetrics.heightPixels / displayMetrics.widthPixels;
        // For example, 2160 / 1080 = 2.0 and 1920 / 1080 ≈ 1.78 both pick the long layout, while
        // 1280 / 800 = 1.6 picks the regular one.
        Constants.screenRatioLong = screenRatio >= 1.75f;

        // TABLAYOUT
        setContentView(Constants.screenRatioLong ? R.layout.activity_main_long : R.layout.activity_main);
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = findViewById(R.id.container);
        // With three pages, a limit of 3 keeps every page's fragment attached, so switching tabs
        // does not rebuild them.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Closes an open colour picker when the tab changes, so it never stays over a
                // different page.
                if (popupColorPicker.getVisibility() == View.VISIBLE) popupColorPicker.setVisibility(View.GONE);
                super.onTabSelected(tab);
            }
        });

        // WALLPAPER
        wallpaperManager = WallpaperManager.getInstance(context);
        imageViewWallpaper = findViewById(R.id.imageViewWallpaper);
        // When permission is missing, the request is started and the preview is set later from
        // onRequestPermissionsResult.
        if (getReadWallpaperPermission()) setWallpaperPreview();

        // BUTTON TO WARN USER IF THE WIDGET DOES NOT EXIST ANYMORE
        if (savedInstanceState != null) warningClosed = savedInstanceState.getBoolean("warning_closed");
        buttonNoWidgetWarning = findViewById(R.id.buttonNoWidgetWarning);
        buttonNoWidgetWarning.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                buttonNoWidgetWarning.setVisibility(View.GONE);
                warningClosed = true;
            }
        });
        if (warningClosed) buttonNoWidgetWarning.setVisibility(View.GONE);

        // WIDGET PREVIEW
        appWidgetManager = AppWidgetManager.getInstance(context);
        imageViewWidgetPreview = findViewById(R.id.imageViewWidget);
        widgetDraw = new WidgetDraw(context);

        // Each runnable is run once here and then reschedules itself. Both read views and managers
        // assigned above, so these calls must come after those assignments.
        runnableWidgetRefresh.run();
        runnableWidgetExistenceCheck.run();

        // COLOR PICKER
        popupColorPicker = findViewById(R.id.popupColorPicker);
        // CONSUMES CLICKS SO THEY DON'T REACH THE VIEWS BEHIND THE POPUP
        popupColorPicker.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(final View view) {}
        });
        textViewColorPickerTitle = findViewById(R.id.textViewColorPickerTitle);
        imageViewColorPicker = findViewById(R.id.imageViewColorPicker);
        imageViewColorPickerCloseButton = findViewById(R.id.imageViewColorPickerCloseButton);
        imageViewColorPickerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { popupColorPicker.setVisibility(View.GONE); }
        });

        // START THE WIDGET
        new ClockWidgetStarter(context).run();

        // ADS
        MobileAds.initialize(context,"YOUR_ADMOB_APP_ID");
        AdView adViewBanner = findViewById(R.id.adView);
        adViewBanner.loadAd(Constants.getAdRequest());
    }

    /**
     * Polls every 5 s instead of once a minute, so the preview changes within about 5 s of the
     * minute turning. The finally block reposts even if drawing throws.
     */
    Runnable runnableWidgetRefresh = new Runnable() {
        @Override public void run() {
            try {
                calendar.setTime(new Date());
                previewMinute = calendar.get(Calendar.MINUTE);
                if (previewMinute != previewOldMinute) updateWidgetPreview();
            }
            finally {
                handlerWidgetPreview.postDelayed(runnableWidgetRefresh, 5000);
            }
        }
    };

    /**
     * Polls every 3 s. A banner hidden because a widget appeared comes back if every instance is
     * removed, unless the user has closed it. Closing it ends the loop at the next pass.
     */
    Runnable runnableWidgetExistenceCheck = new Runnable() {
        @Override public void run() {
            try {
                if (appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class)).length > 0)
                    buttonNoWidgetWarning.setVisibility(View.GONE);
                else {
                    if (!warningClosed) buttonNoWidgetWarning.setVisibility(View.VISIBLE);
                }
            }
            finally {
                if (!warningClosed) handlerWidgetChecker.postDelayed(runnableWidgetExistenceCheck, 3000);
            }
        }
    };

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Resumes only the visible fragment; the rest are held at the started state.
         */
        private SectionsPagerAdapter(final FragmentManager fm) { super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT); }
        /**
         * Positions 1 and 2 map to the wallpaper and help pages; 0 and any other value fall
         * through to FragmentClock.
         */
        @Override public Fragment getItem(final int position) {
            switch (position) {
                case 1: return new FragmentWallpaper();
                case 2: return new FragmentHelp();
                default: return new FragmentClock();
            }
        }
        @Override
        public int getCount() { return 3; }
    }

    /**
     * Returns true only when the wallpaper can be read right away. Below Android M, permissions
     * are granted at install, so it returns true. Otherwise it starts the request, with a Toast
     * first if a rationale is due, and returns false.
     */
    private boolean getReadWallpaperPermission() { // WALLPAPER REQUIRES A DANGEROUS PERMISSION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(context, R.string.permission_storage_explanation, Toast.LENGTH_LONG).show();
            }
            // This request code must match the one checked in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},12345);
            return false;
        }
        else return true;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, because exactly one permission is requested; a denial
        // leaves the wallpaper preview empty.
        if (requestCode == 12345  && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setWallpaperPreview();
    }

    private void setWallpaperPreview() {
        Drawable drawable = wallpaperManager.getDrawable();
        imageViewWallpaper.setImageDrawable(drawable);
        imageViewWallpaper.setAdjustViewBounds(false);
    }

    /**
     * Builds a screen-sized bitmap from a drawable resource, shows it in the preview and sets it
     * as the system wallpaper. The resource is scaled to screen height with its aspect ratio kept,
     * then the horizontal centre is cut out.
     */
    public void setWallpaper(final int wallpaperResource) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final Bitmap bitmapWallpaper = Bitmap.createBitmap(dm.widthPixels,dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapWallpaper);

        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inMutable = true;
        Bitmap bmpSrc = BitmapFactory.decodeResource(getResources(), wallpaperResource,options1);

        // FIRST STRETCH TO SCREEN HEIGHT, KEEPING THE ASPECT RATIO
        int srcWidth = bmpSrc.getWidth();
        int srcHeight = bmpSrc.getHeight();
        int dstHeight = dm.heightPixels;
        // Example: a 1000×500 source on a 1080×2160 screen gives dstWidth = 1000 / 500 × 2160 =
        // 4320.
        int dstWidth = (int) ((float) srcWidth / srcHeight * dstHeight);
        Bitmap bmpDst = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bmpDst);
        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Bitmap filtering smooths the large upscale instead of producing blocky pixels.
        paint1.setFilterBitmap(true);
        canvasTemp.drawBitmap(bmpSrc, new Rect(0, 0, srcWidth, srcHeight), new Rect(0, 0, dstWidth, dstHeight), paint1);

        // NOW CROP THE CENTER TO THE SCREEN WIDTH
        int srcRectLeft = (dstWidth - bitmapWallpaper.getWidth()) / 2;
        int srcRectRight = srcRectLeft + bitmapWallpaper.getWidth();
        canvas.drawBitmap(bmpDst, new Rect(srcRectLeft, 0, srcRectRight, dstHeight), new Rect(0, 0, bitmapWallpaper.getWidth(), bitmapWallpaper.getHeight()), paint1);

        // runOnUiThread runs at once when already on the UI thread and otherwise posts there.
        // setBitmap can throw IOException, which is shown as a Toast, but the preview has already
        // been updated by then.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    imageViewWallpaper.setImageBitmap(bitmapWallpaper);
                    wallpaperManager.setBitmap(bitmapWallpaper);
                }
                catch(IOException e) { Toast.makeText(context, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show(); }
            }
        });
    }

    /**
     * Records the drawn minute in previewOldMinute so the refresh loop skips redraws until the
     * minute changes. It is also called directly after a colour pick so the new colour shows at
     * once.
     */
    public void updateWidgetPreview() {
        calendar.setTime(new Date());
        previewMinute = calendar.get(Calendar.MINUTE);
        previewOldMinute = previewMinute;
        imageViewWidgetPreview.setImageBitmap(widgetDraw.DrawWidgetFace());
    }

    /**
     * prefName is the preference key, defaultColor is used when the key is unset, and textResource
     * is the title. Each call installs a new touch listener that replaces the last one, so a pick
     * writes only to the key of the most recent call.
     */
    public void getColorFromPopupColorPicker(final String prefName, final int defaultColor, final int textResource) {
        final int currentColor = pref.getInt(prefName, defaultColor);

        popupColorPicker.setVisibility(View.VISIBLE);
        textViewColorPickerTitle.setText(resources.getString(textResource));
        final Drawable swatch = resources.getDrawable(R.drawable.color_swatch_picker);
        // MULTIPLY tints the swatch with the current colour.
        swatch.setColorFilter(new PorterDuffColorFilter(currentColor, PorterDuff.Mode.MULTIPLY));
        textViewColorPickerTitle.setCompoundDrawablesWithIntrinsicBounds(swatch, null, null, null);

        imageViewColorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    colorPatchFingerMove = false;
                    colorPatchOldX = motionEvent.getX();
                    colorPatchOldY = motionEvent.getY();
                }
                else {
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        colorPatchDeltaX = Math.abs(colorPatchOldX - motionEvent.getX());
                        colorPatchDeltaY = Math.abs(colorPatchOldY - motionEvent.getY());
                        // Moving more than 10 px on either axis from the down point marks a drag.
                        // The flag stays set even if the finger comes back, so that gesture never
                        // picks a colour.
                        if (colorPatchDeltaX > 10 || colorPatchDeltaY > 10) colorPatchFingerMove = true;
                    }
                    else {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            if (!colorPatchFingerMove) {
                                // MAP THE TOUCH POINT TO BITMAP COORDINATES
                                float[] touchPoint = new float[]{motionEvent.getX(), motionEvent.getY()};
                                Matrix inverse = new Matrix();
                                imageViewColorPicker.getImageMatrix().invert(inverse);
                                inverse.mapPoints(touchPoint);
                                int xCoordinate = (int) touchPoint[0];
                                int yCoordinate = (int) touchPoint[1];
                                Bitmap bitmap = ((BitmapDrawable) imageViewColorPicker.getDrawable()).getBitmap();
                                // Coordinates are clamped to 0 to width − 1 and 0 to height − 1,
                                // so a tap on empty space outside the drawn image picks the
                                // nearest edge pixel and stays within getPixel's bounds.
                                if (xCoordinate < 0) xCoordinate = 0;
                                else { if (xCoordinate > bitmap.getWidth() - 1) xCoordinate = bitmap.getWidth() - 1; }
                                if (yCoordinate < 0) yCoordinate = 0;
                                else { if (yCoordinate > bitmap.getHeight() - 1) yCoordinate = bitmap.getHeight() - 1; }
                                int pixel = bitmap.getPixel(xCoordinate, yCoordinate);
                                swatch.setColorFilter(new PorterDuffColorFilter(pixel, PorterDuff.Mode.MULTIPLY));
                                textViewColorPickerTitle.setCompoundDrawablesWithIntrinsicBounds(swatch, null, null, null);
                                pref.edit().putInt(prefName, pixel).apply();
                                updateWidgetPreview();
                                fragmentClockListener.fragmentClockUpdateSwatches();
                                // Raises update_now in the shared preferences, the same flag
                                // ClockWidgetProvider raises in onDisabled.
                                pref.edit().putBoolean("update_now", true).apply();
                            }
                        }
                    }
                }
                // Returning true consumes ACTION_DOWN; without that the view would not receive the
                // MOVE and UP events that follow.
                return true;
            }
        });
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("warning_closed", warningClosed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Removing both callbacks stops the self-posting loops, which would otherwise keep running and
     * hold this activity through the runnables.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        handlerWidgetPreview.removeCallbacks(runnableWidgetRefresh);
        handlerWidgetChecker.removeCallbacks(runnableWidgetExistenceCheck);
    }

    public void setFragmentClockListener(final FragmentClockInterface listener) { this.fragmentClockListener = listener; }
}
