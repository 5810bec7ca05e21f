/*
 * Collects a phone number behind a country picker and hands it to the hosting activity, tagged
 * with the sign-in button that was tapped. onViewCreated wires the views, and picking a country,
 * or restoring the last one from the session, fills the dial code, saves it to shared preferences
 * and enables the phone field. Each sign-in path joins the country-code field and the phone field
 * and runs the result through formattedPhone, which sets a field error and returns null to stop
 * the callback. settings must be assigned before onCountryPicked runs, because that method writes
 * to it. onActivityResult reads extras into ibuild_data and stores the token and email in
 * preferences.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.facebook.login.widget.LoginButton
import com.google.android.gms.common.SignInButton
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.listeners.OnCountryPickerListener
import com.nostra13.universalimageloader.core.ImageLoader

import global.ibuild.R
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.onData
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDButton
import global.ibuild.modules.shared_files.iBUILDEditText
import global.ibuild.modules.support_modules.helpers.SessionManager

class SignInFragment : Fragment() {

    /**
     * onActivityResult reads extras only when a result arrives with this request code and
     * RESULT_OK.
     */
    val REQUEST_CODE_IBUILD = 98

    enum class SignInMethod {
        phone,
        google,
        facebook
    }

    /**
     * The host activity must implement this, because onViewCreated casts the activity to it with
     * "as" and would throw ClassCastException otherwise.
     */
    interface SignInListener {
        fun googleSignIn()
        fun facebookSignIn()
        /**
         * The phone, Google and Facebook buttons all call this first, and signInMethod tells the
         * host which button produced the number.
         */
        fun verifyPhone(phone: String, signInMethod: SignInMethod)
        fun initFbButton(btn: LoginButton)
    }

    val loader = ImageLoader.getInstance()!!
    var listener: SignInListener? = null
    var builder: CountryPicker.Builder? = null
    var picker: CountryPicker? = null
    /**
     * Holds the last picked dial code and is null until a country is picked; formattedPhone
     * prefixes it when the number does not already start with it.
     */
    var dialCode: String? = null
    private val session = SessionManager.session()
    /**
     * These three fields are filled only in onActivityResult.
     */
    var ibuild_phone: String? = null
    var ibuild_token: String? = null
    var ibuild_data: MutableMap<String, String?>? = null
    lateinit var settings: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The phone field stays disabled until onCountryPicked enables it, so no number can be
        // typed before a dial code exists.
        requireView().findViewById<iBUILDEditText>(R.id.phone).isEnabled = false
        settings = PreferenceManager.getDefaultSharedPreferences(activity)
        listener = activity as SignInListener

        if (!loader.isInited)
            K.initImageLoader(activity)

        if (session.isRegisteringAnotherUser())
            requireView().findViewById<Button>(R.id.sign_in).text = "SIGN UP"

        builder = CountryPicker.Builder()
                .with(activity!!)
                .listener(OnCountryPickerListener {
                    onCountryPicked(it.name, it.dialCode, it.flag)
                    session.setLastCountrySelected(it)
                })
        picker = builder?.build()
        ClientCountry.resortCountries(picker)

        requireView().findViewById<iBUILDButton>(R.id.country_button).setOnClickListener(object : IbuildClickListener(this@SignInFragment) {
            override fun Click(view: View) {
                picker?.showBottomSheet(activity as AppCompatActivity?)
            }
        })

        // Restores the previous country, then focuses the phone field and opens the keyboard so
        // typing can start at once.
        val country = session.lastCountrySelected
        if (country != null) {
            onCountryPicked(country.name, country.dialCode, country.flag)
            val phoneInput = view.findViewById<View>(R.id.phone) as EditText
            phoneInput.requestFocus()
            val imm = (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            imm.showSoftInput(phoneInput, InputMethodManager.SHOW_IMPLICIT)
        }

        requireView().findViewById<Button>(R.id.sign_in).setOnClickListener(object : IbuildClickListener(this@SignInFragment) {
            override fun Click(view: View) {
                // If the init field holds text that Utils.jsonify turns into non-null data,
                // session.externalInit handles sign-in instead of phone verification; unparsable
                // text falls back to the phone path.
                val init = requireView().findViewById<iBUILDEditText>(R.id.init).text
                // The number is the two fields joined, for example "+44" and "7700900123" give
                // "+447700900123"; a null result means formattedPhone has already set an error and
                // nothing is sent.
                val phone = formattedPhone("${requireView().findViewById<iBUILDEditText>(R.id.phone_country_code).text}${requireView().findViewById<iBUILDEditText>(R.id.phone).text}")

                if (Utils.present(init)) {
                    val data = Utils.jsonify("$init")
                    if (data != null)
                        session.externalInit(context, this@SignInFragment, data)
                    else if (phone != null)
                        listener?.verifyPhone(phone, SignInMethod.phone)
                } else if (phone != null)
                    listener?.verifyPhone(phone, SignInMethod.phone)
            }
        })

        requireView().findViewById<SignInButton>(R.id.google).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val phone = formattedPhone("${requireView().findViewById<iBUILDEditText>(R.id.phone_country_code).text}${requireView().findViewById<iBUILDEditText>(R.id.phone).text}")
                if (phone != null)
                    listener?.verifyPhone(phone, SignInMethod.google)
            }
        })
        requireView().findViewById<TextView>(R.id.facebookDecoy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val phone = formattedPhone("${requireView().findViewById<iBUILDEditText>(R.id.phone_country_code).text}${requireView().findViewById<iBUILDEditText>(R.id.phone).text}")
                if (phone != null)
                    listener?.verifyPhone(phone, SignInMethod.facebook)
            }
        })

        Utils.maybeInstallAccountSwitcherClickListener(session, context, requireView().findViewById<Button>(R.id.sign_in))

        // Once the phone text reaches 8 characters and the joined number formats, the Facebook
        // LoginButton is enabled; shorter input leaves it unchanged.
        requireView().findViewById<iBUILDEditText>(R.id.phone).onData()
        {
            it -> if (it.length >=8)
        {
            val phone = formattedPhone("${requireView().findViewById<iBUILDEditText>(R.id.phone_country_code).text}${requireView().findViewById<iBUILDEditText>(R.id.phone).text}")
            if (phone != null)
                requireView().findViewById<LoginButton>(R.id.facebook).isEnabled = true
            }
        }

        animateIn()
        listener?.initFbButton(requireView().findViewById<LoginButton>(R.id.facebook))

    }

    /**
     * Called both from the picker and from the restore step, so it sets the button label, the code
     * field, dialCode and the "country_code" preference together.
     */
    fun onCountryPicked(name: String, dialCode: String, flagDrawableResID: Int) {
        requireView().findViewById<iBUILDButton>(R.id.country_button).text = name
        requireView().findViewById<iBUILDEditText>(R.id.phone_country_code).setText(dialCode)
        this.dialCode = dialCode
        settings.edit().putString("country_code", dialCode).apply()
        requireView().findViewById<iBUILDEditText>(R.id.phone).isEnabled = true

        // A flag resource of -1 leaves the button's existing drawable in place.
        if (flagDrawableResID != -1) {
            requireView().findViewById<iBUILDButton>(R.id.country_button).setCompoundDrawablesWithIntrinsicBounds(flagDrawableResID, 0, 0, 0)
        }

        // A name that ClientCountry.get cannot match returns null and leaves the session's user
        // country unchanged.
        val localcountry = ClientCountry.get(name)
        localcountry?.let { SessionManager.session().setUserCountry(it) }

        // The keyboard is hidden using the country button's window token, then focus moves to the
        // phone field.
        hideKeyboard(requireView().findViewById<iBUILDButton>(R.id.country_button))

        requireView().findViewById<iBUILDEditText>(R.id.phone).requestFocus()
    }

    private fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


    /**
     * Any other request code, or a result other than RESULT_OK, is ignored apart from the super
     * call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_IBUILD) {
            if (data == null)
                throw NullPointerException()
            val first_name = Utils.getIntentString(data, ExtrasTag.first_name)
            val last_name = Utils.getIntentString(data, ExtrasTag.last_name)
            val email = Utils.getIntentString(data, ExtrasTag.email)
            val avatar = Utils.getIntentString(data, ExtrasTag.avatar)
            val uuid = Utils.getIntentString(data, ExtrasTag.uuid)

            this.ibuild_phone = Utils.getIntentString(data, ExtrasTag.ibuild_phone)
            this.ibuild_token = Utils.getIntentString(data, ExtrasTag.token)

            // The username joins the first and last names with a space, so a first name "A" and a
            // blank last name give "A " with a trailing space.
            this.ibuild_data = mutableMapOf(
                    "customer_phone" to ibuild_phone,
                    "email" to email,
                    "ibuild_token" to ibuild_token,
                    "username" to "$first_name ${if (last_name.isBlank()) "" else last_name}",
                    "photo" to avatar,
                    "uuid" to uuid
            )

            // Only the token and email are stored in preferences; the rest of the map lives in
            // this fragment instance alone.
            settings.edit().putString("ibuild_token", ibuild_token).apply()
            settings.edit().putString("email", email).apply()

        }
    }

    /**
     * Builds a dialog from the session's name and avatar, and its continue button fills the phone
     * field with the session username.
     */
    private fun showConfirmDialog() {
        val session = SessionManager.session()
        val userFullName = session.fullname
        val userImageUrl = session.avatar_url
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_confirm_ibuild_login, null)
        // The avatar is loaded only for a non-blank URL, so the layout's default image stays
        // otherwise.
        if (!userImageUrl.isBlank()) {
            loader.displayImage(userImageUrl, dialogLayout.findViewById<ImageView>(R.id.imageDP))
        }
        dialogLayout.findViewById<TextView>(R.id.username).text = userFullName
        dialogLayout.findViewById<TextView>(R.id.submit).text = "Continue as ${session.firstName.toUpperCase()}"
        val dialog = AlertDialog.Builder(activity!!)
                .setView(dialogLayout)
                .create()

        dialogLayout.findViewById<TextView>(R.id.submit).setOnClickListener(object : IbuildClickListener(this@SignInFragment) {
            override fun Click(view: View) {
                dialog.dismiss()
                requireView().findViewById<iBUILDEditText>(R.id.phone).setText(SessionManager.session().username)
                SessionManager.session().username
            }
        })

        dialog.show()
    }

    /**
     * Shows the given message as the phone field's error.
     */
    fun showPhoneError(error: String) {
        requireView().findViewById<iBUILDEditText>(R.id.phone).error = error
    }

    /**
     * Each view starts invisible and 200px to the right, then fades in and slides to a 1px offset
     * over 500ms, each one starting 100ms after the one before it.
     */
    fun animateIn() {
        val views = arrayOf(
                requireView().findViewById<iBUILDEditText>(R.id.phone),
                requireView().findViewById<iBUILDButton>(R.id.country_button),
                requireView().findViewById<Button>(R.id.sign_in)
        )
        var i = 0
        for (v in views) {
            v.alpha = 0f
            v.translationX = 200f

            v.animate()
                    .setStartDelay(100 * i.toLong())
                    .alpha(1f)
                    .translationX(1f)
                    .setDuration(500)
                    .setInterpolator(DecelerateInterpolator())
            i++
        }
    }

    /**
     * A null input returns null with no error, an empty input shows "Required", and an input under
     * 5 characters shows "Incorrect format". The length check counts the dial code too, so "+44"
     * plus "1" gives "+441", length 4, which is rejected.
     */
    private fun formattedPhone(phoneNumber: String?): String? {
        var p = phoneNumber ?: return null
        if (TextUtils.isEmpty(p)) {
            requireView().findViewById<iBUILDEditText>(R.id.phone).error = "Required"
            return null
        }
        if (p.length < 5) {
            requireView().findViewById<iBUILDEditText>(R.id.phone).error = "Incorrect format"
            return null
        }
        try {
            if (dialCode != null)
                // The caller already joins the code field in front, so the prefix is added only
                // when that field's text differs from dialCode.
                p = if (p.startsWith("$dialCode")) p else "$dialCode$p"
            val phoneUtil = PhoneNumberUtil.getInstance()
            val phoneNumberProto = phoneUtil.parse(p, "KEN")
            // A successful parse returns the number in E.164 form; any exception returns the
            // prefixed string as it is.
            val numberE164 = phoneUtil.format(phoneNumberProto,
                    PhoneNumberUtil.PhoneNumberFormat.E164)
            return numberE164
        } catch (e: Exception) {
            return p //just in case it fails to sanitize it
        }
    }
}
