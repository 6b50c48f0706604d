/*
 * Picks and applies a home-screen background and keeps a no-internet bar in step with
 * connectivity. The bar is refreshed from NetworkChangeReceiver.isNoInternet() on resume and
 * whenever an OnNoInternetEvent arrives while the fragment is started. doOnChangeHomeCover reads
 * the stored background setting and takes one of three paths: a blurred last book cover, a custom
 * image, or a color or gradient layer. Both image paths download the bitmap on a new thread and
 * hand it to Glide on the main looper. Every step catches and logs its own exceptions, so a
 * missing view never reaches the caller.
 */
package com.nortazo.orange.ui.common;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.BackgroundImageType;
import com.nortazo.orange.model.BackgroundSetting;
import com.nortazo.orange.model.BackgroundSettingDefaultHolder;
import com.nortazo.orange.model.BackgroundType;
import com.nortazo.orange.model.event.OnNoInternetEvent;
import com.nortazo.orange.receiver.network.NetworkChangeReceiver;
import com.nortazo.orange.receiver.network.NoInternetBarUtils;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ThemeService;
import com.nortazo.orange.utils.BitmapUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base for book screens that share a noInternetBar view and the layoutBackground,
 * imgCoverHighlight and layoutBackgroundDarkOverlay views; the two setters tune the image paths.
 */
public class NoInternetFragment extends BaseBookFragment {
	
	/**
	 * Second argument of BlurTransformation; the blur radius is fixed at 25 in both image paths.
	 */
	private int blurTransformationSampling = 1;
	/**
	 * Used as is by View.setAlpha for the book-cover path, unlike the custom image, whose alpha is
	 * stored as a percent.
	 */
	private float bookCoverAlpha = 0.4f;
	
	public NoInternetFragment() {
		super();
	}
	
	public void setBlurTransformationSampling(int blurTransformationSampling) {
		this.blurTransformationSampling = blurTransformationSampling;
	}

	public void setBookCoverAlpha(float bookCoverAlpha) {
		this.bookCoverAlpha = bookCoverAlpha;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-checks on every resume, since connectivity may have changed while the fragment was
		// not listening for events.
		checkInternet(false);
	}
	
	/**
	 * Delivered on the main thread, where the bar's view may be changed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnNoInternetEvent message) {
    	checkInternet(false);
    }

	/**
	 * isAuto goes straight to NoInternetBarUtils. Before the view exists getView() is null, and
	 * the NullPointerException is logged instead of thrown.
	 */
	protected void checkInternet(boolean isAuto) {
		try {
			NoInternetBarUtils.toggleNoInternetBar(getContext(), getView().findViewById(R.id.noInternetBar), NetworkChangeReceiver.isNoInternet(), isAuto);
		}catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}
	
