package com.norridex.media.gus.azmi;

import android.view.ContextMenu;

/**
 * The offline cache's entries in a track's context menu on the audio screens: groups 11 to 19 of
 * their onContextItemSelected, the item id being the track's index. They show while caching is
 * allowed, for tracks the cache can download: download (and play) while the track is not in the
 * cache, cancel while it downloads, and for a downloaded track play or resume, pause, stop as the
 * player stands, rewind and delete.
 */
final class CacheMenu {
    private CacheMenu() {
    }

    static void addItems(ContextMenu menu, int index, AudioItem item, AudioCacheService cache, AudioService player, Playlist playlist) {
        if (!CacheSettings.isCachingEnabled() || item == null || !item.isCacheable()) {
            return;
        }
        CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        if (cached.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        } else if (!cached.downloaded) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        } else {
            boolean current = player != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(index);
            if (current && player.isPlaying()) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
            } else if (current && player.isPaused()) {
                menu.add(15, index, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, index, 0, R.string.audio_context_menu_play_download);
            }
            if (current && (player.isPlaying() || player.isPaused())) {
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
