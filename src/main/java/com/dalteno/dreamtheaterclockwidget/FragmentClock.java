/*
 * Presents the clock-widget style settings screen: every control writes one key into a private
 * SharedPreferences store, and each change asks the host activity to refresh its widget preview
 * while also setting an "update_now" flag. onAttach opens the store, onCreateView inflates the
 * layout, looks up the controls and wires their listeners, then registers with ActivityMain so the
 * activity can call back. onViewCreated then runs updateUI, which copies the stored values back
 * into the controls. A re-entrancy flag keeps listeners that fire during that copy from starting a
 * second updateUI. Five preset images write whole groups of keys at once, the last with random
 * values.
 */
package com.dalteno.dreamtheaterclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Random;

/**
 * Implements the activity's callback interface so ActivityMain can ask this fragment to redraw its
 * color swatches through fragmentClockUpdateSwatches.
 */
public class FragmentClock extends Fragment implements ActivityMain.FragmentClockInterface
{

	/**
	 * Sections that are shown or hidden to match a switch or radio choice, both in the listeners
	 * and in updateUI.
	 */
	private LinearLayout containerFaceFillTexture;
	private LinearLayout containerFaceHighlight;
	private LinearLayout containerFaceShadow;
	private LinearLayout containerDate;
	private LinearLayout containerShadow;
	/**
	 * The two face-fill radios and the three tap-action radios react to clicks, not to check
	 * changes, so updateUI's setChecked calls on them never write to the store.
	 */
	private RadioButton radioButtonFaceFillColor;
	private RadioButton radioButtonFaceFillTexture;
	private RadioButton radioButtonTapNone;
	private RadioButton radioButtonTapApp;
	private RadioButton radioButtonTapAlarm;
	private Switch switchFaceHighlight;
	private Switch switchFaceShadow;
	private Switch switchDate;
	private Switch switchDateFontWeightBold;
	private Switch switchShadow;
	/**
	 * Seek bar progress is stored as-is as an integer level; their listeners write only when
	 * fromUser is true.
	 */
	private SeekBar seekBarFaceHighlightOpacity;
	private SeekBar seekBarFaceShadowOpacity;
	private SeekBar seekBarDateFormat;
	private SeekBar seekBarDateFontSize;
	private SeekBar seekBarShadowOpacity;
	private SeekBar seekBarShadowBlur;
	private SeekBar seekBarShadowDirection;
	private SeekBar seekBarShadowDistance;
	/**
	 * Each of these labels opens a color picker when tapped and carries a tinted swatch drawable
	 * on its right, drawn by updateColorSwatches.
	 */
	private TextView textViewFaceFillColor;
	private TextView textViewFaceHighlightColor;
	private TextView textViewFaceShadowColor;
	private TextView textViewHandsColor;
	private TextView textViewDateColor;
	private TextView textViewShadowColor;
	
	/**
	 * Cached in onAttach and used by updateColorSwatches to load the swatch drawables.
	 */
	private Resources resources;
	
	/**
	 * Set from getActivity() in onCreateView; every use is null-checked, so without a host
	 * activity the preview refresh and color picker calls do nothing.
	 */
	private ActivityMain activityMain;
	private Context context;
	
	/**
	 * Opened in onAttach; updateUI returns at once while it is still null.
	 */
	private SharedPreferences pref;
	
	/**
	 * Set to true only at the end of onCreateView, once every view field has been assigned, so
	 * updateUI cannot touch a null view before then.
	 */
	private boolean inflatedUI = false;
	/**
	 * True while updateUI runs; a listener that calls updateUI during that run returns immediately
	 * instead of recursing.
	 */
	private boolean onUpdateUI = false;
	
	/**
	 * Shared source for the random preset and randomColor.
	 */
	private Random random = new Random();
	
	
	
