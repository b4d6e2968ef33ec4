/*
 * Runs the browser home screen: an address and search bar, quick site shortcuts, one WebView that
 * is created and destroyed on demand, and a download button. Settings and tabs come from
 * repository LiveData. setHomePage and getTabList observe them and pick currentTab, then
 * showWebViewAccordTab shows either the logo and badge home view or the tab's page through
 * addWebView and setCurrentLink. Page URLs go to DownloadVideoParser through handler objects;
 * showDownloadOption later reads the results stored in vimeoVideo and m3U8VideoDetails. The
 * refresh icon's tag string is a three-state switch (refresh, mic, clear) shared by the text
 * watcher, the keyboard listener, hideWebView and performRefresh. The companion's externalLink
 * carries a pending URL into the settings observer.
 */
package com.syvelia.downloader.fragments

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.syvelia.downloader.BookmarkActivity
import com.syvelia.downloader.DownloadingActivity
import com.syvelia.downloader.HistoryActivity
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.adapters.DownloadedOthersAdapter
import com.syvelia.downloader.adapters.DownloadedPhotosAdapter
import com.syvelia.downloader.adapters.DownloadedVideoAdapter
import com.syvelia.downloader.adapters.HistoryBookmarkAdapter
import com.syvelia.downloader.adapters.TabsAdapter
import com.syvelia.downloader.app.DownloaderPro
import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.Bookmark
import com.syvelia.downloader.data.BookmarkRepo
import com.syvelia.downloader.data.HistoryRepo
import com.syvelia.downloader.data.Setting
import com.syvelia.downloader.data.SettingRepo
import com.syvelia.downloader.data.Tabs
import com.syvelia.downloader.data.TabsRepo
import com.syvelia.downloader.dialogs.ConfirmDeleteDialog
import com.syvelia.downloader.dialogs.ConfirmExitDialog
import com.syvelia.downloader.dialogs.DownloadOptionDialog
import com.syvelia.downloader.dialogs.HistoryDeleteDialog
import com.syvelia.downloader.dialogs.ImageDownloadDialog
import com.syvelia.downloader.dialogs.NoLinkGetDialog
import com.syvelia.downloader.dialogs.ShowAllTabsDialog
import com.syvelia.downloader.dialogs.YoutubeRestrictionDialog
import com.syvelia.downloader.downloadinghelper.DownloadVideoParser
import com.syvelia.downloader.downloadinghelper.PumpHelper
import com.syvelia.downloader.helpers.AdHelper
import com.syvelia.downloader.helpers.NetworkHelper
import com.syvelia.downloader.helpers.PermissionsUtil
import com.syvelia.downloader.helpers.SharedPrefHelper
import com.syvelia.downloader.interfaces.OnBackPressListener
import com.syvelia.downloader.interfaces.OnHistoryBookmarkSelect
import com.syvelia.downloader.interfaces.OnMenuReselectListener
import com.syvelia.downloader.interfaces.OnTabSelectionListener
import com.syvelia.downloader.model.DownloadVideoData
import com.syvelia.downloader.model.M3U8VideoDetails
import com.syvelia.downloader.network.MonitorConnection
import com.syvelia.downloader.views.BannerAdView
import com.syvelia.downloader.views.CustomViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HomeFragment : Fragment(), View.OnClickListener {
    /**
     * Last URL handed to the parser. parseVideoFromWebViewUrl skips a URL equal to it, and the
     * forward bottom item reopens it when the WebView is detached. An empty string means nothing
     * has been parsed yet.
     */
    private var lastOpenUrl = ""
    private val downloadVideoParser = DownloadVideoParser()
    /**
     * Holds the inside-link parse result. If both this and vimeoVideo are null, the download
     * button shows NoLinkGetDialog instead of DownloadOptionDialog. changeCurrentTabToHome resets
     * both to null.
     */
    var m3U8VideoDetails: M3U8VideoDetails? = null
    private val adHelper by lazy { AdHelper.getInstance() }
    private val loadedUrls = HashMap<String,Boolean>()

    lateinit var homeView : View

    /**
     * Replaced on every addWebView call. After hideWebView it still points at the removed,
     * destroyed instance, so isInitialized stays true while isShown becomes false. The back,
     * forward and reopen checks depend on that pair.
     */
    lateinit var webView: WebView

    private lateinit var monitorConnection: MonitorConnection
    val TAG = HomeFragment::class.java.simpleName
    private lateinit var historyRepo: HistoryRepo
    lateinit var settingRepo: SettingRepo
    var setting: Setting? = null
    lateinit var tabsRepo: TabsRepo
    /**
     * Simple parsed video data, passed to DownloadOptionDialog under the
     * "download_data_simple_data" key.
     */
    var vimeoVideo: DownloadVideoData? = null
    /**
     * Cached tab list. getTabList adopts an emission only while this is null, so setting it back
     * to null makes the next emission pick currentTab again.
     */
    var tabList: List<Tabs>? = null
    /**
     * Changed in place by changeCurrentTabToHome and saved through tabsRepo. setCurrentLink
     * creates a tab with four null values when this is null.
     */
    var currentTab: Tabs? = null
    private lateinit var homeMenuPopUpView: View
    private lateinit var homeMenuPopUpWindow: PopupWindow
    private lateinit var mainBottomMenu: Menu
    /**
     * Image URL taken from the WebView hit test on the last long press of an image.
     */
    var longClickObjectLink: String? = null
    /**
     * Set by the tabs dialog when a tab is added, and consumed once by getTabList to select the
     * last tab.
     */
    var isLastIdSelected = false
    private lateinit var gestureDetector: GestureDetector
    /**
     * The same listener instance that onStart adds must be passed to the remove call in onStop, so
     * it is kept here.
     */
    private var keyboardListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * These two fields keep the previous LiveData so that a later setHomePage or getTabList call
     * can remove its observers before adding new ones.
     */
    private var settingsLiveData: LiveData<Setting>? = null
    private var tabsLiveData: LiveData<List<Tabs>>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.e(TAG,"onCreateView: is called.")
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        homeView = inflater.inflate(R.layout.fragment_home, container, false)
        return homeView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e(TAG,"onViewCreated: is called.")
        // Observed with the activity as lifecycle owner, so these callbacks follow the activity's
        // lifetime rather than the view's.
        monitorConnection = MonitorConnection(requireActivity())
        monitorConnection.observe(requireActivity(), object : Observer<Int> {
            override fun onChanged(networkStatus: Int?) {

               // A null status compares unequal to 0 and takes the else branch. Status 0 only
               // shows a toast. Any other value publishes this fragment to the companion,
               // refreshes the badge, rebinds listeners and rebuilds the history/bookmark pager.
               if (networkStatus==0){
                   Toast.makeText(requireActivity(),"no internet connection",Toast.LENGTH_SHORT).show()

               }else{
                   homeFragment = this@HomeFragment
                   PumpHelper.getInstance(requireContext()).showDownloadBadge()
                   setListener()
                   showHistoryBookMark()
               }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        Log.e(TAG,"onResume: is called.")
    }

    override fun onPause() {
        super.onPause()
        Log.e(TAG,"onPause: is called.")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG,"onDestroy: is called.")
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start. setHomePage observes with viewLifecycleOwner, which exists by now
        // because the view was created before onStart.
        setKeyboardListener()
        setListener()
        setHomePage()
    }

    override fun onStop() {
        super.onStop()
        // Removes the layout listener that setKeyboardListener added in onStart, so listeners do
        // not pile up across start/stop cycles.
        activity?.findViewById<View>(android.R.id.content)?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardListener)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The root view must be focusable and focused, or the key listener below never receives
        // hardware key events.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // On a back key-down, the WebView history is used first, and
                // MainActivity.onBackPressed is called only when there is no WebView or no
                // history. Other key-down codes return false and are left to the system.
                if (event?.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (::webView.isInitialized && webView.canGoBack()) {
                            webView.goBack()
                        } else {
                            (activity as MainActivity).onBackPressed()
                        }
                        return true
                    }
                    return false
                }
                // Events other than key-down are consumed
                return true
            }
        })


        // Asks AdHelper to show its ad once the activity exists, passing null for the other three
        // arguments.
        adHelper.showGoogleAd(requireContext(),null,null,null)

    }

    override fun onClick(view: View?) {

        // Each branch looks up a view and compares it with the clicked one, and the first match
        // wins. The popup branches are reached only when the click came from none of the
        // fragment's own views, which requires showHomeMenu to have set homeMenuPopUpView.
        when(view){
            requireView().findViewById<ImageView>(R.id.imgShowTab)->{
                showAllTabs()
            }
            requireView().findViewById<ImageView>(R.id.imgRefresh)->{
                performRefresh()
            }
            requireView().findViewById<ImageView>(R.id.imgHomeMenu)->{
                showHomeMenu()
            }
            requireView().findViewById<ImageView>(R.id.imgDownloads)->{
                startActivity(Intent(activity!!,DownloadingActivity::class.java))
                adHelper.runGoogleAd()

            }
            // Every shortcut runs the same order: hide the logo and banner, attach a fresh
            // WebView, then load a fixed URL. setCurrentLink calls loadUrl on webView, so
            // addWebView must come first.
            requireView().findViewById<LinearLayout>(R.id.linearGoogle)->{
                hideLogoAndBadges()
                addWebView()
                setCurrentLink("https://www.google.com/")
            }
            requireView().findViewById<LinearLayout>(R.id.linearVimeo)->{
                hideLogoAndBadges()
                addWebView()
                setCurrentLink("https://vimeo.com/")
            }
            requireView().findViewById<LinearLayout>(R.id.linearDailymotion)->{
                hideLogoAndBadges()
                addWebView()
                setCurrentLink("https://www.dailymotion.com/")
            }
            requireView().findViewById<LinearLayout>(R.id.linearFacebook)->{
                hideLogoAndBadges()
                addWebView()
                setCurrentLink("https://www.tumblr.com/")
            }

            requireView().findViewById<LinearLayout>(R.id.linearInstagram)->{
                hideLogoAndBadges()
                addWebView()
                setCurrentLink("https://www.instagram.com/")
            }
            // Missing storage permissions are requested through Dexter. Whether access is granted
            // by the user or already held, network must also be available before
            // showDownloadOption runs; any denied permission gives only a toast.
            requireView().findViewById<FloatingActionButton>(R.id.fabDownload)->{
               if (!PermissionsUtil.hasStoragePermissions(requireContext())){
                   Dexter.withContext(requireContext())
                       .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                       .withListener(object : MultiplePermissionsListener{
                           override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                               if (report!=null && report.areAllPermissionsGranted()){
                                   if (NetworkHelper.isNetworkAvailable(requireContext())){
                                       showDownloadOption()
                                   }
                                   else{
                                       Toast.makeText(requireContext(),"No internet available", Toast.LENGTH_SHORT).show()
                                   }
                               }
                               else{
                                   Toast.makeText(requireContext(),"Please allow permissions in order to save files to storage", Toast.LENGTH_LONG).show()
                               }
                           }

                           override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                               // Continuing the request lets the system permission dialog appear
                               // without a custom rationale screen.
                               token?.continuePermissionRequest()
                           }

                       })
                       .check()

                }
               else{
                   if (NetworkHelper.isNetworkAvailable(requireContext())){
                       showDownloadOption()
                   }
                   else{
                       Toast.makeText(requireContext(),"No internet available", Toast.LENGTH_SHORT).show()
                   }
               }

            }
            homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relAddBookmark)->{
                // isNullOrEmpty covers the home state, in which changeCurrentTabToHome sets
                // siteUrl to null.
                if (currentTab?.siteUrl.isNullOrEmpty()){
                    Toast.makeText(requireContext(),"Homepage cannot be bookmarked, please open a website first.",Toast.LENGTH_SHORT).show()
                }
                else{
                    val bookmarkRepo = BookmarkRepo.getInstance(AppDatabase.getInstance(requireContext()).bookmarkDao())
                    // The insert runs in GlobalScope on the default dispatcher, outside the
                    // fragment lifecycle. The popup is dismissed without waiting for it.
                    GlobalScope.launch {
                        bookmarkRepo.insert(Bookmark(null,currentTab?.icon,currentTab?.title,currentTab?.siteUrl))
                    }
                }
                homeMenuPopUpWindow.dismiss()
            }
            homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relBookmars)->{
                startActivity(Intent(activity!!,BookmarkActivity::class.java))
                adHelper.runGoogleAd()

                homeMenuPopUpWindow.dismiss()
            }
            homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relCopyLink)->{
                copyLinkToClipboard(currentTab?.siteUrl)
                homeMenuPopUpWindow.dismiss()
            }
            homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relShare)->{
                // A null siteUrl, as on the home state, shares the fixed fallback string instead.
                shareLink(currentTab?.siteUrl ?: "www.google.com")
                homeMenuPopUpWindow.dismiss()
            }
            homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relHistory)->{
                startActivity(Intent(activity!!,HistoryActivity::class.java))
                adHelper.runGoogleAd()

                homeMenuPopUpWindow.dismiss()
            }
            homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relClearHistory)->{
                showConfirmDeleteDialog()
                homeMenuPopUpWindow.dismiss()
            }
            homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relSetting)->{
                adHelper.showDownAd(requireContext(),null, activity as MainActivity,R.id.navigation_setting)
                adHelper.runGoogleAd()
                homeMenuPopUpWindow.dismiss()
            }
            homeMenuPopUpView.findViewById<Switch>(R.id.switchDesktopMode)->{
                // By the time onClick runs, the Switch has already toggled, so isChecked is the
                // new value. The user agent is recomputed from the updated setting and the page
                // reloads with it. If setting is null, nothing is stored, and getUserAgent returns
                // the mobile agent.
                val isChecked = homeMenuPopUpView.findViewById<Switch>(R.id.switchDesktopMode).isChecked
                setting?.desktopModeOn = isChecked
                if (::webView.isInitialized){
                    webView.settings.userAgentString = getUserAgent()
                    webView.reload()
                }
                GlobalScope.launch {
                    setting?.let { settingRepo.update(it) }
                }
                homeMenuPopUpWindow.dismiss()
            }
            homeMenuPopUpView.findViewById<Switch>(R.id.switchIncognitoMode)->{
                val isChecked = homeMenuPopUpView.findViewById<Switch>(R.id.switchIncognitoMode).isChecked
                // Only the flag is stored and saved. The settings observer in setHomePage sets the
                // yellow or white tint on imgShowTab.
                setting?.incognitoOn = isChecked
                GlobalScope.launch {
                    setting?.let { settingRepo.update(it) }
                }

                homeMenuPopUpWindow.dismiss()
            }
        }
    }



    private fun showAllTabs(){
        // Both callbacks null tabList so the next tab emission is adopted. Closing every tab also
        // returns the current tab to the home state.
        val showAllTabsDialog = ShowAllTabsDialog()
        showAllTabsDialog.setOnAllTabCloseListener(object : ShowAllTabsDialog.OnAllTabCloseListener {
            override fun allTabClose() {
                changeCurrentTabToHome()
                tabList = null
            }

            override fun onAddingTab() {
                // Tells getTabList to select the newly added last tab on its next fresh load.
                isLastIdSelected = true
                tabList = null
            }
        })

        showAllTabsDialog.show(activity!!.supportFragmentManager,showAllTabsDialog.javaClass.simpleName)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

       // Only results of the intent from startListenAudio are handled. The first hypothesis
       // becomes the search text, and a missing or empty list is ignored.
       if (requestCode== SPEECH_REQUEST_CODE && resultCode== Activity.RESULT_OK){
           val results = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
           if (!results.isNullOrEmpty()){
              val spokenText = results[0]
               performSearch(spokenText)
           }
       }
    }

    /**
     * Binds every click target to onClick, and registers the fragment's listeners on static
     * holders in the adapters and fragments and on MainActivity. It also rebuilds the
     * gestureDetector that webViewOnTouchListener feeds. It runs from onStart and from the network
     * observer, so it can run many times.
     */
    private fun setListener(){
        requireView().findViewById<ImageView>(R.id.imgShowTab).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgRefresh).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgHomeMenu).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgDownloads).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearGoogle).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearVimeo).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearDailymotion).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearFacebook).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearInstagram).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.fabDownload).setOnClickListener(this)
        requireView().findViewById<EditText>(R.id.txtSiteUrl).setOnEditorActionListener(onEditorActionListener)
        requireView().findViewById<EditText>(R.id.txtSiteUrl).addTextChangedListener(onTextChangeListener)
        // Tab adapter and history, bookmark and downloaded-item lists all report back through
        // fields of this fragment, so the latest instance to call this receives their events.
        TabsAdapter.setOnTabSelectionListener(onTabSelectionListener)
        (activity as MainActivity).onBackPressListener = onBackPressListener
        (activity as MainActivity).onMenuReselectListener = onMenuReselectListener
        HistoryFragment.setOnHistoryBookmarkSelect(onHistoryBookmarkSelect)
        BookmarkFragment.setOnHistoryBookmarkSelect(onHistoryBookmarkSelect)
        DownloadedVideoAdapter.setOnHistoryBookmarkSelect(onHistoryBookmarkSelect)
        DownloadedPhotosAdapter.setOnHistoryBookmarkSelect(onHistoryBookmarkSelect)
        DownloadedOthersAdapter.setOnHistoryBookmarkSelect(onHistoryBookmarkSelect)

        // Must exist before the first WebView touch, because webViewOnTouchListener passes events
        // to it without a check.
        gestureDetector = GestureDetector(requireContext(),onWebViewScroll)
    }



    private val onEditorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Only the IME search action is handled. performSearch goes through hideWebView, which
            // sets the mic icon, so the refresh icon and tag are set after the search to override
            // it.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                val textToSearch = requireView().findViewById<EditText>(R.id.txtSiteUrl).text.toString().trim()
                performSearch(textToSearch)
                requireView().findViewById<ImageView>(R.id.imgRefresh).setImageResource(R.drawable.home_refresh)
                requireView().findViewById<ImageView>(R.id.imgRefresh).tag = "image_of_refresh"
                return true
            }
            return false
        }
    }


    private val onTextChangeListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Any non-empty text switches the button to clear. Emptying the text does not switch
            // it back here; performRefresh and hideWebView do that.
            if (s.isNotEmpty()) {
                requireView().findViewById<ImageView>(R.id.imgRefresh).setImageResource(R.drawable.home_clear)
                requireView().findViewById<ImageView>(R.id.imgRefresh).tag = "image_of_clear"
            }
        }
    }

    private fun showHistoryBookMark() {
        // The pager uses the child fragment manager, so its pages belong to this fragment. An
        // offscreen limit of 2 keeps up to two pages on each side alive instead of recreating
        // them.
        requireView().findViewById<CustomViewPager>(R.id.viewPagerHistoryBookmark).adapter =
            HistoryBookmarkAdapter(
            childFragmentManager
        )
        requireView().findViewById<TabLayout>(R.id.tabHistoryBookmark).setupWithViewPager(requireView().findViewById(R.id.viewPagerHistoryBookmark))
        requireView().findViewById<CustomViewPager>(R.id.viewPagerHistoryBookmark).offscreenPageLimit = 2
    }

    /**
     * Registers two observers on the settings LiveData: a one-shot observer that applies the home
     * page choice, and a persistent one that tracks the setting. It is called from onStart, from a
     * history or bookmark selection and from the restriction dialog's site choice.
     */
    fun setHomePage(){
        settingRepo = SettingRepo.getInstance(AppDatabase.getInstance(requireContext()).settingDao())
        val liveData = settingRepo.settings
        // The pair registered by an earlier call goes, so only this pair runs on a settings change.
        settingsLiveData?.removeObservers(viewLifecycleOwner)
        settingsLiveData = liveData
        liveData.observe(viewLifecycleOwner, object : Observer<Setting> {
            override fun onChanged(home: Setting?) {
                if (home!=null){
                    setting = home
                    // While hidden, the setting is stored but the home page choice is not applied.
                    // The observer also stays attached, so it runs again on the next emission.
                    if (isHidden){
                        return
                    }

                    // Matching ignores case. "Default" loads tabs without showing one, and "Last
                    // Open" shows the stored tab. Any other value applies nothing, but the
                    // observer still detaches below.
                    if ("Default".equals(home.homePage,true)){
                        getTabList(false)
                    }
                    else if ("Last Open".equals(home.homePage,true)){
                        getTabList(true)
                    }
                    else if ("Blank Page".equals(home.homePage,true)){
                        // "Blank Page" drops any old WebView and writes the about_blank text into
                        // the bar. It then attaches a fresh WebView without loading a URL.
                        getTabList(false)
                        hideWebView()
                        requireView().findViewById<EditText>(R.id.txtSiteUrl).setText(requireContext().getString(R.string.about_blank))
                        hideLogoAndBadges()
                        addWebView()

                    }
                    // This observer is one-shot: it applies the home page choice once for a
                    // non-null setting, then detaches.
                    liveData.removeObserver(this)
                }
            }
        })

        liveData.observe(viewLifecycleOwner, object : Observer<Setting>{
            override fun onChanged(s: Setting?) {
                // Runs on every emission. It keeps setting current and updates the agent of an
                // existing WebView without reloading it.
                setting = s
                if (::webView.isInitialized){
                    webView.settings.userAgentString = getUserAgent()
                }
                if (s!!.incognitoOn!!){
                    requireView().findViewById<ImageView>(R.id.imgShowTab).imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorYellow))
                }
                else{
                    requireView().findViewById<ImageView>(R.id.imgShowTab).imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),
                        android.R.color.white))
                }
                // A link set by onHistoryBookmarkSelect is opened here. A newly added LiveData
                // observer receives the current value while its owner is active, so calling
                // setHomePage right after setting externalLink opens the link promptly.
                if (externalLink!=null){
                    showExternalLink()
                }
            }

        })
    }

    /**
     * Drops the old WebView, loads tabs without showing one, fills the bar, attaches a fresh
     * WebView and loads the link. Clearing externalLink afterwards keeps later settings emissions
     * from reopening it.
     */
    private fun showExternalLink(){
        hideWebView()
        getTabList(false)
        requireView().findViewById<EditText>(R.id.txtSiteUrl).setText(externalLink)
        hideLogoAndBadges()
        addWebView()
        setCurrentLink(externalLink!!)
        externalLink = null
    }

    private fun getTabList(isShow: Boolean){
        // tabsRepo is assigned here, and changeCurrentTabToHome relies on it later when it saves
        // the tab.
        tabsRepo = TabsRepo.getInstance(AppDatabase.getInstance(requireContext()).tabsDao())

        val liveDataTab = tabsRepo.tabs
        tabsLiveData?.removeObservers(viewLifecycleOwner)
        tabsLiveData = liveDataTab
        liveDataTab.observe(viewLifecycleOwner, object : Observer<List<Tabs>>{
            override fun onChanged(tabs: List<Tabs>?) {
                // A non-empty emission is adopted only while no list is cached. With one tab, that
                // tab is current. With several, the tab whose id matches the stored
                // "selected_tab_id" is chosen; for example, a stored 7 picks the tab with id 7,
                // and no match leaves currentTab null.
                if (tabs!!.isNotEmpty() && tabList == null){
                    tabList = tabs

                    currentTab = if (tabList!!.size == 1){
                        tabList!![0]
                    }
                    else{
                        tabList!!.firstOrNull { it.id == sharedPrefHelper.getInt("selected_tab_id") }
                    }
                    // After a tab is added, the next fresh tab load selects the last tab and
                    // stores its id, once.
                    if (isLastIdSelected){
                        // The flag is cleared first so that only one emission acts on it. The
                        // chosen tab's id is saved as the new selection.
                        isLastIdSelected = false
                        currentTab = tabList!!.last()
                        sharedPrefHelper.putInt("selected_tab_id",currentTab!!.id!!)
                        hideWebView()
                        showWebViewAccordTab()
                    }

                    // Set only for "Last Open". When the last-tab branch also ran, the tab is
                    // shown twice, and the second call reuses the WebView that is already shown.
                    if (isShow){
                        showWebViewAccordTab()
                    }
                }
            }
        })
    }

    private fun showWebViewAccordTab(){
        currentTab?.let {
            // "Homepage" is the marker that changeCurrentTabToHome writes, and the comparison is
            // case-sensitive. A null siteUrl also means home, so the logos show and the bar is
            // emptied.
            if (it.title.equals("Homepage") || it.siteUrl==null){
                showLogosAndBadges()
                hideWebView()
                requireView().findViewById<EditText>(R.id.txtSiteUrl).setText(null)
            }
            else{
                hideLogoAndBadges()
                // A fresh WebView is attached only when none exists or the current one is
                // detached. A shown WebView is reused and only navigated.
                if (::webView.isInitialized){
                    if (webView.isShown){
                       setCurrentLink(currentTab?.siteUrl!!)
                    }
                    else{
                        addWebView()
                        setCurrentLink(currentTab?.siteUrl!!)
                    }
                }
                else{
                    addWebView()
                    setCurrentLink(currentTab?.siteUrl!!)
                }
            }
        }
    }

    private fun showHomeMenu(){
        // A new popup view is inflated on every call and all its rows are routed to onClick. The
        // switch states are copied from setting after showing, so setting must already be loaded,
        // or the !! throws.
        homeMenuPopUpView = LayoutInflater.from(context).inflate(R.layout.layout_home_popup,null,false)
        homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relAddBookmark).setOnClickListener(this)
        homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relBookmars).setOnClickListener(this)
        homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relCopyLink).setOnClickListener(this)
        homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relShare).setOnClickListener(this)
        homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relHistory).setOnClickListener(this)
        homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relClearHistory).setOnClickListener(this)
        homeMenuPopUpView.findViewById<RelativeLayout>(R.id.relSetting).setOnClickListener(this)
        homeMenuPopUpView.findViewById<Switch>(R.id.switchDesktopMode).setOnClickListener(this)
        homeMenuPopUpView.findViewById<Switch>(R.id.switchIncognitoMode).setOnClickListener(this)
        homeMenuPopUpWindow = PopupWindow(homeMenuPopUpView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        homeMenuPopUpWindow.isOutsideTouchable = true

        homeMenuPopUpWindow.showAsDropDown(requireView().findViewById<ImageView>(R.id.imgHomeMenu))
        if (setting!!.incognitoOn != null){
            homeMenuPopUpView.findViewById<Switch>(R.id.switchIncognitoMode).isChecked = setting?.incognitoOn!!
        }
        if (setting!!.desktopModeOn != null){
            homeMenuPopUpView.findViewById<Switch>(R.id.switchDesktopMode).isChecked = setting?.desktopModeOn!!
        }
    }

    private fun performRefresh()
    {
        // Dispatch follows the tag: refresh reloads the page, mic starts speech input, and
        // anything else clears the bar and switches to mic. A null tag becomes the string "null"
        // and takes the clear branch.
        if (requireView().findViewById<ImageView>(R.id.imgRefresh).tag.toString().equals("image_of_refresh",true)){

            if (::webView.isInitialized){
                webView.reload()
            }

        }
        else if (requireView().findViewById<ImageView>(R.id.imgRefresh).tag.toString().equals("image_of_mic",true)){
            startListenAudio()
        }
        else{
            requireView().findViewById<EditText>(R.id.txtSiteUrl).setText(null)
            requireView().findViewById<ImageView>(R.id.imgRefresh).setImageResource(R.drawable.home_mic)
            requireView().findViewById<ImageView>(R.id.imgRefresh).tag = "image_of_mic"
        }
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Landscape sets full screen and portrait forces it off. Any other orientation value
        // leaves the window flags unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    private val webViewLongPressListner = object : View.OnLongClickListener{
        override fun onLongClick(v: View?): Boolean {

            // Only image hits and image-inside-link hits open the download dialog, and for these
            // the hit test extra holds the image source URL. Returning false leaves the WebView's
            // default long-press handling in place.
            val result: WebView.HitTestResult = webView.hitTestResult
            if (result.type == WebView.HitTestResult.IMAGE_TYPE ||
                result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
            ) {
                showImageDownloadDialog()
                longClickObjectLink = result.extra
            }
            return false
        }
    }


    private fun addWebView(){

        // Each call creates and attaches a new WebView and points webView at it. performSearch,
        // showExternalLink and the blank home page call hideWebView first, which removes and
        // destroys the previous view.
        requireView().findViewById<BannerAdView>(R.id.relBanner).visibility = View.GONE

        // The settings below are applied to each new instance. The user agent comes from the
        // setting loaded when the WebView is created.
        webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.useWideViewPort = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.userAgentString = getUserAgent()
        webView.settings.javaScriptCanOpenWindowsAutomatically = setting?.isBlockAds ?: false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.savePassword = setting?.savePassword ?: false
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false

        webView.settings.setAppCacheEnabled(true)
        webView.settings.databaseEnabled = true

        // Passing false means the important priority is not waived while the WebView is not
        // visible.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        webView.settings.allowFileAccess = true
        webView.settings.saveFormData = true
        webView.settings.pluginState = WebSettings.PluginState.ON
        // LOAD_NO_CACHE makes every load come from the network rather than the HTTP cache.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.javaScriptCanOpenWindowsAutomatically = false

        webView.isLongClickable = true
        webView.setOnLongClickListener(webViewLongPressListner)

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // The client objects are created once per fragment, so every WebView instance this method
        // creates shares them.
        webView.webViewClient = customWebViewClient
        webView.webChromeClient = customWebChromeClient
        webView.setOnTouchListener(webViewOnTouchListener)
        // The container is stretched to fill while a page is shown. hideWebView shrinks it back to
        // WRAP_CONTENT.
        val linearContent = requireView().findViewById<LinearLayout>(R.id.linearWebViewContainer)
        val linearParam = linearContent.layoutParams
        linearParam.height =  ViewGroup.LayoutParams.MATCH_PARENT
        linearParam.width = ViewGroup.LayoutParams.MATCH_PARENT
        requireView().findViewById<LinearLayout>(R.id.linearWebViewContainer).layoutParams = linearParam
        requireView().findViewById<LinearLayout>(R.id.linearWebViewContainer).addView(webView)
        // The cast holds because LinearLayout.addView gives a child without params
        // LinearLayout.LayoutParams.
        var param = webView.layoutParams as LinearLayout.LayoutParams
        param.height =  ViewGroup.LayoutParams.MATCH_PARENT
        param.width = ViewGroup.LayoutParams.MATCH_PARENT
        webView.layoutParams = param
        requireView().findViewById<FloatingActionButton>(R.id.fabDownload).show()

    }

    /**
     * Precondition: addWebView must have run, or the lateinit webView throws. A placeholder tab is
     * created so that code reading currentTab after a load always finds an object.
     */
    fun setCurrentLink(link: String) {

        if (currentTab == null) {
            currentTab = Tabs(null, null, null, null)
        }
        webView.loadUrl(link)
    }

    private fun performSearch(textToSearch: String) {
       hideWebView()
       hideLogoAndBadges()
       addWebView()
        if (Patterns.WEB_URL.matcher(textToSearch).matches()) {
           val textToLoad = if (URLUtil.isNetworkUrl(textToSearch)) textToSearch else "https://$textToSearch"
            setCurrentLink(textToLoad)
        } else {

           setCurrentLink(getSearchLink(textToSearch))

        }
    }

    private val webViewOnTouchListener = object : View.OnTouchListener{
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
           // Events only feed the fling detection. Returning false lets the WebView scroll and
           // click as usual.
           gestureDetector.onTouchEvent(event)
            return false
        }
    }
    private val onWebViewScroll = object : GestureDetector.SimpleOnGestureListener(){

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (e1 != null && e2!=null) {
                // Multi-touch gestures such as pinch zoom never toggle the header.
                if (e1.pointerCount > 1 || e2.pointerCount > 1) {
                    return false
                } else {
                    // Exceptions are swallowed, including the IllegalStateException that
                    // requireView throws once the view is gone.
                    try {
                        // Screen y grows downward. Starting at y=500 and ending at y=450 is an
                        // upward swipe of 50 px, which is over 20, so the header hides. The
                        // opposite swipe shows it, and moves of 20 px or less change nothing.
                        if (e1.y - e2.y > 20) {
                            requireView().findViewById<RelativeLayout>(R.id.relHomeHeader).visibility = View.GONE

                        } else if (e2.y - e1.y > 20) {
                            requireView().findViewById<RelativeLayout>(R.id.relHomeHeader).visibility = View.VISIBLE
                        }

                    } catch (e: Exception) {
                    }
                }
            }
            return false
        }
    }

 private val customWebViewClient =  CustomWebViewClient(this)


   private val customWebChromeClient = CustomWebChromeClient(this)


    private val onBackPressListener = object : OnBackPressListener{
        override fun onBackPress() {
           // There are three outcomes: a shown WebView with history goes back, a shown WebView
           // without history returns to home, and no shown WebView asks whether to exit.
           if (::webView.isInitialized && webView.isShown){
               if (webView.canGoBack()){
                   webView.goBack()
               }
               else{
                   hideWebView()
                   showLogosAndBadges()
                   changeCurrentTabToHome()
                   requireView().findViewById<EditText>(R.id.txtSiteUrl).setText(null)
               }
           }
           else{
               showConfirmExitDialog()
           }
        }

    }

    private fun addPreviousNextBottomMenuAndListener() {

    // Uses the menu of MainActivity's static navView. The items with ids 1001 and 1002 get
    // listeners and are made visible, and the item at index 2 is marked checked.
    mainBottomMenu = MainActivity.navView.menu
     mainBottomMenu.findItem(1001).let { menuItem ->

         menuItem.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener{
             override fun onMenuItemClick(item: MenuItem?): Boolean {
                 // Goes back in the WebView history when possible; otherwise it returns the
                 // current tab to home.
                 if (::webView.isInitialized && webView.isShown){
                     if (webView.canGoBack()){
                         webView.goBack()
                     }
                     else{
                         changeCurrentTabToHome()
                     }
                 }
                 else{
                     changeCurrentTabToHome()
                 }
                 return true
             }
         })

         menuItem.isVisible = true
     }

     mainBottomMenu.findItem(1002).let { menuItem ->
         menuItem.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener{
             override fun onMenuItemClick(item: MenuItem?): Boolean {
                 // The two conditions exclude each other through isShown. A shown WebView goes
                 // forward, and a detached one reopens lastOpenUrl in a fresh WebView when a URL
                 // was parsed earlier.
                 if (::webView.isInitialized && webView.isShown && webView.canGoForward()){
                     webView.goForward()
                 }
                 if (::webView.isInitialized && !webView.isShown && lastOpenUrl!=""){
                     hideLogoAndBadges()
                     addWebView()
                     setCurrentLink(lastOpenUrl)
                 }
                 return true
             }
         })
         menuItem.isVisible = true
     }

        mainBottomMenu.getItem(2).isChecked = true


    }




    private val onTabSelectionListener = object : OnTabSelectionListener {
        override fun onTabSelect(tabs: Tabs?) {
            // The tab chosen in TabsAdapter becomes current and is shown at once, without saving
            // its id here.
            currentTab = tabs
            showWebViewAccordTab()
        }
    }

    private fun changeCurrentTabToHome(){
        // Marks the tab object itself as home, then saves it asynchronously. If currentTab is
        // null, nothing is saved and the final showWebViewAccordTab does nothing. Otherwise that
        // call sees "Homepage" and shows the logo view.
        currentTab?.title = "Homepage"
        currentTab?.siteUrl = null
        currentTab?.icon = null
        requireView().findViewById<ImageView>(R.id.imgRefresh).setImageResource(R.drawable.home_mic)
        requireView().findViewById<ImageView>(R.id.imgRefresh).tag = "image_of_mic"

        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressLoading)
        progressBar.progress = 0
        // Both parse results are dropped, and the download button's tint is reset so it no longer
        // signals a found link.
        vimeoVideo = null
        m3U8VideoDetails = null
        requireView().findViewById<FloatingActionButton>(R.id.fabDownload).backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(requireContext(),
                R.color.colorBadgeText
            )
        )
        GlobalScope.launch {
            currentTab?.let { tabsRepo.updateTabData(it) }
        }
        showWebViewAccordTab()
    }

    private fun hideLogoAndBadges(){
        requireView().findViewById<CoordinatorLayout>(R.id.coordinatorTest).visibility = View.GONE
        requireView().findViewById<BannerAdView>(R.id.relBanner).visibility = View.GONE
    }

    private fun showLogosAndBadges(){
        requireView().findViewById<CoordinatorLayout>(R.id.coordinatorTest).visibility = View.VISIBLE
        requireView().findViewById<BannerAdView>(R.id.relBanner).visibility = View.VISIBLE
    }

    private fun hideWebView(){
        // Returns the screen to its no-page look: header and banner visible, mic icon, empty
        // progress. Any existing WebView is detached, its history cleared and destroyed, but the
        // field keeps the reference.
        requireView().findViewById<FloatingActionButton>(R.id.fabDownload).hide()
        requireView().findViewById<RelativeLayout>(R.id.relHomeHeader).visibility = View.VISIBLE
        requireView().findViewById<BannerAdView>(R.id.relBanner).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imgRefresh).setImageResource(R.drawable.home_mic)
        requireView().findViewById<ImageView>(R.id.imgRefresh).tag = "image_of_mic"
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressLoading)
        progressBar.progress = 0
        if (::webView.isInitialized) {
            requireView().findViewById<LinearLayout>(R.id.linearWebViewContainer).removeView(webView)
            webView.clearHistory()
            webView.destroy()

        }
        var linearContent = requireView().findViewById<LinearLayout>(R.id.linearWebViewContainer)
        var linearParam = linearContent.layoutParams
        linearParam.height = ViewGroup.LayoutParams.WRAP_CONTENT
        linearParam.width = ViewGroup.LayoutParams.WRAP_CONTENT
        linearContent.layoutParams = linearParam
    }

    private fun getSearchLink(textToSearch: String): String {
        // A null engine, or one not listed, falls back to the prefix in the return below. The
        // query is percent-encoded; for example, "a b&c" becomes "a%20b%26c" and is appended to
        // the chosen prefix.
        val searchEngine = setting?.searchEngine
        val query = Uri.encode(textToSearch)
        var link: String? = null
        if (searchEngine != null) {
           link = when (searchEngine) {
                "Yandex" -> {
                    "https://yandex.com/search/?text="
                }
                "Aol" -> {
                    "https://search.aol.com/aol/search?q="
                }
                "Bing" -> {
                    "https://www.bing.com/search?q="
                }
                "Baidu" -> {
                    "https://www.baidu.com/s?wd="
                }
                "Naver" -> {
                    "https://search.naver.com/search.naver?query="
                }
                "Yahoo" -> {
                    "https://search.yahoo.com/search?p="
                }
                "DuckDuckGo" -> {
                    "https://duckduckgo.com/?q="
                }
                "Google" -> {
                    "https://www.google.com/search?q="
                }
                else -> {
                    null
                }
            }

        }

        return if (link == null){
            "https://www.google.com/search?q=$query"
        } else{
            "$link$query"
        }

    }

    private fun hideKeyboard() {
        // Uses the address bar's window token, so the keyboard is hidden for the window that holds
        // the bar.
        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.txtSiteUrl).windowToken, 0)
    }

   private val onMenuReselectListener = object : OnMenuReselectListener{
       // MainActivity reports whether this fragment is visible. The back and forward bottom items
       // are shown only while it is visible.
       override fun isHomeFragmentVisible(isVisible: Boolean) {
           if (isVisible){
               addPreviousNextBottomMenuAndListener()
           }
           else{
               removePreviousNextBottomMenu()
           }
       }

       override fun menuReselect(menuItem: MenuItem) {
           // Reselecting the home item returns the current tab to the home view.
           when(menuItem.itemId){
               R.id.navigation_home->{
                   changeCurrentTabToHome()
               }
           }
       }

   }

    private fun removePreviousNextBottomMenu(){
        mainBottomMenu.findItem(1001).isVisible = false
        mainBottomMenu.findItem(1002).isVisible = false
    }


    fun copyLinkToClipboard(linkToCopy: String?) {
        if (linkToCopy != null) {
            // Uses the application instance as the context. A null link does nothing and shows no
            // toast.
            val clipBoard = DownloaderPro.mInstance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipBoard.setPrimaryClip(
                ClipData.newPlainText(
                    "simple text",
                    linkToCopy
                )
            )
            Toast.makeText(context, "Link is copied to clipboard", Toast.LENGTH_SHORT).show()
        }
    }

    fun shareLink(link: String) {
        // Shares the link as plain text through the system chooser.
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, link)
        startActivity(Intent.createChooser(sharingIntent, "Share Link via"))
    }

    private fun showConfirmDeleteDialog() {
        val dialog = HistoryDeleteDialog()
        val bundle = Bundle()
        // Arguments for HistoryDeleteDialog: no selected task, and the confirmation prompt shown.
        bundle.putString("selected_task", null)
        bundle.putBoolean("is_show_r_u_sure", true)
        dialog.arguments = bundle
        dialog.setOnButtonClick(object : ConfirmDeleteDialog.OnButtonClick {

            override fun onDeleteClick() {
                deleteHistory()

            }

            override fun onCancelClick() {
                adHelper.runGoogleAd()
            }

        })

        dialog.show(childFragmentManager, dialog.javaClass.simpleName)

    }

    private fun deleteHistory() {
        // The repository is fetched on each deletion. The full delete runs in GlobalScope, and the
        // ad call below runs at once without waiting for it.
        historyRepo = HistoryRepo.getInstance(AppDatabase.getInstance(requireContext()).historyDao())

        GlobalScope.launch {
            historyRepo.deleteFullHistory()
        }
        adHelper.runGoogleAd()
    }

    private fun startListenAudio() {
        // Speech input starts only when a recognizer is available. The language comes from the
        // current locale as a language tag, and the result returns through onActivityResult under
        // SPEECH_REQUEST_CODE.
        val isRecognitionAvailable =
            SpeechRecognizer.isRecognitionAvailable(requireContext());
        if (isRecognitionAvailable){
            val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, resources.configuration.locale.toLanguageTag())
                putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak Something")
            }
            startActivityForResult(speechRecognizerIntent, SPEECH_REQUEST_CODE)
        }
        else{
            Toast.makeText(requireContext(),R.string.no_speechrecognizer_supported, Toast.LENGTH_SHORT).show()

        }
    }


    fun parseVideoFromWebViewUrl(url: String)
    {
        // The same URL twice in a row is parsed only once. The WebView must already have a title,
        // because of the !!.
        if (lastOpenUrl!=url){
            lastOpenUrl = url
            val title = webView.title!!
            downloadVideoParser.parseVideoFromWebViewUrl(url,title, HomeFragmentWebViewUrlHandler(this))
        }
    }

    var isOneTimeYoutubeBlockDialogShown = false

    fun parseVideoFromInsideLink(url: String)
    {
        // url is the resource found inside the page. actualUrl and title are read from the
        // WebView, which must already have both.
        val actualUrl = webView.url!!
        val title = webView.title!!
        // The handler stores both results on the main thread and tints or animates the button.
        downloadVideoParser.parseVideoFromInsideUrl(url,actualUrl,title, HomeFragmentInsideLinkVideoHandler(this))
    }





    private fun showDownloadOption(){
        // Checks run in order. A site-specific result whose title is the literal string "null" is
        // dropped with a toast, and the button tint is reset.
        if (vimeoVideo!=null && webView.url!=null && webView.url!!.contains("www.ted.com")){

            if (vimeoVideo?.videoTitle.equals("null")){
                Toast.makeText(requireContext(),"Sorry not found valid url to download this video.",Toast.LENGTH_SHORT).show()
                vimeoVideo = null
                requireView().findViewById<FloatingActionButton>(R.id.fabDownload).backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(),
                        R.color.colorBadgeText
                    )
                )
                return
            }
        }

        // Matching ignores case. For these pages a restriction dialog shows instead of options,
        // and choosing another site reruns setHomePage.
        if (webView.url?.contains(".youtube.com",true) == true){
            val youtubeRestrictionDialog = YoutubeRestrictionDialog()
            youtubeRestrictionDialog.setOnOtherSiteSelect(object : YoutubeRestrictionDialog.OnOtherSiteSelect{
                override fun onSiteSelect() {
                    setHomePage()
                }

            })
            youtubeRestrictionDialog.show(childFragmentManager,youtubeRestrictionDialog.javaClass.simpleName)
           return
        }

        // With no result at all, the no-link dialog shows. Otherwise both results, either of which
        // may be null, go to the options dialog along with the page URL.
        if (vimeoVideo == null && m3U8VideoDetails == null){
            val nolinkGetDialog = NoLinkGetDialog()
            nolinkGetDialog.show(activity!!.supportFragmentManager,nolinkGetDialog.javaClass.simpleName)
        }
        else{
            val downloadOptionDialog = DownloadOptionDialog()
            val bundle = Bundle()
            bundle.putSerializable("download_data_simple_data", vimeoVideo)
            bundle.putSerializable("download_m3u8_data", m3U8VideoDetails)
            bundle.putString("actual_link",webView.url)
            downloadOptionDialog.arguments = bundle
            downloadOptionDialog.show(activity!!.supportFragmentManager,downloadOptionDialog.javaClass.simpleName)
        }
    }



    private fun setKeyboardListener() {
        val activityRootView: View = activity!!.findViewById(android.R.id.content)

        // A global layout listener is added on every onStart and removed again in onStop.
        keyboardListener = object : ViewTreeObserver.OnGlobalLayoutListener{
            // Compares the visible frame with the root height. For example, a root of 2000 px and
            // a frame bottom of 1200 give a keypad of 800 px, which is over the 300 px threshold
            // (15 percent), so the icon becomes clear.
            override fun onGlobalLayout() {
                val r = Rect()
                activityRootView.getWindowVisibleDisplayFrame(r)

                val screenHeight: Int = activityRootView.rootView.height

                val keypadHeight: Int = screenHeight - r.bottom

                // Layout callbacks can still arrive after the fragment is detached, and
                // requireView would then throw, so they are ignored.
                if (!isAdded){
                    return
                }
                // The mic state is never replaced here. Only the clear and refresh states change
                // with the keyboard.
                if (requireView().findViewById<ImageView>(R.id.imgRefresh).tag.toString().equals("image_of_mic",true)){
                    return
                }
                else if (keypadHeight > screenHeight * 0.15){
                    requireView().findViewById<ImageView>(R.id.imgRefresh).setImageResource(R.drawable.home_clear)
                    requireView().findViewById<ImageView>(R.id.imgRefresh).tag = "image_of_clear"
                }
                else{
                    requireView().findViewById<ImageView>(R.id.imgRefresh).setImageResource(R.drawable.home_refresh)
                    requireView().findViewById<ImageView>(R.id.imgRefresh).tag = "image_of_refresh"
                }
            }

        }
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)

    }

    private fun getUserAgent(): String {
        // A null setting or a false desktopModeOn gives the mobile agent. Only an explicit true
        // gives the desktop agent.
        return if (setting?.desktopModeOn == true){
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Safari/537.36"
        } else{
            "Mozilla/5.0 (Linux; Android 10; Pixel Build/QP1A.190711.019; wv) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Mobile Safari/537.36"
        }
    }

    private fun showConfirmExitDialog() {
        val dialog = ConfirmExitDialog()
        // Reuses the ConfirmDeleteDialog callback type. Its confirm button finishes the activity,
        // and cancel does nothing.
        dialog.setOnButtonClick(object : ConfirmDeleteDialog.OnButtonClick {

            override fun onDeleteClick() {
               activity?.finish()
            }

            override fun onCancelClick() {

            }

        })

        dialog.show(childFragmentManager, dialog.javaClass.simpleName)

    }

    fun showDownloadButtonWithAnimation(){
        try {
            if (::webView.isInitialized){
                // Pages on the listed hosts only get the plain tint and return without animating.
                // Any other page, or a missing WebView, goes on to the animation.
                if (webView.url!!.contains(".youtube.com")){
                    requireView().findViewById<FloatingActionButton>(R.id.fabDownload).backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(requireContext(),
                            R.color.colorBadgeText
                        )
                    )
                    return
                }
                if (webView.url!=null && webView.url!!.contains("gaana.com")){
                    requireView().findViewById<FloatingActionButton>(R.id.fabDownload).backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(requireContext(),
                            R.color.colorBadgeText
                        )
                    )
                    return
                }
                if (webView.url!=null && webView.url!!.contains("soundcloud.com")){
                    requireView().findViewById<FloatingActionButton>(R.id.fabDownload).backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(requireContext(),
                            R.color.colorBadgeText
                        )
                    )
                    return
                }
                if (webView.url!=null && webView.url!!.contains("www.spotify.com")){
                    requireView().findViewById<FloatingActionButton>(R.id.fabDownload).backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(requireContext(),
                            R.color.colorBadgeText
                        )
                    )
                    return
                }
            }
            val bounceAnimation = AnimationUtils.loadAnimation(context, R.anim.bounce_animation)
            val bounceAnimationButton = requireView().findViewById<FloatingActionButton>(R.id.fabDownload)

            // Runs on the main dispatcher so the view calls happen on the UI thread. Three 200 ms
            // delays spread two bounces and tint changes over about 600 ms.
            GlobalScope.launch(context = Dispatchers.Main) {
                bounceAnimationButton.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(),
                        R.color.colorAccent
                    )
                )
                delay(200)
                tintAndAnimateDownloadButton(bounceAnimationButton,this@HomeFragment,bounceAnimation)
                bounceAnimationButton.startAnimation(bounceAnimation)
                delay(200)
                bounceAnimationButton.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(),
                        R.color.colorWhite
                    )
                )
                delay(200)
                tintAndAnimateDownloadButton(bounceAnimationButton,this@HomeFragment,bounceAnimation)
                bounceAnimationButton.startAnimation(bounceAnimation)
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }


    private fun showImageDownloadDialog(){
       // The chosen option is reported to onImageDownloadOptionChoose, which receives this
       // fragment.
       val imageDownloadDialog = ImageDownloadDialog()
        imageDownloadDialog.setOnImageDownloadOptionChoose(onImageDownloadOptionChoose)
        imageDownloadDialog.show(childFragmentManager,imageDownloadDialog.javaClass.simpleName)
    }

    private val onImageDownloadOptionChoose = HomeFragmentImageDownloadOptionListener(this)
    private val onHistoryBookmarkSelect = object : OnHistoryBookmarkSelect{
        override fun onSelect(siteUrl: String) {
            // A URL chosen in history, bookmarks or downloads is stored as a pending link, and
            // setHomePage is rerun so the settings observer opens it.
            externalLink = siteUrl
            setHomePage()
        }
    }

    /**
     * Created on first use with the application instance. The "selected_tab_id" key is read and
     * written through it.
     */
    private val sharedPrefHelper by lazy { SharedPrefHelper(DownloaderPro.mInstance) }
    companion object{
        /**
         * The request code is only compared in onActivityResult. externalLink lives in the
         * companion, so a pending link outlives any single fragment instance. homeFragment is
         * assigned only in the network observer, so it stays uninitialized until the first
         * non-zero status.
         */
        const val SPEECH_REQUEST_CODE = 132
        var externalLink: String? = null
        lateinit var homeFragment : HomeFragment
    }

    /**
     * Public entry point that attaches the back and forward bottom items and their listeners.
     */
    fun setBottomMenuListener(){
        addPreviousNextBottomMenuAndListener()
    }

}
