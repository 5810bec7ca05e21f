/*
 * Shows a location form fragment where the user picks a country, then a county and sub-county
 * loaded from the server, and finally a place from the Places autocomplete screen. ViewCreated
 * reads the fragment arguments, wires the inputs and restores any saved location from the form
 * listener, then calls loadCountries. Choosing Kenya chains to loadCounties, and choosing a county
 * chains to loadSubCounties. The two network loaders share the loading flag, so only one of them
 * runs at a time. The chosen values reach the parent form through updateData, or, when there is no
 * form listener, they go back to the activity through the submit button.
 */
package global.ibuild.modules.main_files.forms

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.LogE
import global.ibuild.modules.shared_files.jo
import global.ibuild.modules.shared_files.toast
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.models.Names_Id_Model

class LocationForm : FormFragment() {

    internal val TAG = "SELECTION_FRAGMENT"
    /**
     * Defaults to LocationPicker, but ViewCreated replaces it with the "formType" argument. If
     * that argument is missing, nothing changes; if it is not a FormType, the safe cast makes it
     * null, and updateData then takes its else branch.
     */
    private var formType: FormType? = FormType.LocationPicker

    var session = SessionManager.session()

    var selectedCountry: ID.Country? = null
    var selectedCounty: ID.County? = null
    var selectedSubCounty: ID.SubCounty? = null

    var selectedCountryName: String? = null
    var selectedCountyName: String? = null
    var selectedSubCountyName: String? = null

