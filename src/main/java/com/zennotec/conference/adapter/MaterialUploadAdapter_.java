package com.zennotec.conference.adapter;

import android.content.Context;

import com.zennotec.moudle.material.Material;

import org.androidannotations.api.UiThreadExecutor;

/**
 * Each getInstance_ call builds a new adapter; context comes from the given context, and rebind
 * replaces it.
 */
public final class MaterialUploadAdapter_ extends MaterialUploadAdapter {
  private Context context_;

  private MaterialUploadAdapter_(Context context) {
    context_ = context;
    init_();
  }

  public static MaterialUploadAdapter_ getInstance_(Context context) {
    return new MaterialUploadAdapter_(context);
  }

  /**
   * The form AndroidAnnotations 4.8 calls from a fragment's @Bean field.
   */
  public static MaterialUploadAdapter_ getInstance_(Context context, Object rootFragment) {
    return getInstance_(context);
  }

  private void init_() {
    context = context_;
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  @Override
  protected void delItem(final Material material) {
    // Tagged "deleteing", so UiThreadExecutor.cancelAll("deleteing") drops pending delayed
    // deletes.
    UiThreadExecutor.runTask("deleteing", new Runnable() {
      @Override
      public void run() {
        MaterialUploadAdapter_.super.delItem(material);
      }
    }, 10000L);
  }
}
