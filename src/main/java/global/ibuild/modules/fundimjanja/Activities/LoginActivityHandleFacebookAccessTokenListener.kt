/*
 * Completion listener for a Firebase sign-in made with a Facebook token. Progress is hidden
 * whatever the outcome. On success, the Firebase user is stored on the activity, and
 * checkIfIbuildUserExists runs with that user's email. On failure, it asks getFacebookData for the
 * token's email and hands it, with the task's exception, to handleAuthError. It also logs the
 * failure and shows an existing-account toast.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.util.Log
import android.widget.Toast
import com.facebook.AccessToken
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import global.ibuild.modules.shared_files.Utils

internal class LoginActivityHandleFacebookAccessTokenListener (private val activity: LoginActivity,
                                                               private val token: AccessToken): OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        activity.hideProgress()
        if (task.isSuccessful()) {
            // Sign in success, update UI with the signed-in user's information
            Log.d(activity.TAG, "signInWithCredential:success")
            val user = activity.auth.getCurrentUser()
            activity.currentUser = user
            // If there is no current user, a null email is passed to Utils.urlVal.
            activity.checkIfIbuildUserExists("email_address", Utils.urlVal(user?.getEmail()))
        } else {
            // If sign in fails, display a message to the user.
            activity.getFacebookData(token) { email: String, _: String ->
                activity.handleAuthError(
                    task.getException(),
                    email
                )
            }
            // The log and toast run on every failure, whatever the exception was.
            Log.w(activity.TAG, "signInWithCredential:failure", task.getException())
            Toast.makeText(activity.baseContext, "An account already exists with the same " +
                    "email address but different sign-in credentials",
                Toast.LENGTH_SHORT).show()
        }
    }
}
