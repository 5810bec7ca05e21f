// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): an entry of
// the adapter's image cache; the adapter only declares the map, so it has no members.
package com.freshchat.consumer.sdk.image;

public class ImageCacheEntry {
}