	@Override
	public void onAttach(Context context)
		{
		// Runs before onCreateView, so pref and resources are ready before any listener or
		// updateUI needs them.
		super.onAttach(context);
		this.context = context;
		resources = context.getResources();
		// Every key on this screen lives in this one private store, so the preferences name must
		// match whatever reads the same keys.
		pref = context.getSharedPreferences("dreamtheaterclockwidget_v1.2", Context.MODE_PRIVATE);
		}
	
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
		{
		// updateUI is called here rather than in onCreateView because inflatedUI only becomes true
		// as onCreateView returns.
		super.onViewCreated(view, savedInstanceState);
		
		updateUI();
		}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_clock, container, false);
		
		// Casting to ActivityMain throws ClassCastException if the fragment is hosted by any other
		// activity.
		activityMain = (ActivityMain) getActivity();
		
		
		ImageView imageViewPreset01 = view.findViewById(R.id.imageViewPreset01);
		imageViewPreset01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// First preset: texture fill 1, white highlight and hands, black face and drop
				// shadows. Keys it omits (face_fill_color, date_show, date_format, date_font_size,
				// tap_action) keep their current stored values.
				pref.edit()
				.putInt("face_fill", 1)
				.putInt("face_fill_texture", 1)
				.putBoolean("face_highlight", true)
				.putInt("face_highlight_color", Color.WHITE)
				.putInt("face_highlight_opacity", 2)
				.putBoolean("face_shadow", true)
				.putInt("face_shadow_color", Color.BLACK)
				.putInt("face_shadow_opacity", 2)
				.putInt("hands", 1)
				.putInt("hands_color", Color.WHITE)
				.putInt("date_color", Color.WHITE)
				.putBoolean("date_font_weight_bold", true)
				.putBoolean("shadow", true)
				.putInt("shadow_color", Color.BLACK)
				.putInt("shadow_opacity", 2)
				.putInt("shadow_blur", 2)
				.putInt("shadow_direction", 4)
				.putInt("shadow_distance", 2)
				.apply();
				
				// updateUI, not updateAllWidgets, so the controls jump to the preset values as
				// well as the preview.
				updateUI();
			}
		});
		
		ImageView imageViewPreset02 = view.findViewById(R.id.imageViewPreset02);
		imageViewPreset02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The raw negative integers below are packed ARGB colors, stored exactly like the
				// Color constants and read back by updateColorSwatches.
				pref.edit()
				.putInt("face_fill", 1)
				.putInt("face_fill_texture", 4)
				.putBoolean("face_highlight", true)
				.putInt("face_highlight_color", Color.YELLOW)
				.putInt("face_highlight_opacity", 2)
				.putBoolean("face_shadow", true)
				.putInt("face_shadow_color", -8969694)
				.putInt("face_shadow_opacity", 3)
				.putInt("hands", 2)
				.putInt("hands_color", -52)
				.putInt("date_color", -52)
				.putBoolean("date_font_weight_bold", true)
				.putBoolean("shadow", true)
				.putInt("shadow_color", Color.BLACK)
				.putInt("shadow_opacity", 2)
				.putInt("shadow_blur", 2)
				.putInt("shadow_direction", 4)
				.putInt("shadow_distance", 2)
				.apply();
				
				updateUI();
			}
		});
		
		ImageView imageViewPreset03 = view.findViewById(R.id.imageViewPreset03);
		imageViewPreset03.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit()
				.putInt("face_fill", 1)
				.putInt("face_fill_texture", 9)
				.putBoolean("face_highlight", true)
				.putInt("face_highlight_color", Color.WHITE)
				.putInt("face_highlight_opacity", 1)
				.putBoolean("face_shadow", true)
				.putInt("face_shadow_color", -11189448)
				.putInt("face_shadow_opacity", 2)
				.putInt("hands", 4)
				.putInt("hands_color", -3407872)
				.putInt("date_color", Color.WHITE)
				.putBoolean("date_font_weight_bold", true)
				.putBoolean("shadow", true)
				.putInt("shadow_color", Color.BLACK)
				.putInt("shadow_opacity", 2)
				.putInt("shadow_blur", 2)
				.putInt("shadow_direction", 4)
				.putInt("shadow_distance", 2)
				.apply();
				
				updateUI();
			}
		});
		
		ImageView imageViewPreset04 = view.findViewById(R.id.imageViewPreset04);
		imageViewPreset04.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit()
				.putInt("face_fill", 1)
				.putInt("face_fill_texture", 15)
				.putBoolean("face_highlight", true)
				.putInt("face_highlight_color", -3679779)
				.putInt("face_highlight_opacity", 4)
				.putBoolean("face_shadow", true)
				.putInt("face_shadow_color", -13745849)
				.putInt("face_shadow_opacity", 2)
				.putInt("hands", 5)
				.putInt("hands_color", Color.WHITE)
				.putInt("date_color", Color.WHITE)
				.putBoolean("date_font_weight_bold", true)
				.putBoolean("shadow", true)
				.putInt("shadow_color", Color.BLACK)
				.putInt("shadow_opacity", 2)
				.putInt("shadow_blur", 2)
				.putInt("shadow_direction", 4)
				.putInt("shadow_distance", 2)
				.apply();
				
				updateUI();
			}
		});
		
		ImageView imageViewPreset05 = view.findViewById(R.id.imageViewPreset05);
		imageViewPreset05.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Random preset. Ranges follow the nextInt bounds: face_fill 0 or 1, texture 1 to
				// 15, hands 1 to 5, opacities, blur and distance 0 to 4, and direction 0 to 7. It
				// also writes face_fill_color, which the fixed presets leave alone.
				pref.edit()
				.putInt("face_fill", random.nextInt(2))
				.putInt("face_fill_color", randomColor())
				.putInt("face_fill_texture", random.nextInt(15) + 1)
				.putBoolean("face_highlight", random.nextBoolean())
				.putInt("face_highlight_color", randomColor())
				.putInt("face_highlight_opacity", random.nextInt(5))
				.putBoolean("face_shadow", random.nextBoolean())
				.putInt("face_shadow_color", randomColor())
				.putInt("face_shadow_opacity", random.nextInt(5))
				.putInt("hands", random.nextInt(5) + 1)
				.putInt("hands_color", randomColor())
				.putInt("date_color", randomColor())
				.putBoolean("date_font_weight_bold", random.nextBoolean())
				.putBoolean("shadow", random.nextBoolean())
				.putInt("shadow_color", randomColor())
				.putInt("shadow_opacity", random.nextInt(5))
				.putInt("shadow_blur", random.nextInt(5))
				.putInt("shadow_direction", random.nextInt(8))
				.putInt("shadow_distance", random.nextInt(5))
				.apply();
				
				updateUI();
			}
		});
		
		
		radioButtonFaceFillColor = view.findViewById(R.id.radioButtonFaceFillColor);
		radioButtonFaceFillColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Value 0 selects a flat color fill; updateUI treats any other value as a texture
				// fill.
				pref.edit().putInt("face_fill", 0).apply();
				updateAllWidgets();
				
				// Sets the same visibility updateUI would set for face_fill 0, so the screen
				// updates without a full updateUI pass.
				textViewFaceFillColor.setVisibility(View.VISIBLE);
				containerFaceFillTexture.setVisibility(View.GONE);
			}
		});
		
		radioButtonFaceFillTexture = view.findViewById(R.id.radioButtonFaceFillTexture);
		radioButtonFaceFillTexture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill", 1).apply();
				updateAllWidgets();
				
				containerFaceFillTexture.setVisibility(View.VISIBLE);
				textViewFaceFillColor.setVisibility(View.GONE);
			}
		});
		
		// Looked up after its listener is created, which works because the listener only
		// dereferences the field when a click happens, long after onCreateView returns.
		containerFaceFillTexture = view.findViewById(R.id.containerFaceFillTexture);
		
		ImageView imageViewFaceFillTexture01 = view.findViewById(R.id.imageViewFaceFillTexture01);
		imageViewFaceFillTexture01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Texture tiles write indices 1 to 15, the same range the random preset draws
				// from.
				pref.edit().putInt("face_fill_texture", 1).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture02 = view.findViewById(R.id.imageViewFaceFillTexture02);
		imageViewFaceFillTexture02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 2).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture03 = view.findViewById(R.id.imageViewFaceFillTexture03);
		imageViewFaceFillTexture03.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 3).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture04 = view.findViewById(R.id.imageViewFaceFillTexture04);
		imageViewFaceFillTexture04.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 4).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture05 = view.findViewById(R.id.imageViewFaceFillTexture05);
		imageViewFaceFillTexture05.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 5).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture06 = view.findViewById(R.id.imageViewFaceFillTexture06);
		imageViewFaceFillTexture06.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 6).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture07 = view.findViewById(R.id.imageViewFaceFillTexture07);
		imageViewFaceFillTexture07.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 7).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture08 = view.findViewById(R.id.imageViewFaceFillTexture08);
		imageViewFaceFillTexture08.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 8).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture09 = view.findViewById(R.id.imageViewFaceFillTexture09);
		imageViewFaceFillTexture09.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 9).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture10 = view.findViewById(R.id.imageViewFaceFillTexture10);
		imageViewFaceFillTexture10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 10).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture11 = view.findViewById(R.id.imageViewFaceFillTexture11);
		imageViewFaceFillTexture11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 11).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture12 = view.findViewById(R.id.imageViewFaceFillTexture12);
		imageViewFaceFillTexture12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 12).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture13 = view.findViewById(R.id.imageViewFaceFillTexture13);
		imageViewFaceFillTexture13.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 13).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture14 = view.findViewById(R.id.imageViewFaceFillTexture14);
		imageViewFaceFillTexture14.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 14).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewFaceFillTexture15 = view.findViewById(R.id.imageViewFaceFillTexture15);
		imageViewFaceFillTexture15.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("face_fill_texture", 15).apply();
				updateAllWidgets();
			}
		});
		
		textViewFaceFillColor = view.findViewById(R.id.textViewFaceFillColor);
		textViewFaceFillColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The key and default passed here must match the ones updateColorSwatches reads.
				popUpColorPicker("face_fill_color", Color.GRAY, R.string.clock_face_fill_color_picker);
			}
		});
		
		switchFaceHighlight = view.findViewById(R.id.switchFaceHighlight);
		switchFaceHighlight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Also fires when updateUI calls setChecked with a value that differs from the
            	// switch's current state; it then writes back the value just read and refreshes
            	// the preview again.
            	pref.edit().putBoolean("face_highlight", isChecked).apply();
            	updateAllWidgets();
            	
            	// Hides the highlight color and opacity controls while highlighting is off.
            	containerFaceHighlight.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
		
		containerFaceHighlight = view.findViewById(R.id.containerFaceHighlight);
		
		textViewFaceHighlightColor = view.findViewById(R.id.textViewFaceHighlightColor);
		textViewFaceHighlightColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popUpColorPicker("face_highlight_color", Color.WHITE, R.string.clock_face_highlight_color_picker);
			}
		});
		
		seekBarFaceHighlightOpacity = view.findViewById(R.id.seekBarFaceHighlightOpacity);
		seekBarFaceHighlightOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	// Skips the setProgress calls made by updateUI, which would otherwise write back
            	// values that were just read and trigger an extra widget refresh.
            	if (fromUser) {
            		pref.edit().putInt("face_highlight_opacity", progress).apply();
            		updateAllWidgets();
            	}
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		switchFaceShadow = view.findViewById(R.id.switchFaceShadow);
		switchFaceShadow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	pref.edit().putBoolean("face_shadow", isChecked).apply();
            	updateAllWidgets();
            	
            	containerFaceShadow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
		
		containerFaceShadow = view.findViewById(R.id.containerFaceShadow);
		
		textViewFaceShadowColor = view.findViewById(R.id.textViewFaceShadowColor);
		textViewFaceShadowColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popUpColorPicker("face_shadow_color", Color.BLACK, R.string.clock_face_shadow_color_picker);
			}
		});
		
		seekBarFaceShadowOpacity = view.findViewById(R.id.seekBarFaceShadowOpacity);
		seekBarFaceShadowOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if (fromUser) {
            		pref.edit().putInt("face_shadow_opacity", progress).apply();
            		updateAllWidgets();
            	}
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		
		
		ImageView imageViewHands01 = view.findViewById(R.id.imageViewHands01);
		imageViewHands01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hand styles are stored as indices 1 to 5, matching the five tiles and the random
				// preset's range.
				pref.edit().putInt("hands", 1).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewHands02 = view.findViewById(R.id.imageViewHands02);
		imageViewHands02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("hands", 2).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewHands03 = view.findViewById(R.id.imageViewHands03);
		imageViewHands03.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("hands", 3).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewHands04 = view.findViewById(R.id.imageViewHands04);
		imageViewHands04.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("hands", 4).apply();
				updateAllWidgets();
			}
		});
		
		ImageView imageViewHands05 = view.findViewById(R.id.imageViewHands05);
		imageViewHands05.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("hands", 5).apply();
				updateAllWidgets();
			}
		});
		
		textViewHandsColor = view.findViewById(R.id.textViewHandsColor);
		textViewHandsColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popUpColorPicker("hands_color", Color.WHITE, R.string.clock_hands_color_picker);
			}
		});
		
		
		
		switchDate = view.findViewById(R.id.switchDate);
		switchDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Stored under date_show, which updateUI reads with a default of true.
            	pref.edit().putBoolean("date_show", isChecked).apply();
            	updateAllWidgets();
            	
            	containerDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
		
		containerDate = view.findViewById(R.id.containerDate);
		
		textViewDateColor = view.findViewById(R.id.textViewDateColor);
		textViewDateColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popUpColorPicker("date_color", Color.WHITE, R.string.clock_date_color_picker);
			}
		});
		
		seekBarDateFormat = view.findViewById(R.id.seekBarDateFormat);
		seekBarDateFormat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if (fromUser) {
            		// Unlike the other seek bars, date format and font size are not touched by any
            		// preset, so only this control or the stored value sets them.
            		pref.edit().putInt("date_format", progress).apply();
            		updateAllWidgets();
            	}
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		seekBarDateFontSize = view.findViewById(R.id.seekBarDateFontSize);
		seekBarDateFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if (fromUser) {
            		pref.edit().putInt("date_font_size", progress).apply();
            		updateAllWidgets();
            	}
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		switchDateFontWeightBold = view.findViewById(R.id.switchDateFontWeightBold);
		switchDateFontWeightBold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Unlike the other switches, this one calls updateUI. During updateUI's own pass
            	// the onUpdateUI flag makes that call return at once; otherwise it re-syncs every
            	// control and then refreshes the widgets through updateUI's final step.
            	pref.edit().putBoolean("date_font_weight_bold", isChecked).apply();
            	updateUI();
            }
        });
		
		
		
		switchShadow = view.findViewById(R.id.switchShadow);
		switchShadow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	pref.edit().putBoolean("shadow", isChecked).apply();
            	updateAllWidgets();
            	
            	containerShadow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
		
		containerShadow = view.findViewById(R.id.containerShadow);
		
		textViewShadowColor = view.findViewById(R.id.textViewShadowColor);
		textViewShadowColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popUpColorPicker("shadow_color", Color.BLACK, R.string.clock_shadow_color_picker);
			}
		});
		
		seekBarShadowOpacity = view.findViewById(R.id.seekBarShadowOpacity);
		seekBarShadowOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if (fromUser) {
            		pref.edit().putInt("shadow_opacity", progress).apply();
            		updateAllWidgets();
            	}
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		seekBarShadowBlur = view.findViewById(R.id.seekBarShadowBlur);
		seekBarShadowBlur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if (fromUser) {
            		pref.edit().putInt("shadow_blur", progress).apply();
            		updateAllWidgets();
            	}
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		seekBarShadowDirection = view.findViewById(R.id.seekBarShadowDirection);
		seekBarShadowDirection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if (fromUser) {
            		pref.edit().putInt("shadow_direction", progress).apply();
            		updateAllWidgets();
            	}
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		seekBarShadowDistance = view.findViewById(R.id.seekBarShadowDistance);
		seekBarShadowDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if (fromUser) {
            		pref.edit().putInt("shadow_distance", progress).apply();
            		updateAllWidgets();
            	}
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		
		
		radioButtonTapNone = view.findViewById(R.id.radioButtonTapNone);
		radioButtonTapNone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// tap_action 0, 1 and 2 map to the None, App and Alarm radios in that order, and
				// updateUI checks the radios from the same numbers.
				pref.edit().putInt("tap_action", 0).apply();
				updateAllWidgets();
			}
		});
		
		radioButtonTapApp = view.findViewById(R.id.radioButtonTapApp);
		radioButtonTapApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("tap_action", 1).apply();
				updateAllWidgets();
			}
		});
		
		radioButtonTapAlarm = view.findViewById(R.id.radioButtonTapAlarm);
		radioButtonTapAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit().putInt("tap_action", 2).apply();
				updateAllWidgets();
				
				// Shown only when the Alarm action is picked, with a long duration.
				Toast.makeText(context, R.string.clock_tap_action_alarm_notification, Toast.LENGTH_LONG).show();
			}
		});
		// Before KitKat the Alarm option is hidden here, and updateUI rewrites a stored value of 2
		// to 0, so those devices never show that choice.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
			radioButtonTapAlarm.setVisibility(View.GONE);
		
		
		
		// Registers for fragmentClockUpdateSwatches callbacks; without a host activity no
		// callbacks arrive.
		if (activityMain != null)
			activityMain.setFragmentClockListener(this);
		
		// From here on updateUI is allowed to run; onViewCreated calls it right after this method
		// returns.
		inflatedUI = true;
		
		return view;
		}
	
	
	
	/**
	 * Refreshes the activity's preview first, then sets update_now to true in the shared store;
	 * apply writes asynchronously and returns at once.
	 */
	private void updateAllWidgets() {
		if (activityMain != null)
			activityMain.updateWidgetPreview();
		
		pref.edit().putBoolean("update_now", true).apply();
		}
	
	
	
	/**
	 * Rebuilds all six color swatches from stored colors. The defaults used here (gray for face
	 * fill, white for highlight, hands and date, black for both shadows) match those passed to
	 * popUpColorPicker.
	 */
	private void updateColorSwatches() {
		// A fresh drawable is loaded for each swatch before tinting, and each tint is set on that
		// drawable.
		Drawable faceFillDrawable = resources.getDrawable(R.drawable.color_swatch_face_fill);
		int faceFillColor = pref.getInt("face_fill_color", Color.GRAY);
		// MULTIPLY scales each channel of the drawable by the stored color, so a white pixel
		// becomes exactly that color; for example white times Color.GRAY gives gray.
		faceFillDrawable.setColorFilter(new PorterDuffColorFilter(faceFillColor, PorterDuff.Mode.MULTIPLY));
		// The third argument is the right-hand slot, so the swatch sits after the label text.
		textViewFaceFillColor.setCompoundDrawablesWithIntrinsicBounds(null, null, faceFillDrawable, null);
		
		Drawable faceHighlightDrawable = resources.getDrawable(R.drawable.color_swatch_face_highlight);
		int faceHighlightColor = pref.getInt("face_highlight_color", Color.WHITE);
		faceHighlightDrawable.setColorFilter(new PorterDuffColorFilter(faceHighlightColor, PorterDuff.Mode.MULTIPLY));
		textViewFaceHighlightColor.setCompoundDrawablesWithIntrinsicBounds(null, null, faceHighlightDrawable, null);
		
		Drawable faceShadowDrawable = resources.getDrawable(R.drawable.color_swatch_face_shadow);
		int faceShadowColor = pref.getInt("face_shadow_color", Color.BLACK);
		faceShadowDrawable.setColorFilter(new PorterDuffColorFilter(faceShadowColor, PorterDuff.Mode.MULTIPLY));
		textViewFaceShadowColor.setCompoundDrawablesWithIntrinsicBounds(null, null, faceShadowDrawable, null);
		
		Drawable handsDrawable = resources.getDrawable(R.drawable.color_swatch_hands);
		int handsColor = pref.getInt("hands_color", Color.WHITE);
		handsDrawable.setColorFilter(new PorterDuffColorFilter(handsColor, PorterDuff.Mode.MULTIPLY));
		textViewHandsColor.setCompoundDrawablesWithIntrinsicBounds(null, null, handsDrawable, null);
		
		Drawable dateDrawable = resources.getDrawable(R.drawable.color_swatch_date);
		int dateColor = pref.getInt("date_color", Color.WHITE);
		dateDrawable.setColorFilter(new PorterDuffColorFilter(dateColor, PorterDuff.Mode.MULTIPLY));
		textViewDateColor.setCompoundDrawablesWithIntrinsicBounds(null, null, dateDrawable, null);
		
		Drawable shadowDrawable = resources.getDrawable(R.drawable.color_swatch_shadow);
		int shadowColor = pref.getInt("shadow_color", Color.BLACK);
		shadowDrawable.setColorFilter(new PorterDuffColorFilter(shadowColor, PorterDuff.Mode.MULTIPLY));
		textViewShadowColor.setCompoundDrawablesWithIntrinsicBounds(null, null, shadowDrawable, null);
		}
	
	
	
	/**
	 * Copies every stored setting into the controls and their section visibility, using the same
	 * defaults the rest of the screen assumes, then redraws the swatches and refreshes the
	 * widgets.
	 */
	private void updateUI() {
		// Returns early before onAttach (no pref), before the views exist (inflatedUI false), or
		// when already running (onUpdateUI true).
		if (pref == null || !inflatedUI || onUpdateUI)
			return;
		
		// Must be set before any setChecked call below, since switch listeners can fire
		// synchronously and one of them calls updateUI.
		onUpdateUI = true;
		
		
		// With no stored value, a texture fill is assumed; only an explicit 0 selects color.
		int faceFill = pref.getInt("face_fill", 1);
		
		if (faceFill == 0) {
			// The radios are assumed to share a group, so checking one clears the other; their
			// click listeners do not run here.
			radioButtonFaceFillColor.setChecked(true);
			containerFaceFillTexture.setVisibility(View.GONE);
			textViewFaceFillColor.setVisibility(View.VISIBLE);
		} else {
			radioButtonFaceFillTexture.setChecked(true);
			containerFaceFillTexture.setVisibility(View.VISIBLE);
			textViewFaceFillColor.setVisibility(View.GONE);
		}
		
		boolean faceHighlightOn = pref.getBoolean("face_highlight", true);
		switchFaceHighlight.setChecked(faceHighlightOn);
		containerFaceHighlight.setVisibility(faceHighlightOn ? View.VISIBLE : View.GONE);
		// setProgress here reaches onProgressChanged with fromUser false, so nothing is written
		// back.
		seekBarFaceHighlightOpacity.setProgress(pref.getInt("face_highlight_opacity", 2));
		
		boolean faceShadowOn = pref.getBoolean("face_shadow", true);
		switchFaceShadow.setChecked(faceShadowOn);
		containerFaceShadow.setVisibility(faceShadowOn ? View.VISIBLE : View.GONE);
		seekBarFaceShadowOpacity.setProgress(pref.getInt("face_shadow_opacity", 2));
		
		boolean dateShown = pref.getBoolean("date_show", true);
		switchDate.setChecked(dateShown);
		containerDate.setVisibility(dateShown ? View.VISIBLE : View.GONE);
		seekBarDateFormat.setProgress(pref.getInt("date_format", 0));
		// Font size defaults to level 4 and date format to 0 when nothing has been stored yet.
		seekBarDateFontSize.setProgress(pref.getInt("date_font_size", 4));
		switchDateFontWeightBold.setChecked(pref.getBoolean("date_font_weight_bold", true));
		
		boolean shadowOn = pref.getBoolean("shadow", true);
		switchShadow.setChecked(shadowOn);
		containerShadow.setVisibility(shadowOn ? View.VISIBLE : View.GONE);
		seekBarShadowOpacity.setProgress(pref.getInt("shadow_opacity", 2));
		seekBarShadowBlur.setProgress(pref.getInt("shadow_blur", 2));
		seekBarShadowDirection.setProgress(pref.getInt("shadow_direction", 4));
		seekBarShadowDistance.setProgress(pref.getInt("shadow_distance", 2));
		
		// Defaults to 1, the App action.
		int tapAction = pref.getInt("tap_action", 1);
		// On pre-KitKat devices a stored 2 is replaced with 0 both on screen and in the store,
		// because the Alarm radio is hidden there.
		if (tapAction == 2 && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			tapAction = 0;
			pref.edit().putInt("tap_action", 0).apply();
		}
		// Each radio is set explicitly from the number, so a value outside 0 to 2 leaves all three
		// unchecked.
		radioButtonTapNone.setChecked(tapAction == 0);
		radioButtonTapApp.setChecked(tapAction == 1);
		radioButtonTapAlarm.setChecked(tapAction == 2);
		
		// Swatches are redrawn on every pass because presets can change any of the colors at once.
		updateColorSwatches();
		
		// Runs even on the first pass after view creation, so the preview always matches the
		// stored settings when the screen opens.
		updateAllWidgets();
		
		// Cleared last so that any listener call to updateUI made during the pass above is
		// ignored, not queued.
		onUpdateUI = false;
		}
	
	
	
	/**
	 * Hands the key, default color and label resource to the activity, which runs the picker; with
	 * no activity the tap does nothing.
	 */
	private void popUpColorPicker(String key, int defaultColor, int labelID) {
		if (activityMain != null)
			activityMain.getColorFromPopupColorPicker(key, defaultColor, labelID);
		}
	
	
	
	/**
	 * Each channel comes from nextInt(255), so it ranges 0 to 254, and Color.rgb sets alpha to
	 * fully opaque.
	 */
	private int randomColor() {
		return Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255));
		}
	
	
	
	/**
	 * Called by ActivityMain through the listener registered in onCreateView; it only redraws the
	 * swatches, leaving the other controls as they are.
	 */
	@Override
	public void fragmentClockUpdateSwatches() {
		updateColorSwatches();
		}
	
	}



/*
Color Styles:
 "face_fill" 0=color, 1=texture
 "face_fill_color" -> to pick; default gray
 "face_fill_texture" from list of asset textures

 "face_highlight" on/off; default on
 "face_highlight_color" -> to pick; default white
 "face_highlight_opacity" 0-4

 "face_shadow" on/off; default on
 "face_shadow_color" -> to pick; default black
 "face_shadow_opacity" 0-4

 "hands" from list of assets
 "hands_color" -> to pick; default white

 "date_show" on/off; default on
 "date_color" -> to pick; default white

 "shadow" on/off; default on
 "shadow_color" -> to pick; default black
 "shadow_opacity" 0-4
 "shadow_blur" 0-4
 "shadow_direction" 0-7
 "shadow_distance" 0-4

 */
