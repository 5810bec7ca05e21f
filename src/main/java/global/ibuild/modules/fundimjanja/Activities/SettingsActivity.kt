package global.ibuild.modules.fundimjanja.Activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Fragments.SettingsFragment
import global.ibuild.modules.shared_files.Utils

/**
 * Hosts the supplier settings (news subscription, the sticky notification, feedback, FAQ), opened
 * from the sticky notification's settings button.
 */
class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(findViewById<Toolbar>(R.id.toolbar), View.OnClickListener { finish() })

        // SettingsFragment is a platform PreferenceFragment, so it goes through the platform
        // fragment manager; a recreated activity keeps the one it already has.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().replace(R.id.settings_container, SettingsFragment()).commit()
    }
}
