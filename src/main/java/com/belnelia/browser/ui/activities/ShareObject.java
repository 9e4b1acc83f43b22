/*
 * Plain holder for the title, description, image and URL being shared.
 */
package com.belnelia.browser.ui.activities;

import android.graphics.Bitmap;

public class ShareObject {
  public String title;
  public String desc;
  public String imageurl;
  public Bitmap image;
  public String url;
}
