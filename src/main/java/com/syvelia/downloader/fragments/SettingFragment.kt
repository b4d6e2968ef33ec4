/*
 * Shows the settings screen and saves changes through SettingViewModel. onViewCreated first starts
 * observing the stored settings, which fills the lateinit setting field and hands the view model
 * to the data-binding layout, then registers click and switch listeners. Rows open other screens,
 * links or chooser dialogs, or change a field of setting; dialogs write the chosen value in their
 * callback and save it. Every handler reads or mutates the shared setting field, so none may run
 * before the first settings value arrives, or the access throws.
 */
package com.syvelia.downloader.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.syvelia.downloader.DownloadPathChooserActivity
import com.syvelia.downloader.IntroActivity
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.HistoryRepo
import com.syvelia.downloader.data.Setting
import com.syvelia.downloader.databinding.FragmentSettingBinding
import com.syvelia.downloader.dialogs.HomePageDialog
import com.syvelia.downloader.dialogs.LanguageChooserDialog
import com.syvelia.downloader.dialogs.SearchEngineDialog
import com.syvelia.downloader.helpers.AdHelper
import com.syvelia.downloader.objects.InjectorUtils
import com.syvelia.downloader.viewmodels.SettingViewModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private const val TAG = "SettingFragment"

class SettingFragment : Fragment(), View.OnClickListener {

    private lateinit var binding: FragmentSettingBinding
    private lateinit var setting: Setting

    /**
     * Fetched on first use; as a singleton it keeps the interstitial loaded by earlier calls,
     * which runAd and runGoogleAd below can show.
     */
    private val adHelper by lazy { AdHelper.getInstance() }

    /**
     * The factory lambda runs only when viewModel is first read, so the fragment must be attached
     * at that point; the view model is scoped to this fragment.
     */
    private val viewModel: SettingViewModel by viewModels {
        InjectorUtils.provideSettingViewModelFactory(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentSettingBinding.inflate(inflater, container, false)
        context ?: return binding.root
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fillData()
        setListener()
    }

    override fun onClick(v: View?) {
        when {
            // Branches compare by identity against bound views, so each clickable row needs its
            // own entry; any other view falls through and only triggers the save below.
            v === binding.relDownloadLocation -> {
                // activity!! throws if the fragment is already detached when the click arrives.
                startActivity(Intent(activity!!, DownloadPathChooserActivity::class.java))
            }
            v === binding.linearHomepage -> {
                showHomePageDialog()
            }
            v === binding.linearSearchEngine -> {
                showSearchEngineDialog()
            }
            v === binding.lblClearHistory -> {
                clearHistory()
                // Shows the interstitial if one has loaded, otherwise starts loading one; the
                // history deletion above may still be running.
                adHelper.runAd()
            }
            v === binding.lblClearCache -> {
                clearCache()
                // Shows whichever interstitial is loaded, otherwise loads one with the second ad
                // unit.
                adHelper.runGoogleAd()
            }
            v === binding.lblHowToUse -> {
                startActivity(Intent(activity!!, IntroActivity::class.java))
            }
            v === binding.lblRateOurApp -> {
                openInPlayStore()
            }
            v === binding.lblUserAgreement -> {
                HomeFragment.externalLink = "https://policy.example/privacy.txt"
                // The cast requires the host activity to be MainActivity and throws
                // ClassCastException otherwise. externalLink is set first, so the link is stored
                // before showAdOnly is given the home destination id.
                adHelper.showAdOnly(requireContext(), null, activity as MainActivity, R.id.navigation_home)
            }
            v === binding.lblPrivacyPolicy -> {
                HomeFragment.externalLink = "https://policy.example/privacy.txt"
                adHelper.showAdOnly(requireContext(), null, activity as MainActivity, R.id.navigation_home)
            }
            v === binding.linearCheckForUpdate -> {
                openInPlayStore()
            }
            v === binding.linearLanguage -> {
                showLanguageDialog()
            }
            v === binding.lblShareApp -> {
                // Shares a fixed text with a store link through the system chooser, which offers
                // every app that accepts plain text.
                val shareIntent = Intent(android.content.Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Hello Friends,  Install an amazing application from Play store to download video from video site Download app from below link \n\n https://play.google.com/store/apps/details?id=com.syvelia.downloader")
                startActivity(Intent.createChooser(shareIntent, "Invite Friends via"))
            }
            v === binding.lblFeedback -> {
                sendEmailFeedback()
            }
        }
        // Settings are persisted after every click
        viewModel.updateSettings(setting)
    }

    /**
     * Address, subject and body are each percent-encoded by Uri.encode, so a space becomes %20
     * instead of breaking the query. ACTION_SENDTO with a mailto URI targets email apps; with none
     * installed, startActivity throws ActivityNotFoundException.
     */
    fun sendEmailFeedback() {
        val uri = StringBuilder("mailto:" + Uri.encode("feedback@mail.example"))
                .append("?subject=" + Uri.encode("User Feedback for Video Downloader"))
                .append("&body=" + Uri.encode("My feedback: "))
                .toString()
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(uri)))
    }

    private fun fillData() {
        // Tied to viewLifecycleOwner, so the observer goes away with the view and is added again
        // when the view is recreated. Each emission replaces setting with the latest stored object
        // and rebinds viewModel so the layout re-reads its bound values.
        viewModel.settings.observe(viewLifecycleOwner, Observer {
            setting = it
            binding.viewModel = viewModel
        })
    }

