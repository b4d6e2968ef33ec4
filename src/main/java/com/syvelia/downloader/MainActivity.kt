/*
 * Hosts the app's home, download and settings fragments in one container. Each fragment is added
 * once and then switched by hiding and showing, and activeFragment names the one on screen. The
 * bottom navigation bar drives changeFragment. An intent extra, "initial_main_fragment", picks the
 * tab both at first launch and in onNewIntent. Back presses and tab reselections go to listener
 * fields that other code must assign first. The companion object exposes the bar and a
 * BrowserManager to other classes, and the manager's ad filters are refreshed in every onStart.
 */
package com.syvelia.downloader

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.syvelia.downloader.downloadinghelper.PumpHelper
import com.syvelia.downloader.fragments.DownloadFragment
import com.syvelia.downloader.fragments.HomeFragment
import com.syvelia.downloader.fragments.SettingFragment
import com.syvelia.downloader.fragments.VideoFragment
import com.syvelia.downloader.helpers.AdHelper
import com.syvelia.downloader.helpers.BrowserManager
import com.syvelia.downloader.interfaces.OnBackPressListener
import com.syvelia.downloader.interfaces.OnMenuReselectListener
import com.google.android.material.bottomnavigation.BottomNavigationView

private const val TAG = "MainActivity"

class MainActivity : AppCompatActivity() {
    /**
     * These are static fields, so every onCreate overwrites them with the newest instance's bar
     * and manager.
     */
    companion object {
        lateinit var browserManager: BrowserManager
        lateinit var navView: BottomNavigationView
    }



    /**
     * Handler for permission results, set from outside; results that arrive before it is set are
     * dropped at onRequestPermissionsResult.
     */
    lateinit var onRequestPermissionsResultCustom: VideoFragment.OnRequestPermissionsResult

    private val adHelper: AdHelper by lazy {AdHelper.getInstance()}

    /**
     * These are vars because a restored activity replaces them with the instances the fragment
     * manager kept.
     */
    private var homeFragment = HomeFragment()
    private var downloadFragment = DownloadFragment()
    private var settingFragment = SettingFragment()
    private var activeFragment: Fragment = homeFragment


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Log.e(TAG, "onCreate: callled", )
        navView = findViewById(R.id.nav_view)



        // changeFragment has no branch for ids 1001 or 1002, so selecting either one switches no
        // fragment.
        navView.menu.add(0, 1001, 101, "Previous").setIcon(R.drawable.home_previous);
        navView.menu.add(0, 1002, 102, "Next").setIcon(R.drawable.home_next);

        // Index 2 is counted in menu order across the inflated items and the two added above.
        val homeItem = navView.menu.getItem(2)
        homeItem.isChecked = true

        // A recreated activity gets its fragments back from the fragment manager, the shown one
        // still shown, and its bar restores the tab that goes with it.
        if (savedInstanceState != null) {
            // The tags match the simpleName tags used when the fragments were added below. A tag
            // that is not found makes the cast throw.
            homeFragment = supportFragmentManager.findFragmentByTag(HomeFragment::class.java.simpleName) as HomeFragment
            downloadFragment = supportFragmentManager.findFragmentByTag(DownloadFragment::class.java.simpleName) as DownloadFragment
            settingFragment = supportFragmentManager.findFragmentByTag(SettingFragment::class.java.simpleName) as SettingFragment
            // Throws NoSuchElementException if all three fragments are hidden. Each switch in this
            // class hides one fragment and shows another, which keeps one visible.
            activeFragment = listOf(homeFragment, downloadFragment, settingFragment).first { !it.isHidden }
        }
        homeFragment.setBottomMenuListener()

