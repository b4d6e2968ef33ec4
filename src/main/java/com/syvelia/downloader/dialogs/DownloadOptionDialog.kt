/*
 * Shows one downloadable item from the fragment arguments, either a simple file or video or an
 * M3U8 stream, as a bottom sheet, and lets the user pick a resolution and edit the title before
 * queuing it. onViewCreated reads the arguments and fills the thumbnail, title field and
 * resolution grid through one of two show methods, then setListener wires the grid, the download
 * button and the title field. The button checks storage permissions and asks for them if needed.
 * Once they are granted, checkDownloadTransport observes the stored settings. The observer either
 * calls startDownload or, when Wi-Fi-only downloading is on and Wi-Fi is absent, shows
 * DownloadOverWifiDialog. startDownload hands the item to PumpHelper or M3U8DownloadHelper and
 * dismisses the sheet.
 */
package com.syvelia.downloader.dialogs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.syvelia.downloader.R
import com.syvelia.downloader.adapters.DownloadResolutionAdapterM3U8
import com.syvelia.downloader.adapters.DownloadResolutionAdapterSimple
import com.syvelia.downloader.app.DownloaderPro
import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.Setting
import com.syvelia.downloader.data.SettingRepo
import com.syvelia.downloader.downloadinghelper.M3U8DownloadHelper
import com.syvelia.downloader.downloadinghelper.PumpHelper
import com.syvelia.downloader.fragments.HomeFragment
import com.syvelia.downloader.fragments.VideoFragment
import com.syvelia.downloader.model.DownloadVideoData
import com.syvelia.downloader.model.M3U8VideoDetails
import com.syvelia.downloader.views.CustomGridView
import com.syvelia.downloader.workers.GlobalVariables
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.makeramen.roundedimageview.RoundedImageView

/**
 * Which of vimeoVideo and m3U8VideoDetails is null decides, in every branch of this class, whether
 * the simple path or the M3U8 path runs.
 */
class DownloadOptionDialog : BottomSheetDialogFragment() {
    private lateinit var downloadOptionView: View
    private  val PERMISSION_REQUEST_CODE = 1000
    private val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1
    private val TAG: String = DownloadOptionDialog::class.java.simpleName
    private var vimeoVideo: DownloadVideoData? = null
    private var m3U8VideoDetails: M3U8VideoDetails? = null
    private var homeFragment: HomeFragment? = null
    /**
     * Source link from the "actual_link" argument; startDownload passes it to PumpHelper or stores
     * it in the M3U8 item's downloadFrom.
     */
    private var actualLink:String? = null
    companion object {
        /**
         * Held in the companion, so it is shared by all instances. It keeps the title as first
         * shown, and startDownload falls back to it when the user clears the field.
         */
        lateinit var  initTitle:String
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        downloadOptionView = inflater.inflate(R.layout.dailog_download_option, container, false)
        return downloadOptionView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The as? casts yield null for a missing key or a value of another type, so a bad argument
        // ends up in the dismiss check below.
        vimeoVideo = arguments?.getSerializable("download_data_simple_data") as? DownloadVideoData
        m3U8VideoDetails = arguments?.getSerializable("download_m3u8_data") as? M3U8VideoDetails
        actualLink = arguments?.getString("actual_link")

        // With nothing to show, the sheet closes at once, and dismissAllowingStateLoss does not
        // throw if the host has already saved its state.
        if (vimeoVideo == null && m3U8VideoDetails == null) {
            this.dismissAllowingStateLoss()
            return
        }

        if (vimeoVideo == null) {
            Log.d(TAG, "onViewCreated: showing from m3u8 $m3U8VideoDetails")
            showDataFromM3U8VideoDetails()
        } else if (m3U8VideoDetails == null) {
            Log.d(TAG, "onViewCreated: showing from vimeo video ${vimeoVideo?.thumbUrl}")
            showDataFromVimeoVideoDetails()
        }
        setListener()
    }

