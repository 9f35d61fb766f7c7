/*
 * Builds the app's custom views from attribute sets inside the launched activity and checks what
 * they do. AspectRatioImageView derives one side from the other or fits the image inside both,
 * optionally capped by a named ancestor's size. TintableImageView applies a state-dependent tint
 * filter. SlidingPanel reads its duration and fade animation. The playlist list drops its adapter
 * when the activity is destroyed. A last test checks that Glide decodes bitmaps as ARGB_8888. Each
 * test gets a freshly launched activity from setUp.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/** The app's custom views inflated from their attributes in the screen's theme, and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
   private ActivityController<Audio429183> controller;
   private Activity activity;

   @Before
   public void launch() {
      this.controller = new AppHost().launch();
      this.activity = this.controller.get();
   }

   /** Builds a view's attribute set: pairs of attr id and value. */
   private static AttributeSet attrs(Object... pairs) {
      AttributeSetBuilder builder = Robolectric.buildAttributeSet();
      // The pairs alternate an Integer attr id and a String value. An odd count or a wrong type
      // throws.
      for(int i = 0; i < pairs.length; i += 2) {
         builder.addAttribute((Integer)pairs[i], (String)pairs[i + 1]);
      }
      return builder.build();
   }

   /** An AspectRatioImageView showing a 200x100 image, measured in the given specs. */
   private AspectRatioImageView measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
      GradientDrawable image = new GradientDrawable();
      // The drawable's intrinsic size becomes 200x100, so every derived size keeps a 2:1 ratio.
      image.setSize(200, 100);
      view.setImageDrawable(image);
      view.measure(widthSpec, heightSpec);
      return view;
   }

   private static String size(View view) {
      return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
   }

   @Test
   public void aspectRatioImageViewSizesOneSideFromTheOtherOrFitsInside() {
      // w300 fixes the width at 300, h300 allows a height of up to 300, and any allows up to 900
      // on either side.
      int w300 = makeMeasureSpec(300, EXACTLY), h300 = makeMeasureSpec(300, AT_MOST), any = makeMeasureSpec(900, AT_MOST);
      assertEquals("300x150", size(measure(new AspectRatioImageView(this.activity, attrs(R.attr.aspectRatioSource, "width")), w300, any)));
      // The height source with an exact 300 gives a width of 600, which fits within 900.
      assertEquals("600x300", size(measure(new AspectRatioImageView(this.activity, attrs(R.attr.aspectRatioSource, "height")), any, makeMeasureSpec(300, EXACTLY))));
      // With both flags, the image is fitted inside 300x300: 300 wide limits it to 300x150.
      assertEquals("300x150", size(measure(new AspectRatioImageView(this.activity, attrs(R.attr.aspectRatioSource, "width|height")), w300, h300)));
      // Padding is added around the derived side: 280 wide inside 20 of padding gives 140 + 10.
      AspectRatioImageView padded = new AspectRatioImageView(this.activity, attrs(R.attr.aspectRatioSource, "width"));
      padded.setPadding(10, 5, 10, 5);
      assertEquals("300x150", size(measure(padded, w300, any)));
      // No flag: the ImageView's own measuring.
      assertEquals("200x100", size(measure(new AspectRatioImageView(this.activity, attrs()), any, any)));
   }

   @Test
   public void aspectRatioImageViewCapsTheSpaceToAFractionOfTheNamedAncestor() {
      FrameLayout ancestor = new FrameLayout(this.activity);
      // This id matches the parentViewId the capped views name.
      ancestor.setId(R.id.contentAdLayout);
      // A positive layout width is taken as is; a match-parent height by the ancestor's measured 120.
      ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
      // Measuring gives the ancestor its measured height of 120, which the match-parent height
      // resolves to.
      ancestor.measure(makeMeasureSpec(999, EXACTLY), makeMeasureSpec(120, EXACTLY));
      LinearLayout between = new LinearLayout(this.activity);
      ancestor.addView(between);
      AspectRatioImageView capped = new AspectRatioImageView(this.activity, attrs(R.attr.aspectRatioSource, "width|height",
            R.attr.parentViewId, "@id/contentAdLayout", R.attr.widthRatio, "0.5", R.attr.heightRatio, "0.5"));
      between.addView(capped);
      // 400 * 0.5 = 200 wide, 120 * 0.5 = 60 high: the 200x100 image fits at 120x60.
      assertEquals("120x60", size(measure(capped, makeMeasureSpec(300, EXACTLY), makeMeasureSpec(300, AT_MOST))));
      // Ratios of 1.0 leave the space alone; a cap larger than the space never enlarges it.
      AspectRatioImageView whole = new AspectRatioImageView(this.activity, attrs(R.attr.aspectRatioSource, "width",
            R.attr.parentViewId, "@id/contentAdLayout"));
      between.addView(whole);
      assertEquals("300x150", size(measure(whole, makeMeasureSpec(300, EXACTLY), makeMeasureSpec(900, AT_MOST))));
      AspectRatioImageView wide = new AspectRatioImageView(this.activity, attrs(R.attr.aspectRatioSource, "width",
            R.attr.parentViewId, "@id/contentAdLayout", R.attr.widthRatio, "2"));
      between.addView(wide);
      // A width ratio of 2 caps at 800, which is more than the 300 available, so nothing changes.
      assertEquals("300x150", size(measure(wide, makeMeasureSpec(300, EXACTLY), makeMeasureSpec(900, AT_MOST))));
      // An id no ancestor has: the walk ends at the window's root and leaves the space alone.
      AspectRatioImageView unmatched = new AspectRatioImageView(this.activity, attrs(R.attr.aspectRatioSource, "width",
            R.attr.parentViewId, "@id/toolbar", R.attr.widthRatio, "0.5"));
      ((ViewGroup)this.activity.findViewById(android.R.id.content)).addView(unmatched);
      // The toolbar is not an ancestor of this view, which sits under the content view.
      assertEquals("300x150", size(measure(unmatched, makeMeasureSpec(300, EXACTLY), makeMeasureSpec(900, AT_MOST))));
   }

   @Test
   public void tintableImageViewTintsForItsStateAndClears() {
      TintableImageView plain = new TintableImageView(this.activity, attrs(R.attr.imageTint, "#ff0000"));
      // "#ff0000" parses to the opaque 0xffff0000, applied with SRC_IN.
      assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), plain.getColorFilter());
      plain.setImageTint(null, PorterDuff.Mode.SRC_IN);
      assertNull(plain.getColorFilter());

      // This colour resource is a state list, so the filter colour follows the view's enabled
      // state.
      TintableImageView stateful = new TintableImageView(this.activity, attrs(R.attr.imageTint, "@color/abc_primary_text_material_dark"));
      int enabled = this.activity.getResources().getColor(R.color.primary_text_default_material_dark);
      int disabled = this.activity.getResources().getColor(R.color.primary_text_disabled_material_dark);
      assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
      stateful.setEnabled(false);
      // Disabling the view updates the filter to the list's disabled colour.
      assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());

      // No tint, or one that names no colour (the NotFoundException is swallowed): no filter.
      assertNull(new TintableImageView(this.activity, attrs()).getColorFilter());
      assertNull(new TintableImageView(this.activity, attrs(R.attr.imageTint, "@string/app_name")).getColorFilter());
   }

   @Test
   public void slidingPanelReadsItsDurationAndLoadsTheFade() throws Exception {
      SlidingPanel timed = new SlidingPanel(this.activity, attrs(R.attr.duration, "450"));
      SlidingPanel plain = new SlidingPanel(this.activity, attrs());
      // Private fields are read by reflection. Without the attribute the duration is 300.
      assertEquals(450, field(timed, "duration"));
      assertEquals(300, field(plain, "duration"));
      Animation fade = (Animation)field(plain, "fadeAnimation");
      assertEquals(AlphaAnimation.class, fade.getClass());
      assertEquals(300, fade.getDuration());
   }

   private static Object field(Object target, String name) throws ReflectiveOperationException {
      // getDeclaredField looks only at the object's own class, so an inherited field throws
      // NoSuchFieldException.
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
   }

   @Test
   public void playlistListDropsItsAdapterWhenTheWindowGoesAway() {
      RecyclerView list = this.activity.findViewById(R.id.recycler);
      // The layout inflates the recycler as DetachingRecyclerView.
      assertEquals(DetachingRecyclerView.class, list.getClass());
      assertNotNull(list.getAdapter());
      this.controller.pause().stop().destroy();
      // Idling the main looper runs the work posted during teardown before the adapter is checked.
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(list.getAdapter());
   }

   @Test
   public void glideFindsTheModuleAndDecodesArgb8888() throws Exception {
      // An opaque image: Glide's own default (PREFER_RGB_565) would decode it as RGB_565.
      File jpeg = new File(this.activity.getCacheDir(), "opaque.jpg");
      try(FileOutputStream out = new FileOutputStream(jpeg)) {
         // An 8x8 bitmap saved as JPEG, which stores no alpha channel.
         Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      AtomicReference<Bitmap> decoded = new AtomicReference<>();
      // Glide.get builds the Glide singleton, which is where the module is found.
      Glide.get(this.activity);
      Glide.with(this.activity.getApplicationContext()).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
         @Override
         public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
            decoded.set(bitmap);
         }
      });
      // Decoding runs off the main thread and the result is posted to the main looper, so the loop
      // waits up to 200 rounds of 10 ms and idles the looper. If nothing arrives, the next line
      // throws NullPointerException.
      for(int i = 0; i < 200 && decoded.get() == null; i++) {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertEquals(Bitmap.Config.ARGB_8888, decoded.get().getConfig());
   }
}
