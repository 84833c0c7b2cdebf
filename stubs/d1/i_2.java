// Shrunk name of com.bumptech.glide.load.resource.bitmap.CenterCrop.
package d1;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;

public class i_2 extends CenterCrop {
}
