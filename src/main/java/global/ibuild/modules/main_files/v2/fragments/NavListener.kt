/*
 * Routes a tapped NavItem from the home screen. Items that are lockable, not yet in HomeFragment's
 * shared unlockedFeatures set, and carrying a lockPassword first show a FeatureUnlock dialog; its
 * success callback records the direction and hands the item to the fragment's navAdapter. Any
 * other item gets a Bundle built from its title and extras. Some directions then add a loadType
 * chosen by the logged-in user type, some launch an activity and return, and the rest navigate
 * with that bundle through the NavController of navHostFragment.
 */
package global.ibuild.modules.main_files.v2.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.navigation.Navigation

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.ShowingFragmentType
import global.ibuild.modules.fundimjanja.Activities.RegisterHardware
import global.ibuild.modules.jobs_module.activities.WorkersActivity
import global.ibuild.modules.jobs_module.fragments.ApplicationsListingFragment
import global.ibuild.modules.jobs_module.fragments.JobListingFragment
import global.ibuild.modules.main_files.forms.demolition.DemolitionCreateActivity
import global.ibuild.modules.main_files.forms.job_creation.JobCreationActivity
import global.ibuild.modules.main_files.forms.miyamoto_report.MiyamotoSelectProject
import global.ibuild.modules.main_files.forms.miyamoto_report.ReportCreationActivity
import global.ibuild.modules.main_files.forms.project_creation.ProjectCreationActivity
import global.ibuild.modules.main_files.v2.FeatureUnlock
import global.ibuild.modules.main_files.v2.models.NavItem
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.chats.activities.ChatsActivity
import global.ibuild.modules.support_modules.helpers.AppConfig

class NavListener(private val fragment: HomeFragment) : (NavItem) -> Unit {
    override fun invoke(navItem: NavItem) {
        val session = fragment.session
        val userType = session.userTypeCurrentlyLoggedIn
        // All three conditions must hold, so a lockable item with a null lockPassword, or one
        // whose direction is already unlocked, goes straight to routing.
        if (navItem.lockable && !HomeFragment.unlockedFeatures.contains(navItem.direction) &&
            navItem.lockPassword != null
        ) {
            FeatureUnlock.newInstance(navItem.lockPassword!!) {
                // Recording the direction first means any later invoke for this item finds it in
                // unlockedFeatures and skips the dialog.
                HomeFragment.unlockedFeatures.add(navItem.direction)
                fragment.navAdapter?.execute(navItem)
            }.show(fragment.childFragmentManager, "feature")
        } else {
            val bundle = Bundle().apply {
                // The title is stored under the ExtrasTag.title name; an extra with the same key,
                // added next, replaces it because a Bundle keeps one value per key.
                putString(ExtrasTag.title.name, navItem.title)
            }

            navItem.extras?.forEach { it ->
                bundle.putSerializable(it.first, it.second)
            }

            // Only viewJobs and viewJobApplications fall through to navigation after adding data;
            // every other matched branch starts an activity and returns before the navigation
            // step.
            when (navItem.direction) {
                R.id.viewJobs -> {
                    // Workers get LoadType.Open, and contractors and foremen get ByBusiness; any
                    // other user type adds no loadType, leaving whatever the extras supplied under
                    // that key.
                    when (userType) {
                        AppConfig.worker -> {
                            bundle.putSerializable(
                                "loadType",
                                JobListingFragment.LoadType.Open
                            )
                        }
                        AppConfig.contractor -> {
                            bundle.putSerializable(
                                "loadType",
                                JobListingFragment.LoadType.ByBusiness
                            )
                        }
                        AppConfig.foreman -> {
                            bundle.putSerializable(
                                "loadType",
                                JobListingFragment.LoadType.ByBusiness
                            )
                        }
                    }
                }

                R.id.viewJobApplications -> {
                    // Workers get ByUser, and contractors and foremen get ByBusiness, with the
                    // same fall-through for other user types as above.
                    when (userType) {
                        AppConfig.worker -> {
                            bundle.putSerializable(
                                "loadType",
                                ApplicationsListingFragment.LoadType.ByUser
                            )
                        }
                        AppConfig.contractor -> {
                            bundle.putSerializable(
                                "loadType",
                                ApplicationsListingFragment.LoadType.ByBusiness
                            )
                        }
                        AppConfig.foreman -> {
                            bundle.putSerializable(
                                "loadType",
                                ApplicationsListingFragment.LoadType.ByBusiness
                            )
                        }
                    }
                }

                // Opening workers or chats returns early, so no NavController navigation follows.
                R.id.viewAllWorkers -> {
                    Utils.startActivity(
                        fragment.myActivity() as Context, Utils.Intent(
                            fragment.myActivity() as Context, WorkersActivity::class.java
                        )
                    )
                    return
                }

                R.id.messages -> {
                    Utils.startActivity(
                        fragment.myActivity() as Context, Utils.Intent(
                            fragment.myActivity() as Context, ChatsActivity::class.java
                        )
                    )
                    return
                }
                // These directions are matched as literal integers rather than resource ids, and
                // each one opens its activity directly.
                1002 -> {
                    Utils.startActivity(
                        fragment.myActivity() as Context, Utils.Intent(
                            fragment.myActivity() as Context, RegisterHardware::class.java
                        )
                    )
                    return
                }
                1003 -> {
                    val intent = Utils.Intent(
                        fragment.myActivity() as Context, ProjectCreationActivity::class.java
                    )
                    Utils.putIntentShowingFragmentType(intent, ShowingFragmentType.all)
                    Utils.startActivity(
                        fragment.myActivity() as Context, intent
                    )
                    return
                }
                1004 -> {
                    Utils.startActivity(
                        fragment.myActivity() as Context, Utils.Intent(
                            fragment.myActivity() as Context, JobCreationActivity::class.java
                        )
                    )
                    return
                }
                1005 -> {
                    val intent = Utils.Intent(
                        fragment.myActivity() as Context, ReportCreationActivity::class.java
                    )
                    // Only the three developer user types get type DEVELOPMENT; a contractor, for
                    // example, opens ReportCreationActivity with no type extra.
                    if(listOf(AppConfig.developer, AppConfig.developer_staff, AppConfig.developer_administrator).contains(userType)){
                        intent.putExtra("type", MiyamotoSelectProject.Type.DEVELOPMENT)
                    }
                    Utils.startActivity(
                        fragment.myActivity() as Context, intent
                    )
                    return
                }
                1006 -> {
                    Utils.startActivity(
                        fragment.myActivity() as Context, Utils.Intent(
                            fragment.myActivity() as Context, DemolitionCreateActivity::class.java
                        )
                    )
                    return
                }
            }

            // A null direction ends here without navigating; otherwise the activity's
            // NavController for navHostFragment moves to that destination with the bundle.
            navItem.direction?.let {
                Navigation.findNavController(
                    fragment.myActivity() as Activity, R.id.navHostFragment
                ).navigate(it, bundle)
            }
        }
    }


}
