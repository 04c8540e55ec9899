package com.pelrizo.facebook;

import android.app.Activity;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * Static wrappers over the Facebook SDK ShareDialog for link content.
 */
public class ALFacebookShareLinkDialog {

  /**
   * Determines if it is possible to show the share dialog for ShareLinks.
   *
   * @return true if the dialog can be shown
   */
  public static boolean canShow() {
    return ShareDialog.canShow(ShareLinkContent.class);
  }


  /**
   * Call canShow first. Opens the dialog from the given activity with contentUrl and quote.
   */
  public static void show(Activity activity, Uri contentUrl, String quote) {
    ShareDialog.show(
            activity,
            new ShareLinkContent.Builder()
                    .setContentUrl(contentUrl)
                    .setQuote(quote)
                    .build());
  }

}