    private fun setListener() {
        // The back icon has its own handler, not onClick, so it triggers no save.
        binding.imgBack.setOnClickListener {
            activity?.onBackPressed()
        }
        binding.relDownloadLocation.setOnClickListener(this)
        binding.linearHomepage.setOnClickListener(this)
        binding.linearSearchEngine.setOnClickListener(this)
        binding.linearLanguage.setOnClickListener(this)
        binding.lblClearCache.setOnClickListener(this)
        binding.lblHowToUse.setOnClickListener(this)
        binding.lblRateOurApp.setOnClickListener(this)
        binding.lblUserAgreement.setOnClickListener(this)
        binding.lblClearHistory.setOnClickListener(this)
        binding.lblPrivacyPolicy.setOnClickListener(this)
        binding.linearCheckForUpdate.setOnClickListener(this)
        binding.lblShareApp.setOnClickListener(this)
        binding.lblFeedback.setOnClickListener(this)
        // Each switch writes one flag into setting and saves at once. binding.viewModel stays null
        // until the first settings emission, so before that the safe call skips the save.
        binding.switchBlockAds.setOnCheckedChangeListener { buttonView, isChecked ->
            setting.isBlockAds = isChecked
            binding.viewModel?.updateSettings(setting)
        }
        binding.switchDownloadWifi.setOnCheckedChangeListener { buttonView, isChecked ->
            setting.downloadOverWifi = isChecked
            binding.viewModel?.updateSettings(setting)
        }
        binding.switchSavePassword.setOnCheckedChangeListener { buttonView, isChecked ->
            setting.savePassword = isChecked
            binding.viewModel?.updateSettings(setting)
        }
        binding.switchIncognitoOn.setOnCheckedChangeListener { buttonView, isChecked ->
            setting.incognitoOn = isChecked
            binding.viewModel?.updateSettings(setting)
        }
    }

    private fun showSearchEngineDialog() {
        val searchEngineDialog = SearchEngineDialog()
        // The current value goes in as a dialog argument; the choice is written back and saved
        // only in the callback, after onClick has already saved the unchanged setting.
        val dialogArgs = Bundle()
        dialogArgs.putString("search_engine_name", setting.searchEngine)
        searchEngineDialog.arguments = dialogArgs
        searchEngineDialog.setOnSearchEngineSelect(object : SearchEngineDialog.OnSearchEngineSelect {
            override fun onSelect(searchEngine: String) {
                setting.searchEngine = searchEngine
                viewModel.updateSettings(setting)
            }
        })
        searchEngineDialog.show(activity!!.supportFragmentManager, searchEngineDialog.javaClass.simpleName)
    }

    private fun showHomePageDialog() {
        val homePageDialog = HomePageDialog()
        val dialogArgs = Bundle()
        dialogArgs.putString("home_page", setting.homePage)
        homePageDialog.arguments = dialogArgs
        homePageDialog.setOnHomePageSelectListener(object : HomePageDialog.OnHomePageSelectListener {
            override fun onSelect(homePageName: String) {
                setting.homePage = homePageName
                viewModel.updateSettings(setting)
            }
        })
        homePageDialog.show(activity!!.supportFragmentManager, homePageDialog.javaClass.simpleName)
    }

    private fun openInPlayStore() {
        // ACTION_VIEW on an https store URL lets Android pick the handler, which may be the store
        // app or a browser.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.syvelia.downloader")))
    }

    private fun showLanguageDialog() {
        // Name and code are passed in and written back together, so the stored pair stays matched.
        val languageChooserDialog = LanguageChooserDialog()
        val dialogArgs = Bundle()
        dialogArgs.putString("selected_language", setting.selectedLanguage)
        dialogArgs.putString("selected_language_code", setting.languageCode)
        languageChooserDialog.arguments = dialogArgs
        languageChooserDialog.setOnLanguageChooseListener(object : LanguageChooserDialog.OnLanguageChooseListener {
            override fun onLanguageChoose(selectedLanguage: String, languageCode: String) {
                setting.selectedLanguage = selectedLanguage
                setting.languageCode = languageCode
                viewModel.updateSettings(setting)
            }
        })
        languageChooserDialog.show(activity!!.supportFragmentManager, languageChooserDialog.javaClass.simpleName)
    }

    private fun clearHistory() {
        val repo = HistoryRepo.getInstance(AppDatabase.getInstance(requireContext()).historyDao())
        // GlobalScope is not tied to this fragment, so deletion continues after the screen closes.
        // The toast then needs an activity, else it is skipped, and requireContext throws if the
        // fragment has been detached by the time deletion ends.
        GlobalScope.launch {
            repo.deleteFullHistory()
            activity?.runOnUiThread {
                Toast.makeText(requireContext(), "Browser history cleared.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun clearCache() {
        val context = this.context
        // deleteRecursively removes the cache directory and its contents, returning true only if
        // every deletion succeeded; any failure, or a null context, takes the failure branch.
        if (context?.cacheDir?.deleteRecursively() == true) {
            Toast.makeText(context, "Caches successfully deleted.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Caches could not be deleted.", Toast.LENGTH_SHORT).show()
        }
    }
}