    /**
     * Commits with state loss allowed, so showing the sheet after the host saved its state does
     * not throw IllegalStateException. Any other exception is printed and the sheet simply does
     * not appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
            println(e.message)
        }
    }

    private fun setListener() {

        // A tap stores the cell position as the active item's selectedResolution, and the adapter
        // is told to redraw the selection; tapping the third cell, for example, sets 2.
        requireView().findViewById<CustomGridView>(R.id.gridDownloadOption)
            .onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                if (vimeoVideo == null) {
                    // The !! holds because onViewCreated already dismissed the sheet when both
                    // items were null, so a null vimeoVideo means the M3U8 item is present.
                    m3U8VideoDetails!!.selectedResolution = position
                    downloadResolutionAdapterM3U8.notifyDataSetChanged()
                } else if (m3U8VideoDetails == null) {
                    vimeoVideo!!.selectedResolution = position
                    downloadResolutionAdapter.notifyDataSetChanged()
                }

            }
        }


        requireView().findViewById<Button>(R.id.btnDownload).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (vimeoVideo != null) {
                    // Blocks only when the thumbnail URL is null and the title is the literal text
                    // "null". A null title compares as not equal, so thumbUrl null with title
                    // "Clip" or null still goes on to download.
                    if ((vimeoVideo?.thumbUrl)==null) {
                        if ((vimeoVideo?.videoTitle).equals("null")) {
                            Toast.makeText(requireContext(), "Sorry not found valid url to download this video.", Toast.LENGTH_SHORT).show()
                            return
                        }
                    }
                }

                GlobalVariables.settingsUpdated = false
                // Without storage access the download waits for the answer to the request, in
                // onRequestPermissionsResult.
                if (checkPermission()) {
                    checkDownloadTransport()
                } else {
                    requestPermission()
                }


            }
        })
        // Each keystroke writes the text straight into the active item, so startDownload uses the
        // edited title. Clearing the field stores "", which startDownload replaces with initTitle.
        requireView().findViewById<EditText>(R.id.txtVideoTitle).addTextChangedListener( object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int,count: Int,after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (vimeoVideo == null) {
                    m3U8VideoDetails?.videoTitle = s.toString()
                } else if (m3U8VideoDetails == null) {
                    vimeoVideo?.videoTitle = s.toString()
                }
            }
            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    /**
     * Both read and write storage must be granted; if either is missing, the button takes the
     * request path instead.
     */
    private fun checkPermission(): Boolean {
        val result = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
        val result1 =
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED
    }