	@Override
    public  void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }
    
    /**
     * Uses the default setting unless "SETTING_BACKGROUND" is stored, in which case its JSON
     * replaces it. With type image, book_cover takes the cover path and any other image type takes
     * the custom path. Every other type falls through to the color path.
     */
    protected void doOnChangeHomeCover() {
		try {
			BackgroundSetting backgroundSetting = BackgroundSettingDefaultHolder.getDefault();
			final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
			if(stateRepository.isExists("SETTING_BACKGROUND")) {
				// Anonymous subclass so the generic type survives erasure for the JSON parser.
				TypeToken<BackgroundSetting> typeToken = new TypeToken<BackgroundSetting>() {};
				backgroundSetting = JsonUtils.jsonToObject(stateRepository.getValueById("SETTING_BACKGROUND"), typeToken);
			}
			if(BackgroundType.image == backgroundSetting.getBackgroundType()) {
				if(BackgroundImageType.book_cover == backgroundSetting.getBackgroundImageType()) {
					doAutoChangeHomeCover();
					return;
				}else {
					doChangeBackgroundCustomImage(backgroundSetting);
					return;
				}
			}
			doChangeBackgroundColor(backgroundSetting);
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage());
		}
	}
    
    private void doChangeBackgroundColor(BackgroundSetting backgroundSetting) {
    	try {
    		LinearLayout linearLayout = getView().findViewById(R.id.layoutBackground);
    		// random_color replaces the stored colors with the defaults before they are drawn.
    		if(BackgroundImageType.random_color == backgroundSetting.getBackgroundImageType()) {
    			BackgroundSettingDefaultHolder.fillColorsFromDefault(backgroundSetting);
    		}
    		if(backgroundSetting.isColorGradient()) {
    			// All four colors blend from top left to bottom right.
    			int[] colors = new int[]{backgroundSetting.getColor1(), backgroundSetting.getColor2(), backgroundSetting.getColor3(), backgroundSetting.getColor4()};
    			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
    	        float[] radius = new float[8];
    	        for (int i = 0; i < radius.length; i++) {
    	            radius[i] = 30;
    	        }
    	        // setCornerRadius on the next line replaces these per-corner radii, so the
    	        // drawable ends with square corners.
    	        gd.setCornerRadii(radius);
    	        gd.setCornerRadius(0.0f);
    	        linearLayout.setBackground(gd);
    		}else {
    			// Passing color1 twice gives a gradient with no visible change, that is, a solid
    			// fill.
    			int[] colors = new int[]{backgroundSetting.getColor1(), backgroundSetting.getColor1()};
    			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
    			linearLayout.setBackground(gd);
    		}
	        // colorAlpha is a percent: 60 becomes 0.6f. The float cast is needed, because 60 / 100
	        // in int math is 0.
	        linearLayout.setAlpha((float) backgroundSetting.getColorAlpha() / 100);
	        linearLayout.setVisibility(View.VISIBLE);
	        try {
	        	// The color layer and the cover image are shown one at a time. Each lookup has its
	        	// own try, so a missing view does not stop the rest.
	        	ImageView imageView = getView().findViewById(R.id.imgCoverHighlight);
	        	imageView.setVisibility(View.GONE);
	        } catch (Exception e) {
				Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
			}
	        try {
		        View view = getView().findViewById(R.id.layoutBackgroundDarkOverlay);
		        if(ThemeService.getInstance().getNightMode()) {
		        	view.setVisibility(View.VISIBLE);
		        }else {
		        	view.setVisibility(View.GONE);
		        }
	        } catch (Exception e) {
				Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
			}
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage());
		}
	}
    
	/**
	 * Shows the image view at customImageAlpha / 100 and hides the color layer before the
	 * download, so until the bitmap arrives the view keeps whatever it showed before. If the URL
	 * yields null, nothing more happens.
	 */
	private void doChangeBackgroundCustomImage(final BackgroundSetting setting) {
		try {
			final ImageView imageView = getView().findViewById(R.id.imgCoverHighlight);
			imageView.setVisibility(View.VISIBLE);
			imageView.setAlpha((float) setting.getCustomImageAlpha() / 100);
			try {
				LinearLayout linearLayout = getView().findViewById(R.id.layoutBackground);
				linearLayout.setVisibility(View.GONE);
	        } catch (Exception e) {
				Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
			}
			// The download runs off the main thread because it may block on the network.
			new Thread(new Runnable() {
		        public void run() {
		        	try {
		        		final Bitmap bitmap = BitmapUtils.getBitmapFromUrl(setting.getImageUri());
			            if(bitmap != null) {
			            	// Glide's into() has to be called on the main thread, so the result is
			            	// posted to the main looper.
			            	Handler mainHandler = new Handler(Looper.getMainLooper());
			            	mainHandler.post(() -> {
					        	try {
					        		if(setting.isCustomImageBlur()) {
					        			// getView() is null once the view is gone, and the
					        			// resulting exception is logged at the catch below.
					        			Glide.with(getView().getContext().getApplicationContext())
					    				.load(bitmap)
					    				.transform(new BlurTransformation(25, blurTransformationSampling))
					    				.apply(GlideConst.defaultRequestOptions())
					    				.error(R.drawable.default_image)
					    				.fallback(R.drawable.default_image)
					    				.into(imageView);
					        		}else {
					        			Glide.with(getView().getContext().getApplicationContext())
					    				.load(bitmap)
					    				.apply(GlideConst.defaultRequestOptions())
					    				.error(R.drawable.default_image)
					    				.fallback(R.drawable.default_image)
					    				.into(imageView);
					        		}
					        	} catch (Exception e) {
								    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
					            }
			            	});
			            }
		        	 }catch (Exception e) {
		        		Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		        	 }
		        }
			}).start();
	        
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Loads the URL stored under "LAST_COVER_IMAGE_URL" and always blurs it. With no stored URL
	 * the image view is still made visible, but no load starts.
	 */
	private void doAutoChangeHomeCover() {
		try {
			final ImageView imageView = getView().findViewById(R.id.imgCoverHighlight);
			imageView.setVisibility(View.VISIBLE);
			imageView.setAlpha(bookCoverAlpha);
			try {
				LinearLayout linearLayout = getView().findViewById(R.id.layoutBackground);
				linearLayout.setVisibility(View.GONE);
	        } catch (Exception e) {
				Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
			}
			String url = null;
			final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
			if(stateRepository.isExists("LAST_COVER_IMAGE_URL")) {
				url = stateRepository.getValueById("LAST_COVER_IMAGE_URL");
			}
			if(url != null) {
				// The anonymous Runnable needs a final copy, because url is assigned twice.
				final String cover = url;
				new Thread(new Runnable() {
			        public void run() {
			        	try {
			        		final Bitmap bitmap = BitmapUtils.getBitmapFromUrl(cover);
				            if(bitmap != null) {
				            	Handler mainHandler = new Handler(Looper.getMainLooper());
				            	mainHandler.post(() -> {
						        	try {
						        		Glide.with(getView().getContext().getApplicationContext())
					    				.load(bitmap)
					    				.transform(new BlurTransformation(25, blurTransformationSampling))
					    				.apply(GlideConst.defaultRequestOptions())
					    				.error(R.drawable.default_image)
					    				.fallback(R.drawable.default_image)
					    				.into(imageView);
						        	} catch (Exception e) {
									    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
						            }
				            	});
				            }
			        	 }catch (Exception e) {
			        		Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
			        	 }
			        }
				}).start();
			}
	        
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage());
		}
	}
	
}
