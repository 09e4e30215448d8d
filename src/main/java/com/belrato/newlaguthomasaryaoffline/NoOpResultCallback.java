/*
 * Used by AudioCacheService when it deletes a cache file merged into the current map, where the
 * delete outcome is not acted on.
 */
package com.belrato.newlaguthomasaryaoffline;

/**
 * A {@link FileDeleteTask.ResultCallback} which ignores the result.
 */
final class NoOpResultCallback implements FileDeleteTask.ResultCallback {

  final AudioCacheService mService;
  final String mPath;

  NoOpResultCallback(AudioCacheService service, String path) {
    mService = service;
    mPath = path;
  }

  @Override
  public void onResult(boolean success) {
  }
}