    private var selectedPlace: Place? = null

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_location_form, container, false);

    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // The input parent is set before any input is touched, so the FormFragment base can find
        // the TextInput children under the root ConstraintLayout.
        setInputsParent(requireView().findViewById<ConstraintLayout>(R.id.root))

        getArguments()?.let {
            // The prompt is first set from the "pagePrompt" argument. For LocationPicker it is
            // then overwritten just below, so the argument text only shows for other form types.
            requireView().findViewById<TextView>(R.id.prompt).setText(it.getString("pagePrompt"))
            formType = it.getSerializable("formType") as? FormType
        }

        if (formType == FormType.LocationPicker) {
            requireView().findViewById<TextView>(R.id.prompt)
                .setText(getString(R.string.update_location_details))
        }

        requireView().findViewById<TextInput>(R.id.locationView)
            .setOnClickListener(object : IbuildClickListener(this) {
                // Opens the place picker with the current prompt text as its title. The result
                // comes back through onActivityResult with PLACES_AUTOCOMPLETE_REQUEST_CODE.
                override fun Click(v: View?) {
                    AppConfig.openPlacePickerNew(
                        this@LocationForm,
                        requireView().findViewById<TextView>(R.id.prompt).text.toString()
                    )
                    myActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            })

        requireView().findViewById<TextInput>(R.id.locationView).setOnData {
            onData()
        }

        // These first listeners let the user start a load by tapping the field. Once the matching
        // list arrives, each one is replaced by a listener that opens the BottomSpinner.
        requireView().findViewById<TextInput>(R.id.sub_county)
            .setOnClickListener {
                loadSubCounties()
            }

        requireView().findViewById<TextInput>(R.id.county).setOnClickListener {
            loadCounties()
        }

        requireView().findViewById<TextInput>(R.id.country).setOnClickListener {
            loadCountries()
        }

        // Restores a location the parent form already holds. The rebuilt selectedPlace also stops
        // loadCountries from loading Kenyan counties on its own.
        if (getFormListener() != null && getFormListener()?.getPayloadValue("location") != null) {
            requireView().findViewById<TextInput>(R.id.locationView).setText(
                getFormListener()?.getPayloadValue(
                    "location"
                )
            )

            // Only Double payloads count as coordinates. Any other type, a String for example,
            // casts to null, and the Place then carries just the address with a null LatLng.
            val lat = getFormListener()?.getPayloadValue("lat") as? Double
            val longt = getFormListener()?.getPayloadValue("longt") as? Double

            selectedPlace = Place.builder()
                .setLatLng(
                    if (lat != null && longt != null) LatLng(
                        lat,
                        longt
                    ) else null
                )
                .setAddress(requireView().findViewById<TextInput>(R.id.locationView).text)
                .build()
        }

        requireView().findViewById<Button>(R.id.submit).setOnClickListener {
            // Packs names and ids into one JSON string under the "location" extra. Any level the
            // user has not picked is passed to jo as null.
            val data = Intent().apply {
                putExtra(
                    "location", jo(
                        "county",
                        selectedCountyName,
                        "country",
                        selectedCountryName,
                        "sub_county",
                        selectedSubCountyName,
                        "county_id",
                        selectedCounty?.`val`(),
                        "country_id",
                        selectedCountry?.`val`(),
                        "sub_county_id",
                        selectedSubCounty?.`val`()
                    ).toString()
                )
            }
            // The caller must check for result code 3434, since this form does not return
            // RESULT_OK.
            myActivity().setResult(3434, data)
            myActivity().finish()
        }

        // The submit button is shown only when no form listener is attached. With a listener, the
        // data flows through updateData and isGoodToGo instead.
        if (getFormListener() == null) {
            requireView().findViewById<Button>(R.id.submit).visibility = View.VISIBLE
        }

        // Called last, so selectedPlace has already been restored when loadCountries decides
        // whether to fetch counties.
        loadCountries()
    }

    /**
     * One flag is shared by loadCounties and loadSubCounties, so a county request blocks a
     * sub-county request and the reverse. loadCountries only reads it. Each request sets it to
     * true and clears it on both success and error.
     */
    var loading = false

    private fun loadCountries() {
        if (loading) {
            toast(myActivity(), getString(R.string.please_wait))
            return
        }

        // The country list needs no network call, because it comes from every ClientCountry value.
        val list = ClientCountry.values().map {
            GridSelection(
                title = it.englishName(myActivity()), value = it.ibuildCountryId()
            )
        }.toMutableList()

        // Preselects the signed-in user's country, if ClientCountry.get matches the session's
        // country id.
        val country = ClientCountry.get(session.user?.country_id?.`val`())

        if (country != null) {
            selectedCountry = ID.Country.wrap(country.ibuildCountryId())
            selectedCountryName = country.englishName(myActivity())
            requireView().findViewById<TextInput>(R.id.country)
                .setText(country.englishName(myActivity()))

            // Kenya goes on to counties only when no place was restored. Any other country, or
            // Kenya with a saved place, skips straight to showing the place picker field.
            if (country == ClientCountry.KENYA && this.selectedPlace == null) {
                loadCounties()
            } else {
                requireView().findViewById<TextInput>(R.id.locationView).visibility = View.VISIBLE
            }
        }

        // Replaces the country listener set in ViewCreated with one that opens the spinner over
        // the prebuilt list.
        requireView().findViewById<TextInput>(R.id.country)
            .setOnClickListener(object : IbuildClickListener(this) {
                override fun Click(v: View?) {

                    BottomSpinner.newInstance(
                        items = list,
                        selected = selectedCountry?.`val`()
                    ) { selection ->
                        selectedCountry = ID.Country.wrap(selection.value as? Long)
                        selectedCountryName = selection.title
                        requireView().findViewById<TextInput>(R.id.country)
                            .setText(selection.title)

                        // Same rule as the preselection above: Kenya loads counties, any other
                        // country reveals the place picker field.
                        if (selection.value == ClientCountry.KENYA.ibuildCountryId()) {
                            loadCounties()
                        } else {
                            requireView().findViewById<TextInput>(R.id.locationView).visibility =
                                View.VISIBLE
                        }
                    }.show(childFragmentManager, "countries")
                }
            })
    }

    fun loadCounties() {
        if (loading) {
            toast(myActivity(), getString(R.string.please_wait))
            return
        }

        // The flag is set before the county field shows its spinner, so repeated taps toast
        // "please wait" instead of queuing duplicate requests.
        loading = true
        requireView().findViewById<TextInput>(R.id.county).visibility = View.VISIBLE
        requireView().findViewById<TextInput>(R.id.county).showProgress()

        // The URL is COUNTIES_URL() followed by the string form of selectedCountry.
        val request = object : IbuildJsonObjectRequest(Request.Method.GET,
            AppConfig.COUNTIES_URL() + selectedCountry,
            Response.Listener { jsonObject ->
                loading = false
                // The response can arrive after the view is destroyed. The flag is already cleared
                // above, so a missing view does not leave the form stuck in loading.
                if (view?.findViewById<TextInput>(R.id.county) != null) {
                    requireView().findViewById<TextInput>(R.id.county).hideProgress()
                    loading = false
                    val mArray = jsonObject.getJSONArray("data")

                    val list = (0 until mArray.length()).map { mArray.getJSONObject(it) }.mapNotNull {
                        Names_Id_Model.County(it)
                    }.map {
                        GridSelection(
                            title = it.name,
                            value = it.id
                        )
                    }.toMutableList()

                    requireView().findViewById<TextInput>(R.id.county).setOnClickListener(object :
                        IbuildClickListener(this) {
                        override fun Click(v: View?) {

                            BottomSpinner.newInstance(
                                items = list,
                                selected = selectedCounty?.`val`()
                            ) {
                                // A new county makes the old sub-county invalid. Its id, name and
                                // text are cleared before the sub-counties are fetched again for
                                // the new county.
                                selectedCounty = ID.County.wrap(it.value as? Long)
                                selectedSubCounty = null
                                selectedSubCountyName = null
                                requireView().findViewById<TextInput>(R.id.sub_county).setText("")
                                selectedCountyName = it.title
                                requireView().findViewById<TextInput>(R.id.county).setText(it.title)
                                loadSubCounties()
                            }.show(childFragmentManager, "countries")
                        }
                    })
                }

            },
            Response.ErrorListener { error ->
                LogE(TAG, "Registration Error: " + error.message)
                loading = false
            }
        ) {
            override fun getHeaders(): Map<String, String> {
                // Each request builds its headers from the session at send time.
                return AppConfig.getHeadersForJsonUSER(session, this@LocationForm)
            }
        }

        // The first DefaultRetryPolicy argument is the initial timeout in milliseconds, here 0.
        // The retry count and backoff multiplier use Volley's defaults.
        request.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "")
    }


    fun loadSubCounties() {
        if (loading) {
            toast(myActivity(), getString(R.string.please_wait))
            return
        }

        loading = true
        requireView().findViewById<TextInput>(R.id.sub_county).visibility = View.VISIBLE
        requireView().findViewById<TextInput>(R.id.sub_county).showProgress()

        // The URL is SUB_COUNTIES_URL() followed by the string form of selectedCounty, so a county
        // must be chosen first.
        val request = object : IbuildJsonObjectRequest(Request.Method.GET,
            AppConfig.SUB_COUNTIES_URL() + selectedCounty,
            Response.Listener { jsonObject ->
                loading = false
                // The flag is cleared before this early return, for the same reason as in
                // loadCounties.
                if (view == null) return@Listener
                requireView().findViewById<TextInput>(R.id.sub_county).hideProgress()
                loading = false
                val mArray = jsonObject.getJSONArray("data")

                val list = (0 until mArray.length()).map { mArray.getJSONObject(it) }.mapNotNull {
                    Names_Id_Model.SubCounty(it)
                }.map {
                    GridSelection(
                        title = it.name,
                        value = it.id
                    )
                }.toMutableList()

                requireView().findViewById<TextInput>(R.id.sub_county).setOnClickListener(object :
                    IbuildClickListener(this) {
                    override fun Click(v: View?) {

                        BottomSpinner.newInstance(
                            items = list,
                            selected = selectedSubCounty?.`val`()
                        ) {
                            selectedSubCounty = ID.SubCounty.wrap(it.value as? Long)
                            selectedSubCountyName = it.title
                            requireView().findViewById<TextInput>(R.id.sub_county).setText(it.title)
                            // The place picker field appears only after a sub-county is chosen.
                            // This ends the Kenyan chain: country, then county, then sub-county,
                            // then place.
                            requireView().findViewById<TextInput>(R.id.locationView).visibility =
                                View.VISIBLE
                        }.show(childFragmentManager, "countries")
                    }
                })

            },
            Response.ErrorListener { error ->
                LogE(TAG, "Registration Error: " + error.message)
                loading = false
            }
        ) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@LocationForm)
            }
        }

        request.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful autocomplete result with data is used. On cancel, the previous
        // selectedPlace is kept.
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {

            // Get the user's selected place from the Intent.
            selectedPlace = Autocomplete.getPlaceFromIntent(data)
            requireView().findViewById<TextInput>(R.id.locationView)
                .setText(selectedPlace?.address)
            // Pushes the new place to the form listener at once, without waiting for isGoodToGo.
            updateData()
        }
    }

    override fun isGoodToGo(): Boolean {
        // Copies the current selections into the form data before the base class checks whether
        // the form can proceed.
        updateData()
        return super.isGoodToGo()
    }

    private fun updateData() {
        val location = selectedPlace?.latLng

        // Project forms get only the coordinates and address. The coordinates go under two key
        // pairs, longitude/latitude and longt/lat. The lat/longt pair is the one ViewCreated reads
        // back.
        when (formType) {
            FormType.Project -> {
                getFormListener()?.updateFormData("longitude", location?.longitude?.toString())
                getFormListener()?.updateFormData("latitude", location?.latitude?.toString())
                getFormListener()?.updateFormData("longt", location?.longitude?.toString())
                getFormListener()?.updateFormData("lat", location?.latitude?.toString())
                // A null address stays null here instead of becoming the string "null".
                getFormListener()?.updateFormData("location", if (selectedPlace?.address != null) selectedPlace?.address.toString() else null)
            }
            else -> {
                // Kotlin's toString on a null value returns "null". So a level the user never
                // picked is sent as the text "null", while an unpicked place gives real nulls
                // below.
                getFormListener()?.updateFormData(
                    "location_country_id",
                    selectedCountry.toString()
                )
                getFormListener()?.updateFormData(
                    "location_county_id",
                    selectedCounty.toString()
                )
                getFormListener()?.updateFormData(
                    "location_sub_county_id",
                    selectedSubCounty.toString()
                )
                getFormListener()?.updateFormData(
                    "location_description",
                    selectedPlace?.address
                )
                getFormListener()?.updateFormData("location_latitude", location?.latitude?.toString())
                getFormListener()?.updateFormData(
                    "location_longitude",
                    location?.longitude?.toString()
                )
            }
        }


    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of LocationForm.
         */
        fun newInstance(pagePrompt: String, formType: FormType): LocationForm {
            // The keys stored here are the ones ViewCreated reads: "pagePrompt" for the prompt
            // text and "formType" for the form type.
            val args = Bundle()
            args.putString("pagePrompt", pagePrompt)
            args.putSerializable("formType", formType)
            val frag = LocationForm()
            frag.arguments = args
            return frag
        }
    }

}
