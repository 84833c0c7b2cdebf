/*
 * Adapts a two-argument function into an OnApplyWindowInsetsListener. Each insets callback passes
 * the view and insets to the stored function's invoke, and the result is cast back to
 * WindowInsetsCompat.
 */
package ru.alneria.sdk.map;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import da.p_2;

final class MapViewKt$sam$androidx_core_view_OnApplyWindowInsetsListener$0 implements OnApplyWindowInsetsListener {

    private final p_2 function;

    MapViewKt$sam$androidx_core_view_OnApplyWindowInsetsListener$0(p_2 function) {
        this.function = function;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return (WindowInsetsCompat) function.invoke(view, insets);
    }
}
