/*
 * Declares injection of dependencies into one media source item.
 */
package app.di2;

import media.MediaSourceItem;

public interface MediaSourceInjector {
  void inject(MediaSourceItem mediaSource);
}