    /**
     * Below API 23 nothing is requested, because storage permissions there are granted at install
     * time.
     */
    private fun permission_method() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            // Asked through this fragment, so the answer comes back to its onRequestPermissionsResult.
            if (!hasPermissions(requireContext(), *permissions)) {
                requestPermissions(
                    permissions,
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                )
            }
        }
    }

    /**
     * Counts as granted below API 23 or with a null context, and returns false at the first
     * permission that is not granted.
     */
    private fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }

    private fun requestPermission() {
        permission_method()

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.size > 0) {
                val isReadGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val isWriteGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED
                if (isReadGranted && isWriteGranted) checkDownloadTransport() else Toast.makeText(requireContext(), "Allow permission for storage access!", Toast.LENGTH_SHORT).show()
            }
        }else if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // grantResults follows the order of the requested array, so index 0 is
            // READ_EXTERNAL_STORAGE. On success the flow continues exactly as a tap with
            // permissions already held would.
            val hasReadStorageResult =
                grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (hasReadStorageResult) {
                checkDownloadTransport()
            } else {
                Toast.makeText(requireContext(), "Allow permission for storage access!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only the adapter matching the active item is initialised, by its show method, and the grid
     * click handler touches only that one.
     */
    private lateinit var downloadResolutionAdapter: DownloadResolutionAdapterSimple
    private lateinit var downloadResolutionAdapterM3U8: DownloadResolutionAdapterM3U8
    private val onRequestPermissionsResult=  object : VideoFragment.OnRequestPermissionsResult {
        override fun onResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ) {
            if (requestCode == 101) {
                try {
                    if (permissions[0] == Manifest.permission.WRITE_EXTERNAL_STORAGE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkDownloadTransport()
                    }
                } catch (e: Exception) {

                }
            }
        }

    }

    /**
     * Glide shows the no-image drawable when the thumbnail URL is null or fails to load.
     */
    private fun showDataFromM3U8VideoDetails() {
        Glide.with(requireContext()).load(m3U8VideoDetails?.thumbUrl).error(R.drawable.video_no_image)
            .into(requireView().findViewById<RoundedImageView>(R.id.imgVideoThumb))
        // The show methods run before setListener, so this setText happens before the title
        // watcher is attached and does not write back into the item.
        requireView().findViewById<EditText>(R.id.txtVideoTitle)
            .setText(m3U8VideoDetails?.videoTitle)
        // The title is taken after filling the field, so later edits in the field do not change
        // the fallback.
        initTitle = m3U8VideoDetails!!.videoTitle!!
        downloadResolutionAdapterM3U8 = DownloadResolutionAdapterM3U8(m3U8VideoDetails!!,requireContext())
        requireView().findViewById<CustomGridView>(R.id.gridDownloadOption)
            .setAdapter(downloadResolutionAdapterM3U8)
    }

    /**
     * The thumbnail is chosen by a substring match on the extension, and the first match wins.
     * "mp4" loads thumbUrl, "apk" and ".zip" load fixed drawables, and "mp3" and ".jpg" load
     * thumbUrl with a music fallback. The jpg and zip cases need the leading dot, and any other
     * extension leaves the image view as the layout set it.
     */
    private fun showDataFromVimeoVideoDetails() {
        if (vimeoVideo!!.extension!!.contains("mp4")) {
            Glide.with(requireContext()).load(vimeoVideo!!.thumbUrl).into(
                requireView()
                    .findViewById<RoundedImageView>(R.id.imgVideoThumb)
            )
        }else if (vimeoVideo!!.extension!!.contains("apk")) {
            Glide.with(requireContext()).load(R.drawable.download_apk).into(
                requireView()
                    .findViewById<RoundedImageView>(R.id.imgVideoThumb)
            )
        }else if (vimeoVideo!!.extension!!.contains("mp3")) {
            Glide.with(requireContext()).load(vimeoVideo!!.thumbUrl).error(R.drawable.download_music).into(
                requireView()
                    .findViewById<RoundedImageView>(R.id.imgVideoThumb)
            )
        }else if (vimeoVideo!!.extension!!.contains(".jpg")) {
            Glide.with(requireContext()).load(vimeoVideo!!.thumbUrl).error(R.drawable.download_music).into(
                requireView()
                    .findViewById<RoundedImageView>(R.id.imgVideoThumb)
            )
        }else if (vimeoVideo!!.extension!!.contains(".zip")) {
            Glide.with(requireContext()).load(R.drawable.download_zip).into(
                requireView()
                    .findViewById<RoundedImageView>(R.id.imgVideoThumb)
            )
        }
        requireView().findViewById<EditText>(R.id.txtVideoTitle)
            .setText(vimeoVideo?.videoTitle)
        downloadResolutionAdapter = DownloadResolutionAdapterSimple(vimeoVideo!!,requireContext())
        requireView().findViewById<CustomGridView>(R.id.gridDownloadOption)
            .setAdapter(downloadResolutionAdapter)
        initTitle = vimeoVideo!!.videoTitle!!


    }
    /**
     * Returns without acting when the setting row or its downloadOverWifi flag is null. When
     * Wi-Fi-only is on, a connected Wi-Fi starts the download and anything else shows
     * DownloadOverWifiDialog as a child of this sheet. When it is off, the download starts
     * directly.
     */
    private fun onSettingsChanged() = Observer<Setting> {
        if (it == null) return@Observer
        if (it.downloadOverWifi == null) return@Observer
        if (it.downloadOverWifi!!) {
            if (checkWifiIsConnected()) {

                this.startDownload()
            } else {
                val downloadOverWifiDialog = DownloadOverWifiDialog()
                downloadOverWifiDialog.show(childFragmentManager, DownloadOverWifiDialog::class.java.simpleName)
            }
        } else {

            this.startDownload()
        }
    }
    /**
     * A single observer instance, so removeObserver in checkDownloadTransport can find the one
     * added by an earlier tap.
     */
    private val settingsObserver = onSettingsChanged()
    private var settingsLiveData: LiveData<Setting>? = null
    private fun checkDownloadTransport() {
        val appContext = requireContext()
        val settingRepo = SettingRepo.getInstance(AppDatabase.getInstance(appContext).settingDao())
        // The observer is tied to the view lifecycle. LiveData delivers the current value as soon
        // as the owner is at least started, so the download can begin from this call. An earlier
        // tap's observer goes first, so one settings change starts one download.
        settingsLiveData?.removeObserver(settingsObserver)
        settingsLiveData = settingRepo.settings
        settingsLiveData!!.observe(viewLifecycleOwner, settingsObserver)
    }

    private fun startDownload() {
        if (vimeoVideo != null) {
            // A null or empty title falls back to initTitle. For example, if the user clears the
            // field that opened as "Clip", the download is still named "Clip".
            if (vimeoVideo!!.videoTitle == null || vimeoVideo!!.videoTitle!!.length <= 0) {
                vimeoVideo!!.videoTitle = initTitle
            }
            val pumpHelper = PumpHelper.getInstance(requireContext())
            pumpHelper.newDownload(vimeoVideo!!,actualLink)
        } else if (m3U8VideoDetails != null) {
            if (m3U8VideoDetails!!.videoTitle.isNullOrEmpty()) m3U8VideoDetails!!.videoTitle = initTitle
            m3U8VideoDetails!!.downloadFrom = actualLink
            val m3U8DownloadHelper = M3U8DownloadHelper.getInstance(requireContext())
            m3U8DownloadHelper.newDownload(m3U8VideoDetails!!)
        }
        // Closes the sheet after the helper takes the item, so the settings observer tied to the
        // view lifecycle stops with it.
        this.dismissAllowingStateLoss()
    }

    private fun isPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * On API 23 and later, this checks the active network's capabilities for Wi-Fi transport. With
     * no active network the capabilities are null, which gives false.
     */
    private fun checkWifiIsConnected(): Boolean {
        val connectivityManager =
            DownloaderPro.mInstance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        var n: Network? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            n = connectivityManager!!.activeNetwork
            val nc = connectivityManager.getNetworkCapabilities(n)
            return nc?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        } else {

            val netInfo = connectivityManager!!.activeNetworkInfo
            return if (netInfo != null) {
                // Equivalent to the type being TYPE_WIFI and connected; Wi-Fi that is still
                // connecting, or a mobile connection, returns false.
                !(netInfo.type != ConnectivityManager.TYPE_WIFI || !netInfo.isConnected)
            } else false
        }
    }


}
