package com.dalteno.dreamtheaterclockwidget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * The Wallpaper tab: the app's wallpapers; a tap sets one as the system wallpaper.
 */
public class FragmentWallpaper extends Fragment {
    private static final int[] WALLPAPERS = {R.drawable.wallpaper_01, R.drawable.wallpaper_02, R.drawable.wallpaper_03};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallpaper, container, false);
        LinearLayout containerWallpapers = view.findViewById(R.id.containerWallpapers);
        for (final int wallpaper : WALLPAPERS) {
            ImageView imageView = new ImageView(inflater.getContext());
            imageView.setImageResource(wallpaper);
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(8, 8, 8, 8);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final ActivityMain activityMain = (ActivityMain) getActivity();
                    // setWallpaper decodes and scales a screen-sized bitmap, so it runs off the UI
                    // thread; it posts its own view work back to that thread.
                    new Thread(new Runnable() {
                        @Override public void run() { activityMain.setWallpaper(wallpaper); }
                    }).start();
                }
            });
            containerWallpapers.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }
}
