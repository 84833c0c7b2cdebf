// Shrunk name of com.bumptech.glide.load.resource.bitmap.FitCenter.
package d1;

import com.bumptech.glide.load.resource.bitmap.FitCenter;

public class r_2 extends FitCenter {
}
