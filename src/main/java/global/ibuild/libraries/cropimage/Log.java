/*
 * Sends error messages, with or without a throwable, to Utils.LogE, always tagged with this
 * class's simple name.
 */
package global.ibuild.libraries.cropimage;

import global.ibuild.modules.shared_files.Utils;

class Log {
	
	private static String TAG = Log.class.getSimpleName();
	
	public static void e(String msg) {

		Utils.LogE(TAG,msg);
	}


	public static void e(String msg, Throwable e) {

		Utils.LogE(TAG,msg,e);
	}

}
