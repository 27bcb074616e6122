// Stand-in for Universal Image Loader, a modified copy that no published version matches (the app's own fork):
// NONE decodes at full size; IN_SAMPLE_POWER_OF_2 (the default) halves the image until it fits the
// configuration's memoryCacheExtraOptions size.
package com.nostra13.universalimageloader.core.assist;

public enum ImageScaleType { NONE, IN_SAMPLE_POWER_OF_2 }
