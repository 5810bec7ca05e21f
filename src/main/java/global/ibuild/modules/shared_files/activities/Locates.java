/*
 * Contract for activities that expose a location client, record the last location and request
 * permissions.
 */
package global.ibuild.modules.shared_files.activities;

import com.google.android.gms.location.FusedLocationProviderClient;

import java.util.Map;

public interface Locates {
	FusedLocationProviderClient locator();
	void recordLastLocation(Map<String, String> postParam);
	void checkPermissions();
}
