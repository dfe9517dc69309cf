/*
 * Opens the store page named by the Market118469_sublink string resource, picking Amazon, an
 * alternate store or Google Play by device; each branch hands StoreLinks.openLink a primary and a
 * second URI.
 */
package com.norridex.media.gus.azmi;

import android.content.Context;
import android.widget.Toast;

public class Market118469 {
    public void runIntent(Context context) {
        String link =   context.getApplicationContext().getResources().getString(R.string.Market118469_sublink);
        if (StoreLinks.isAmazonDevice()) {
            String pkg = StoreLinks.extractPackageName(link);
            // An empty package name can't form an Amazon link, so the user gets a toast instead.
            if (pkg.length() > 0) {
                StoreLinks.openLink(context, "amzn://apps/" + pkg, "http://www.amazon.com/gp/mas/dl/" + pkg);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLinks.hasAlternateStore()) {
            String storeLink = StoreLinks.getAlternateStoreLink(context, link);
            // A null or empty alternate link is ignored and nothing opens.
            if (storeLink != null && !storeLink.equals("")) {
                // The same link fills both arguments, so there is no separate fallback URI.
                StoreLinks.openLink(context, storeLink, storeLink);
            }
        } else {
            // Market link, with a web fallback
            StoreLinks.openLink(    context,
                    "market://" + link,
                    (link.startsWith("details?") || (link.startsWith("developer?"))) ? "http://play.google.com/store/apps/" + link
                            : "http://play.google.com/store/" + link );
        }
    }
}
