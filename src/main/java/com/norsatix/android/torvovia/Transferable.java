/*
 * Declares a cancellable transfer that reports to a listener, fetches thumbnails and checks file
 * hashes.
 */
package com.norsatix.android.torvovia;

import java.io.File;

public interface Transferable {

  boolean transfer( ImageLoadListener listener );
  
  boolean downloadThumbnail( File thumbnail  );

  boolean isVerifiedHashMatch( File full_image  );
  
  void cancel();
  
  boolean isRunning();

}
