/*
 * Looks up each view of the setting screen once by id when the binding is built, and copies the
 * view model's settings into the labels and switches when viewModel is assigned. inflate builds
 * the layout unattached and adds it to the container only when asked. The copy happens once, so
 * later setting changes reach the views only if viewModel is assigned again.
 */
package com.syvelia.downloader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.syvelia.downloader.R
import com.syvelia.downloader.viewmodels.SettingViewModel

// Hand-written binding of fragment_setting (there is no data-binding compiler here)
class FragmentSettingBinding private constructor(val root: View) {
    val imgBack: ImageView = root.findViewById(R.id.imgBack)
    val relDownloadLocation: RelativeLayout = root.findViewById(R.id.relDownloadLocation)
    val linearHomepage: LinearLayout = root.findViewById(R.id.linearHomepage)
    val linearSearchEngine: LinearLayout = root.findViewById(R.id.linearSearchEngine)
    val linearLanguage: LinearLayout = root.findViewById(R.id.linearLanguage)
    val linearCheckForUpdate: LinearLayout = root.findViewById(R.id.linearCheckForUpdate)
    val lblClearCache: TextView = root.findViewById(R.id.lblClearCache)
    val lblHowToUse: TextView = root.findViewById(R.id.lblHowToUse)
    val lblRateOurApp: TextView = root.findViewById(R.id.lblRateOurApp)
    val lblUserAgreement: TextView = root.findViewById(R.id.lblUserAgreement)
    val lblClearHistory: TextView = root.findViewById(R.id.lblClearHistory)
    val lblPrivacyPolicy: TextView = root.findViewById(R.id.lblPrivacyPolicy)
    val lblShareApp: TextView = root.findViewById(R.id.lblShareApp)
    val lblFeedback: TextView = root.findViewById(R.id.lblFeedback)
    val switchBlockAds: Switch = root.findViewById(R.id.switchBlockAds)
    val switchDownloadWifi: Switch = root.findViewById(R.id.switchDownloadWifi)
    val switchSavePassword: Switch = root.findViewById(R.id.switchSavePassword)
    val switchIncognitoOn: Switch = root.findViewById(R.id.switchIncognitoOn)

    // Setting it shows the view model's current settings and the app version
    var viewModel: SettingViewModel? = null
        set(value) {
            field = value
            // If the model is null or its settings have not loaded yet, the model is still stored
            // but no view changes; assigning it again after the data arrives fills them.
            val setting = value?.settings?.value ?: return
            // These labels are looked up on every assignment instead of being kept as fields.
            root.findViewById<TextView>(R.id.lblDownloadLocation).text = setting.downloadLocation
            root.findViewById<TextView>(R.id.lblHomePage).text = setting.homePage
            root.findViewById<TextView>(R.id.lblSearchEngine).text = setting.searchEngine
            root.findViewById<TextView>(R.id.lblLanguage).text = setting.selectedLanguage
            // value cannot be null here, since the return above ran for a null value.
            root.findViewById<TextView>(R.id.lblVersion).text = value.currentVersion
            // Nullable flags count as off unless they are exactly true.
            switchBlockAds.isChecked = setting.isBlockAds == true
            switchDownloadWifi.isChecked = setting.downloadOverWifi == true
            switchSavePassword.isChecked = setting.savePassword == true
            switchIncognitoOn.isChecked = setting.incognitoOn == true
        }

    companion object {
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean): FragmentSettingBinding {
            // Inflating with attachToRoot false returns the layout root itself, with layout params
            // taken from the container; attach then adds it by hand.
            val root = inflater.inflate(R.layout.fragment_setting, container, false)
            // With a null container, attach has no effect.
            if (attach) container?.addView(root)
            return FragmentSettingBinding(root)
        }
    }
}
