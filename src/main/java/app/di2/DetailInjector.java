package app.di2;

import details.DetailView;

/**
 * Fills the injectable members of the given DetailView.
 */
public interface DetailInjector {

    void inject(DetailView detail);

}
