package com.syvelia.downloader.fragments

/**
 * Tag string naming this fragment; private to this file.
 */
private const val TAG = "SettingFragment"