        if (savedInstanceState == null) {
            // Home is added without hide, so it starts visible while the other two start hidden.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, homeFragment, homeFragment::class.java.simpleName).commit()
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, downloadFragment,downloadFragment::class.java.simpleName).hide(downloadFragment).commit()
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, settingFragment,settingFragment::class.java.simpleName).hide(settingFragment).commit()

            if (intent.dataString != null) {
                // Stored in a static field on HomeFragment, and only at first creation.
                // onNewIntent does not read the data string.
                HomeFragment.externalLink = intent.dataString
            }
            if (intent.hasExtra("initial_main_fragment")) {
                showInitialFragment(intent)
            } else {
                // activeFragment is still homeFragment here, so this transaction hides and then
                // shows the same fragment, which leaves home visible.
                supportFragmentManager.beginTransaction().hide(activeFragment).show(homeFragment)
                    .commit()
                activeFragment = homeFragment
            }
        }


        // These listeners are set after showInitialFragment runs in onCreate, so assigning
        // selectedItemId there does not trigger them.
        navView.setOnNavigationItemSelectedListener(navigationItemSelect)

        navView.setOnNavigationItemReselectedListener { item ->
            onMenuReselectListener.menuReselect(item)
        }

        browserManager = BrowserManager(this)




        adHelper.showGoogleAd(this,null,null,null)
    }

    override fun onBackPressed() {
        // On any tab other than home, back shows home instead of leaving. On home, the back
        // listener decides what happens.
        if (navView.selectedItemId != R.id.navigation_home) {
            supportFragmentManager.beginTransaction().hide(activeFragment).show(homeFragment)
                .commit()
            activeFragment = homeFragment
            onMenuReselectListener.isHomeFragmentVisible(true)
        } else {
            onBackPressListener.onBackPress()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (::onRequestPermissionsResultCustom.isInitialized) {
            onRequestPermissionsResultCustom.onResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Returning true lets the bar mark the tapped item as selected.
     */
    private val navigationItemSelect = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        changeFragment(item.itemId)
        true
    }

    private fun showInitialFragment(mIntent: Intent?) {

        // A missing extra falls back to home. A null intent gives null, so no branch runs.
        val showFragment = mIntent?.getIntExtra("initial_main_fragment", R.id.navigation_home)
        when {
            showFragment != null && showFragment == R.id.navigation_home -> {
                supportFragmentManager.beginTransaction().hide(activeFragment)
                    .show(homeFragment).commit()
                activeFragment = homeFragment
                // Reselecting home would send the current tab home, so only another tab is switched.
                if (navView.selectedItemId != R.id.navigation_home) navView.selectedItemId = R.id.navigation_home
            }

            showFragment != null && showFragment == R.id.navigation_download -> {
                supportFragmentManager.beginTransaction().hide(activeFragment)
                    .show(downloadFragment).commit()
                // Reads the "intial_child_fragment_index" extra, spelled as it stands, and
                // defaults to page 0.
                downloadFragment.setInitialPage(mIntent!!.getIntExtra("intial_child_fragment_index", 0))
                downloadFragment.userVisibleHint = true
                PumpHelper.getInstance(this).removeBadgeDownloadCompleteBadge()
                activeFragment = downloadFragment
                // When called from onNewIntent, the listeners are already set. This assignment
                // then goes through them as if the user had tapped the tab.
                navView.selectedItemId = R.id.navigation_download
            }

            showFragment != null && showFragment == R.id.navigation_setting -> {
                supportFragmentManager.beginTransaction().hide(activeFragment)
                    .show(settingFragment).commit()
                activeFragment = settingFragment
                navView.selectedItemId = R.id.navigation_setting
            }
        }
    }
    /**
     * Every branch records activeFragment so the next switch hides the right fragment. Any other
     * id changes nothing.
     */
    public fun changeFragment(itemId: Int) {

        when (itemId) {
            R.id.navigation_home -> {
                supportFragmentManager.beginTransaction().hide(activeFragment)
                    .show(homeFragment).commit()
                activeFragment = homeFragment
                onMenuReselectListener.isHomeFragmentVisible(true)
            }

            R.id.navigation_download -> {
                adHelper.runGoogleAd()
                supportFragmentManager.beginTransaction().hide(activeFragment)
                    .show(downloadFragment).commit()
                activeFragment = downloadFragment
                // Marks the download fragment as visible to the user and clears the
                // completed-download badge each time the tab opens.
                activeFragment.userVisibleHint = true
                PumpHelper.getInstance(this).removeBadgeDownloadCompleteBadge()
                onMenuReselectListener.isHomeFragmentVisible(false)
            }

            R.id.navigation_setting -> {
                supportFragmentManager.beginTransaction().hide(activeFragment)
                    .show(settingFragment).commit()
                activeFragment = settingFragment
                onMenuReselectListener.isHomeFragmentVisible(false)
            }

        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.e(TAG, "onNewIntent: called", )
        // Only the tab choice from the new intent is applied here.
        showInitialFragment(intent)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the foreground. browserManager is always assigned in onCreate
        // before the first onStart.
        browserManager.updateAdFilters()
    }

    /**
     * Both listeners are read without an isInitialized check. Using the bar or back before they
     * are assigned throws UninitializedPropertyAccessException.
     */
    lateinit var onBackPressListener: OnBackPressListener
    lateinit var onMenuReselectListener: OnMenuReselectListener
}
