/*
 * Data holder for one stored session; status starts at 5, the value sessionForPath gives folders
 * with under 15 frames.
 */
package com.pridalia.vto.model;

import java.util.Date;

public class VTOSession {
      public String folderPath;
      public String sessionId;
      public int status = 5;
      public Date creationDate;
      public boolean movieUp = false;
      public boolean scaleReadyForUpload = false;

    private static final String TAG = VTOSession.class.getSimpleName();
}
