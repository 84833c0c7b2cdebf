package crewicons;

import android.graphics.drawable.Drawable;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * The app's own pictures of crew types, for types without a picture of their own.
 */
public final class Crew {
    private Crew() {
    }

    /** The car picture of the type's icon type. */
    public static Drawable getDefaultIcon(CrewType crewType) {
        return BitmapUtils.getDrawable(CrewType.getIconResource(crewType.getIconType()));
    }
}
