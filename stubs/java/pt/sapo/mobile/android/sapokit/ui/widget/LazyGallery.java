// Stand-in for the SAPO kit's LazyGallery: a plain android.widget.Gallery (MyLazyGallery adds the delayed
// selection on top). It must not declare its own OnItemSelectedListener type.
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class LazyGallery extends Gallery {

    public LazyGallery(Context context) {
        super(context);
    }

    public LazyGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LazyGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
